/*
 * Texture for non-PNG UI images. Its first load uses an image that was already decoded and handed
 * in, and later reloads decode it again from the resource manager by identifier. decode bounds the
 * byte count and checks dimensions from the header before decoding the full image. pixels copies
 * the result into a NativeImage.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.draberia.viabedrock.api.resourcepack.ui.UiTextureLimits;

final class NativeUiJpegTexture extends ReloadableTexture {
    /**
     * Consumed by the first loadContents call, then cleared.
     */
    private BufferedImage prepared;

    NativeUiJpegTexture(final Identifier id, final BufferedImage prepared) {
        super(id);
        this.prepared = prepared;
    }

    @Override
    public TextureContents loadContents(final ResourceManager resources) throws IOException {
        BufferedImage image = prepared;
        // Clearing it means reloads re-read the resource and the decoded image is not held
        // afterwards.
        prepared = null;
        if (image == null) {
            try (InputStream input = resources.getResourceOrThrow(resourceId()).open()) {
                image = decode(input);
            }
        }
        return new TextureContents(pixels(image), null);
    }

    @Override
    public void close() {
        prepared = null;
        super.close();
    }

    /**
     * Uses the first ImageIO reader that claims the format. Dimensions are checked from the header
     * before read(0) and again on the decoded image, and the reader is disposed on every path.
     */
    static BufferedImage decode(InputStream source) throws IOException {
        final byte[] bytes = source.readNBytes(16777217);
        if (bytes.length > 16777216) {
            throw new IOException("Native UI texture exceeds byte limits");
        }
        try (MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported native UI image");
            }
            final ImageReader reader = readers.next();
            try {
                // Seek-forward-only input with metadata ignored.
                reader.setInput(input, true, true);
                if (!UiTextureLimits.supportsDimensions(reader.getWidth(0), reader.getHeight(0))) {
                    throw new IOException("Native UI texture exceeds dimension limits");
                }
                final BufferedImage decoded = reader.read(0);
                if (decoded == null || !UiTextureLimits.supportsDimensions(decoded.getWidth(), decoded.getHeight())) {
                    throw new IOException("Invalid native UI image");
                }
                return decoded;
            } finally {
                reader.dispose();
            }
        }
    }

    /**
     * Copies one row at a time through getRGB, passing each int unchanged to setPixel. The
     * NativeImage is closed if copying throws, so only a fully filled image is returned.
     */
    static NativeImage pixels(final BufferedImage image) {
        final NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        try {
            final int[] row = new int[image.getWidth()];
            for (int y = 0; y < image.getHeight(); y++) {
                image.getRGB(0, y, image.getWidth(), 1, row, 0, image.getWidth());
                for (int x = 0; x < image.getWidth(); x++) pixels.setPixel(x, y, row[x]);
            }
            return pixels;
        } catch (final RuntimeException | Error failure) {
            pixels.close();
            throw failure;
        }
    }
}
