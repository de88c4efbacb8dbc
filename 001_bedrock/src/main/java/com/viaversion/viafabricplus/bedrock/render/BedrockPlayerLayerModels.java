/*
 * Supplies an entity model set to player renderers that bakes each layer once per instance by
 * delegating to the wrapped set. It also lets other code share transformed roots while a renderer
 * is being built. context copies every field of a source renderer context but swaps in a fresh
 * instance, plus the given atlases and palettes. construct runs a factory with that instance bound
 * in a scoped value when the context carries one. While that binding holds, transformExternal
 * keeps one transformed root per layer for that instance; outside it, the transform runs every
 * time.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.resources.palette.PalettedTextureManager;

public final class BedrockPlayerLayerModels extends EntityModelSet {
    private static final ScopedValue<BedrockPlayerLayerModels> CONSTRUCTING = ScopedValue.newInstance();

    private final EntityModelSet source;
    private final Map<ModelLayerLocation, ModelPart> layers = new HashMap<>();
    private final Map<ModelLayerLocation, ModelPart> externalRoots = new HashMap<>();

    private BedrockPlayerLayerModels(EntityModelSet source) {
        // The parent gets no roots because bakeLayer is overridden and never reads them.
        super(Map.of());
        this.source = source;
    }

    @Override
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        // Each baked layer is cached, so every baker built from the same set gets the same
        // ModelPart for a layer.
        return layers.computeIfAbsent(layer, source::bakeLayer);
    }

    static <T> T construct(EntityRendererProvider.Context context, Supplier<T> factory) {
        if (context.getModelSet() instanceof BedrockPlayerLayerModels models) {
            // The binding only lasts for the factory call, so transformExternal falls back to
            // uncached transforms after construction.
            return ScopedValue.where(CONSTRUCTING, models).call(factory::get);
        }
        return factory.get();
    }

    public static ModelPart transformExternal(ModelLayerLocation layer, Supplier<ModelPart> transform) {
        if (!CONSTRUCTING.isBound()) {
            return transform.get();
        }
        return CONSTRUCTING.get().externalRoots.computeIfAbsent(layer, _ -> transform.get());
    }

    static EntityRendererProvider.Context context(
        EntityRendererProvider.Context source,
        AtlasManager atlases,
        PalettedTextureManager palettes
    ) {
        return new EntityRendererProvider.Context(
            source.getEntityRenderDispatcher(), source.getBlockModelResolver(),
            source.getItemModelResolver(), source.getMapRenderer(), source.getResourceManager(),
            new BedrockPlayerLayerModels(source.getModelSet()), source.getEquipmentAssets(),
            atlases, source.getFont(), source.getPlayerSkinRenderCache(), palettes);
    }
}
