// Stand-in for the game's net.minecraft.client.renderer.texture.AbstractTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture known to the texture manager: its GPU texture, view and sampler. */
public class AbstractTexture implements AutoCloseable {
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler = RenderSystem.getSamplerCache().getSampler(AddressMode.REPEAT, AddressMode.REPEAT, FilterMode.NEAREST, FilterMode.NEAREST, false);

    public GpuTexture getTexture() {
        return this.texture;
    }

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    public GpuSampler getSampler() {
        return this.sampler;
    }

    /** Creates the GPU texture for the given size. */
    protected void createTexture(final int width, final int height) {
        this.texture = new GpuTexture(width, height);
        this.textureView = new GpuTextureView(this.texture);
    }

    @Override
    public void close() {
        // Only drops the references here, whereas the game's close also closes the GPU texture and
        // its view.
        this.texture = null;
        this.textureView = null;
    }
}
