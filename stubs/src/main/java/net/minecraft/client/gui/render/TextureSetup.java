// Stand-in for the game's net.minecraft.client.gui.render.TextureSetup.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** The texture (and its sampler) a GUI draw samples. */
public record TextureSetup(GpuTextureView texture0, GpuSampler sampler0) {
    /**
     * The game's record holds up to three textures; this stub holds one.
     */
    public static TextureSetup singleTexture(final GpuTextureView texture, final GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
