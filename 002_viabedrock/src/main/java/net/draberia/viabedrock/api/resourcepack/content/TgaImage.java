/*
 * Decodes a TGA image into an ARGB BufferedImage. It accepts uncompressed or run-length-encoded
 * data that is colour-mapped, true-colour or greyscale. read validates the 18-byte header, loads
 * the optional palette through a bounds-checked Cursor, and then fills pixels in file order. Each
 * pixel's position is mapped through the origin bits of the image descriptor. Malformed or
 * unsupported input raises IllegalArgumentException.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.awt.image.BufferedImage;

/**
 * Bounded Truevision TGA reader.
 */
final class TgaImage {

    private static final int HEADER_SIZE = 18;
    private static final int MAX_PIXELS = 16 << 20;

    private TgaImage() {
    }

    static BufferedImage read(final byte[] data) {
        if (data.length < HEADER_SIZE) {
            throw new IllegalArgumentException("Truncated TGA header");
        }
        final int colorMapType = unsigned(data[1]);
        final int imageType = unsigned(data[2]);
        final boolean compressed = imageType >= 8;
        final int baseType = imageType & 7;
        // The mask allows only types 1 to 3 and their compressed forms 9 to 11. The colour map
        // type must be 1 for indexed images and 0 for all others.
        if ((imageType & 0b11110100) != 0 || baseType == 0 || colorMapType != (baseType == 1 ? 1 : 0)) {
            throw new IllegalArgumentException("Unsupported TGA image type or color map");
        }

        final boolean indexed = baseType == 1;
        final boolean grey = baseType == 3;
        final int width = word(data, 12);
        final int height = word(data, 14);
        final int bpp = unsigned(data[16]);
        // The long product keeps width times height from overflowing before the 16M-pixel cap is
        // checked. Indexed images need 8- or 16-bit indices.
        if (width == 0 || height == 0 || (long) width * height > MAX_PIXELS
            || (indexed ? bpp != 8 && bpp != 16 : !supportedDepth(bpp, grey))) {
            throw new IllegalArgumentException("Unsupported TGA dimensions or pixel depth");
        }
        final int descriptor = unsigned(data[17]);
        if ((descriptor & 0b11000000) != 0) {
            throw new IllegalArgumentException("Unsupported TGA interleaving");
        }

        // Pixel data starts after the header and the image ID, whose length is byte 0.
        final Cursor cursor = new Cursor(data, HEADER_SIZE + unsigned(data[0]));
        final int[] palette;
        if (indexed) {
            final int entryDepth = unsigned(data[7]);
            // Palette length is the word at offset 5 and entry depth is byte 7. The word at offset
            // 3 is skipped as a byte count before the entries are read.
            final int paletteSize = word(data, 5);
            if (paletteSize == 0 || !supportedDepth(entryDepth, false)) {
                throw new IllegalArgumentException("Unsupported TGA palette");
            }
            cursor.skip(word(data, 3));
            palette = new int[paletteSize];
            for (int i = 0; i < paletteSize; i++) {
                palette[i] = color(cursor, entryDepth, false);
            }
        } else {
            palette = null;
        }

        // Bit 4 flips x, and bit 5 selects a top-left origin. Without bit 5, rows run from the
        // bottom, so with width 4 and height 2, pixel 5 lands at x 1, y 0.
        final boolean right = (descriptor & 0b00010000) != 0;
        final boolean top = (descriptor & 0b00100000) != 0;
        final int pixels = width * height;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int packet = 0;
        while (packet < pixels) {
            // A compressed packet header holds the count minus one in its low seven bits and a
            // repeat flag in the top bit; 0x83 repeats one colour four times.
            final int run = compressed ? cursor.read() : 0;
            final int count = compressed ? (run & 0b01111111) + 1 : 1;
            // A packet reaching past the last pixel is rejected rather than clipped.
            if (count > pixels - packet) {
                throw new IllegalArgumentException("TGA packet exceeds image bounds");
            }
            final boolean repeated = compressed && (run & 0b10000000) != 0;
            final int repeatedColor = repeated ? pixel(cursor, bpp, grey, palette) : 0;
            for (int i = 0; i < count; i++, packet++) {
                final int color = repeated ? repeatedColor : pixel(cursor, bpp, grey, palette);
                final int x = right ? width - 1 - packet % width : packet % width;
                final int y = top ? packet / width : height - 1 - packet / width;
                image.setRGB(x, y, color);
            }
        }
        return image;
    }

    private static boolean supportedDepth(final int depth, final boolean grey) {
        return grey
            ? depth == 8 || depth == 16
            : depth == 8 || depth == 15 || depth == 16 || depth == 24 || depth == 32;
    }

    private static int pixel(final Cursor cursor, final int depth, final boolean grey, final int[] palette) {
        if (palette == null) {
            return color(cursor, depth, grey);
        }
        final int index = depth == 8 ? cursor.read() : cursor.read() | cursor.read() << 8;
        // Indices beyond the palette fall back to entry 0.
        return palette[index < palette.length ? index : 0];
    }

    private static int color(final Cursor cursor, final int depth, final boolean grey) {
        if (depth == 8) {
            // 8-bit values are grey, copied into all three channels with full alpha, so 0x80 gives
            // 0xff808080.
            return 0xff000000 | cursor.read() * 0x010101;
        }
        if (depth == 16 && grey) {
            final int y = cursor.read();
            // 16-bit greyscale stores the grey byte first, then alpha.
            return cursor.read() << 24 | y * 0x010101;
        }
        if (depth == 15 || depth == 16) {
            final int word = cursor.read() | cursor.read() << 8;
            // The little-endian word holds 5 bits each of red, green and blue. The top bit is
            // ignored and alpha is opaque.
            return 0xff000000 | scale5(word >> 10) << 16 | scale5(word >> 5) << 8 | scale5(word);
        }
        // 24- and 32-bit pixels are stored blue, green, red, then alpha when present.
        final int b = cursor.read();
        final int g = cursor.read();
        final int r = cursor.read();
        final int a = depth == 32 ? cursor.read() : 0xff;
        return a << 24 | r << 16 | g << 8 | b;
    }

    private static int scale5(final int value) {
        // Stretches 0 to 31 onto 0 to 255: 31 gives 255 and 16 gives 131.
        return (value & 0x1f) * 255 / 31;
    }

    private static int word(final byte[] data, final int offset) {
        return unsigned(data[offset]) | unsigned(data[offset + 1]) << 8;
    }

    private static int unsigned(final byte value) {
        return Byte.toUnsignedInt(value);
    }

    private static final class Cursor {

        private final byte[] data;
        private int offset;

        private Cursor(final byte[] data, final int offset) {
            this.data = data;
            this.offset = offset;
        }

        private int read() {
            if (offset >= data.length) {
                throw new IllegalArgumentException("Truncated TGA pixel data");
            }
            return unsigned(data[offset++]);
        }

        private void skip(final int length) {
            // Comparing against the remaining length avoids integer overflow in offset plus
            // length.
            if (length > data.length - offset) {
                throw new IllegalArgumentException("Truncated TGA color map");
            }
            offset += length;
        }
    }
}
