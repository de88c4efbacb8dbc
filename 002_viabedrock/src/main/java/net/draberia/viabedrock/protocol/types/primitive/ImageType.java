/*
 * Converts skin images between a BufferedImage and a width, a height and an RGBA byte array on the
 * wire. On read it checks that the byte count equals width times height times four. getImageData
 * builds the byte layout that write sends and that read decodes back into ARGB pixels, so the two
 * orders must stay in step.
 */
package net.draberia.viabedrock.protocol.types.primitive;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * A skin image: width and height as little-endian ints, then the RGBA bytes as a byte array. A
 * 0x0 image stands for no image (null).
 */
public final class ImageType extends Type<BufferedImage> {

    public ImageType() {
        super("Image", BufferedImage.class);
    }

    /**
     * The pixels as RGBA bytes, row by row.
     */
    public static byte[] getImageData(final BufferedImage image) {
        final byte[] data = new byte[image.getWidth() * image.getHeight() * 4];
        int index = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int argb = image.getRGB(x, y);
                // Each ARGB pixel becomes R, G, B, A, so 0x80FF0000 gives FF 00 00 80.
                data[index++] = (byte) (argb >> 16);
                data[index++] = (byte) (argb >> 8);
                data[index++] = (byte) argb;
                data[index++] = (byte) (argb >>> 24);
            }
        }
        return data;
    }

    @Override
    public BufferedImage read(final ByteBuf buffer) {
        final int width = buffer.readIntLE();
        final int height = buffer.readIntLE();
        final byte[] data = BedrockTypes.BYTE_ARRAY.read(buffer);
        // Long arithmetic keeps a large width times height from wrapping to a value that would
        // match a short array.
        if (width < 0 || height < 0 || (long) width * height * 4 != data.length) throw new IllegalArgumentException("Image size " + width + "x" + height + " does not match " + data.length + " bytes");
        if (width == 0 || height == 0) return null;
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < width * height; i++) {
            final int o = i * 4;
            // Pixel i sits at column i % width and row i / width, the same row-by-row order
            // getImageData writes, and its R, G, B, A bytes are packed back as A, R, G, B.
            image.setRGB(i % width, i / width, (data[o + 3] & 0xFF) << 24 | (data[o] & 0xFF) << 16 | (data[o + 1] & 0xFF) << 8 | data[o + 2] & 0xFF);
        }
        return image;
    }

    @Override
    public void write(final ByteBuf buffer, final BufferedImage value) {
        buffer.writeIntLE(value == null ? 0 : value.getWidth());
        buffer.writeIntLE(value == null ? 0 : value.getHeight());
        // Null is written as 0x0 with an empty array, which read turns back into null.
        BedrockTypes.BYTE_ARRAY.write(buffer, value == null ? new byte[0] : getImageData(value));
    }

}
