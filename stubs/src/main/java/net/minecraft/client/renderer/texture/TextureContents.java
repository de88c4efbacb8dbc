// Stand-in for the game's net.minecraft.client.renderer.texture.TextureContents.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Loaded texture pixels with their optional metadata section. */
public record TextureContents(NativeImage image, Object metadata) implements AutoCloseable {
    @Override
    public void close() {
        this.image.close();
    }
}
