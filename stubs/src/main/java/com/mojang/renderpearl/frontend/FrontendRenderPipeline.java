// Stand-in for the game's com.mojang.renderpearl.frontend.FrontendRenderPipeline.
package com.mojang.renderpearl.frontend;

import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;

/** The compiled pipeline handed to callers, wrapping the backend's pipeline. */
public class FrontendRenderPipeline implements CompiledRenderPipeline {
    private final GlRenderPipeline backend;

    public FrontendRenderPipeline(final GlRenderPipeline backend) {
        this.backend = backend;
    }

    public GlRenderPipeline backendRenderPipeline() {
        return this.backend;
    }

    @Override
    public boolean isValid() {
        return this.backend != null;
    }
}
