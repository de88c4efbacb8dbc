// Stand-in for the game's GPU command encoder (com.mojang.blaze3d.systems.CommandEncoder).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTexture;

/** Records GPU commands; the stand-in has no GPU, so uploads go nowhere. */
public class CommandEncoder {
    public void writeToTexture(final GpuTexture texture, final NativeImage image, final int mipLevel, final int depth, final int x, final int y) {
    }
}
