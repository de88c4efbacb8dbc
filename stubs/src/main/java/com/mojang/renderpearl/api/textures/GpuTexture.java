// Stand-in for the game's com.mojang.renderpearl.api.textures.GpuTexture.
package com.mojang.renderpearl.api.textures;

/** A texture on the GPU, by size per mip level. */
public class GpuTexture {
    private final int width;
    private final int height;

    public GpuTexture(final int width, final int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(final int mipLevel) {
        return Math.max(1, this.width >> mipLevel);
    }

    public int getHeight(final int mipLevel) {
        return Math.max(1, this.height >> mipLevel);
    }
}
