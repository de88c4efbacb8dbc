// Stand-in for the game's com.mojang.renderpearl.backend.opengl.GlRenderPipeline.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** A pipeline compiled for OpenGL: its program; {@link #bind} makes it current. */
public class GlRenderPipeline {
    private final RenderPipeline info;
    private final GlProgram program;

    public GlRenderPipeline(final RenderPipeline info, final GlProgram program) {
        this.info = info;
        this.program = program;
    }

    public RenderPipeline info() {
        return this.info;
    }

    public GlProgram program() {
        return this.program;
    }

    public void bind() {
    }
}
