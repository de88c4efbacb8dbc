// Stand-in for the game's com.mojang.renderpearl.api.pipeline.UniformType.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
