// Stand-in for the game's com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline.
package com.mojang.renderpearl.api.pipeline;

/** A pipeline compiled by the GPU backend. */
public interface CompiledRenderPipeline {
    boolean isValid();
}
