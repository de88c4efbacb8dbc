// Stand-in for the game's com.mojang.renderpearl.api.GpuFormat.
package com.mojang.renderpearl.api;

/** A texel or vertex attribute format. */
public enum GpuFormat {
    RGBA8_UNORM,
    RG16_SINT,
    R32_FLOAT,
    RG32_FLOAT,
    RGB32_FLOAT
}
