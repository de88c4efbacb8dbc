// Stand-in for the game's com.mojang.renderpearl.api.pipeline.DepthStencilState.
package com.mojang.renderpearl.api.pipeline;

/** The depth test a pipeline uses and whether it writes depth. */
public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}
