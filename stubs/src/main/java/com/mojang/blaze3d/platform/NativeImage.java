// Stand-in for the game's com.mojang.blaze3d.platform.NativeImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/**
 * An image in memory: RGBA (4 bytes per pixel, red first) or LUMINANCE (1 byte per pixel). Pixels
 * are read and written as ARGB ints, or as ABGR ints matching the byte order in memory.
 */
public class NativeImage implements AutoCloseable {
    private final Format format;
    private final int width;
    private final int height;
    private ByteBuffer pixels;

    public NativeImage(final int width, final int height, final boolean zero) {
        this(Format.RGBA, width, height, zero);
    }

    /**
     * The zero flag is ignored: a heap buffer always starts zeroed, whereas the game's image
     * clears its native memory only when zero is true.
     */
    public NativeImage(final Format format, final int width, final int height, final boolean zero) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        // Pixels live in a heap ByteBuffer here, not in native memory as in the game.
        this.pixels = ByteBuffer.allocate(width * height * format.components()).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Decodes a PNG (or any image format the JDK reads) into an RGBA image. */
    public static NativeImage read(final InputStream input) throws IOException {
        final BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) throw new IOException("Could not decode image");
        final NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.setPixel(x, y, decoded.getRGB(x, y));
        }
        return image;
    }

    public static NativeImage read(final byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public Format format() {
        return this.format;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    private int offset(final int x, final int y) {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= this.width || y >= this.height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + this.width + ", " + this.height + ")");
        }
        return (y * this.width + x) * this.format.components();
    }

    private void requireRgba() {
        if (this.format != Format.RGBA) throw new IllegalArgumentException("Image is not RGBA: " + this.format);
    }

    public int getPixelABGR(final int x, final int y) {
        this.requireRgba();
        return this.pixels.getInt(this.offset(x, y));
    }

    public void setPixelABGR(final int x, final int y, final int abgr) {
        this.requireRgba();
        this.pixels.putInt(this.offset(x, y), abgr);
    }

    public int getPixel(final int x, final int y) {
        return swapRedBlue(this.getPixelABGR(x, y));
    }

    public void setPixel(final int x, final int y, final int argb) {
        this.setPixelABGR(x, y, swapRedBlue(argb));
    }

    /** The luminance byte of a LUMINANCE image, or the alpha byte of an RGBA one. */
    public byte getLuminanceOrAlpha(final int x, final int y) {
        final int offset = this.offset(x, y);
        return this.pixels.get(this.format == Format.LUMINANCE ? offset : offset + 3);
    }

    /** The pixel memory itself; writes change the image. */
    public ByteBuffer getPixelBytes() {
        if (this.pixels == null) throw new IllegalStateException("Image is not allocated.");
        return this.pixels;
    }

    private static int swapRedBlue(final int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >>> 16 & 0xFF;
    }

    public boolean isClosed() {
        return this.pixels == null;
    }

    @Override
    public void close() {
        // Only drops the buffer reference; the game's image frees its native memory here.
        this.pixels = null;
    }

    public enum Format {
        RGBA(4),
        LUMINANCE(1);

        private final int components;

        Format(final int components) {
            this.components = components;
        }

        public int components() {
            return this.components;
        }
    }
}
