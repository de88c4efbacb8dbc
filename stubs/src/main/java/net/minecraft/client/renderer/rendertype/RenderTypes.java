// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderTypes.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** The game's render types for a texture, made once per texture. */
public final class RenderTypes {
    private static final Map<List<Object>, RenderType> CACHE = new HashMap<>();

    private RenderTypes() {
    }

    private static synchronized RenderType textured(final String name, final RenderPipeline pipeline, final Identifier texture, final boolean entity) {
        return CACHE.computeIfAbsent(List.of(name, texture), key -> {
            final RenderSetup.RenderSetupBuilder setup = RenderSetup.builder(pipeline).withTexture("Sampler0", texture).useLightmap();
            return RenderType.create(name, (entity ? setup.useOverlay() : setup).createRenderSetup());
        });
    }

    public static RenderType entityCutout(final Identifier texture) {
        return textured("entity_cutout", RenderPipelines.ENTITY_CUTOUT, texture, true);
    }

    public static RenderType entityTranslucent(final Identifier texture) {
        return textured("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true);
    }

    public static RenderType text(final Identifier texture) {
        return textured("text", RenderPipelines.GUI_TEXT, texture, false);
    }
}
