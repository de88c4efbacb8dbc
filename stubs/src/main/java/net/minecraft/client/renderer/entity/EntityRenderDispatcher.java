// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderDispatcher.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;

/** Picks the renderer of an entity, and of a render state when it is submitted; rebuilt on each resource reload. */
public class EntityRenderDispatcher {
    private final Map<Class<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(final T entity) {
        return (EntityRenderer<? super T, ?>) this.renderers.get(entity.getClass());
    }

    /** The renderer drawing this player, which also draws its first-person arms. */
    public AvatarRenderer<?> getPlayerRenderer(final Avatar avatar) {
        return (AvatarRenderer<?>) this.renderers.get(avatar.getClass());
    }

    /** The stand-in keeps no renderer per state type. */
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(final S state) {
        return null;
    }

    public void onResourceManagerReload(final ResourceManager resources) {
        final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, null, null, null, resources, null, null, null, null, null, null);
        // Nothing is put back after the clear, so every lookup here gives null; the game creates a
        // renderer for each entity type and player skin model at this point.
        this.renderers.clear();
    }
}
