// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderSetup.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/** What a render type binds: its pipeline, textures by sampler name, and whether it uses the lightmap and overlay. */
public record RenderSetup(RenderPipeline pipeline, Map<String, Texture> textures, boolean useLightmap, boolean useOverlay) {
    public static RenderSetupBuilder builder(final RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    /** A texture bound to a sampler name; a null sampler supplier keeps the texture's own sampler. */
    public record Texture(Identifier location, Supplier<GpuSampler> sampler) {
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Texture> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;

        private RenderSetupBuilder(final RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(final String name, final Identifier texture) {
            this.textures.put(name, new Texture(texture, null));
            return this;
        }

        public RenderSetupBuilder withTexture(final String name, final Identifier texture, final Supplier<GpuSampler> sampler) {
            this.textures.put(name, new Texture(texture, sampler));
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this.pipeline, Map.copyOf(this.textures), this.useLightmap, this.useOverlay);
        }
    }
}
