// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRendererProvider.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.resources.palette.PalettedTextureManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

/** Creates the renderer for an entity type from the shared rendering context. */
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** Everything a renderer is built from. Parts the stand-in does not model are plain objects. */
    class Context {
        /**
         * Six of these fields are typed Object, so any value is accepted and callers must cast
         * what the getters return; the game's Context gives each of them its own class.
         */
        private final Object entityRenderDispatcher;
        private final Object blockModelResolver;
        private final Object itemModelResolver;
        private final Object mapRenderer;
        private final ResourceManager resourceManager;
        private final EntityModelSet modelSet;
        private final Object equipmentAssets;
        private final AtlasManager atlasManager;
        private final Font font;
        private final Object playerSkinRenderCache;
        private final PalettedTextureManager palettedTextureManager;

        public Context(final Object entityRenderDispatcher, final Object blockModelResolver, final Object itemModelResolver, final Object mapRenderer,
                       final ResourceManager resourceManager, final EntityModelSet modelSet, final Object equipmentAssets, final AtlasManager atlasManager,
                       final Font font, final Object playerSkinRenderCache, final PalettedTextureManager palettedTextureManager) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.blockModelResolver = blockModelResolver;
            this.itemModelResolver = itemModelResolver;
            this.mapRenderer = mapRenderer;
            this.resourceManager = resourceManager;
            this.modelSet = modelSet;
            this.equipmentAssets = equipmentAssets;
            this.atlasManager = atlasManager;
            this.font = font;
            this.playerSkinRenderCache = playerSkinRenderCache;
            this.palettedTextureManager = palettedTextureManager;
        }

        public Object getEntityRenderDispatcher() {
            return this.entityRenderDispatcher;
        }

        public Object getBlockModelResolver() {
            return this.blockModelResolver;
        }

        public Object getItemModelResolver() {
            return this.itemModelResolver;
        }

        public Object getMapRenderer() {
            return this.mapRenderer;
        }

        public ResourceManager getResourceManager() {
            return this.resourceManager;
        }

        public EntityModelSet getModelSet() {
            return this.modelSet;
        }

        public Object getEquipmentAssets() {
            return this.equipmentAssets;
        }

        public AtlasManager getAtlasManager() {
            return this.atlasManager;
        }

        public Font getFont() {
            return this.font;
        }

        public Object getPlayerSkinRenderCache() {
            return this.playerSkinRenderCache;
        }

        public PalettedTextureManager getPalettedTextureManager() {
            return this.palettedTextureManager;
        }
    }
}
