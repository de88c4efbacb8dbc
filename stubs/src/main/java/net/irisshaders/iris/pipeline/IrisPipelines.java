// Stand-in for the shader mod's render-pipeline to shader-key table (net.irisshaders.iris.pipeline.IrisPipelines).
package net.irisshaders.iris.pipeline;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.irisshaders.iris.pipeline.programs.ShaderKey;

public final class IrisPipelines {
    private IrisPipelines() {
    }

    /**
     * The shader-pack program drawing a render pipeline, or null when the pack has none for it.
     */
    public static ShaderKey getPipeline(final IrisRenderingPipeline pipeline, final RenderPipeline renderPipeline) {
        // Always null here, whereas the shader mod maps the pipelines it knows to their shader
        // keys.
        return null;
    }
}
