/*
 * Turns texture bytes into a BufferedImage by choosing PNG or TGA and decoding through
 * Content.LazyImage. A null image, a zero-sized image or a runtime failure in decoding all become
 * IOException, so callers handle one checked failure.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.draberia.viabedrock.api.resourcepack.content.Content;

/**
 * Decodes a Bedrock texture file: PNG by its signature, anything else as TGA.
 */
final class BedrockParticleTexture {
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    private BedrockParticleTexture() {
    }

    static BufferedImage read(final byte[] bytes) throws IOException {
        // Bytes shorter than the signature, or that differ in any of its four bytes, are decoded
        // as TGA.
        boolean png = bytes.length >= PNG.length;
        for (int index = 0; png && index < PNG.length; index++) png = bytes[index] == PNG[index];
        try {
            final BufferedImage image = new Content.LazyImage(bytes, png ? "png" : "tga").getImage();
            if (image == null || image.getWidth() < 1 || image.getHeight() < 1) throw new IOException("Unreadable Bedrock texture");
            return image;
        } catch (final RuntimeException invalid) {
            throw new IOException("Unreadable Bedrock texture", invalid);
        }
    }
}
