// Stand-in for the game's com.mojang.renderpearl.api.textures.GpuTextureView.
package com.mojang.renderpearl.api.textures;

/** A view of a texture used for sampling. */
public class GpuTextureView {
    private final GpuTexture texture;

    public GpuTextureView(final GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return this.texture;
    }

    public int getWidth(final int mipLevel) {
        return this.texture.getWidth(mipLevel);
    }

    public int getHeight(final int mipLevel) {
        return this.texture.getHeight(mipLevel);
    }
}
