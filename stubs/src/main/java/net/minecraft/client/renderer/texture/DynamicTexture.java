// Stand-in for the game's net.minecraft.client.renderer.texture.DynamicTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Supplier;

/** A texture made from pixels kept in memory; {@link #upload} sends them to the GPU again. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;

    public DynamicTexture(final Supplier<String> label, final NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        this.createTexture(pixels.getWidth(), pixels.getHeight());
        this.upload();
    }

    public DynamicTexture(final String label, final int width, final int height, final boolean zero) {
        this(() -> label, new NativeImage(width, height, zero));
    }

    public void upload() {
        if (this.pixels != null && this.texture != null) RenderSystem.getDevice().createCommandEncoder().writeToTexture(this.texture, this.pixels, 0, 0, 0, 0);
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    public void setPixels(final NativeImage pixels) {
        if (this.pixels != null) this.pixels.close();
        this.pixels = pixels;
    }

    public String label() {
        return this.label.get();
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        super.close();
    }
}
