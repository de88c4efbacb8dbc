/*
 * Splits an ARGB pixel into a lit colour and an emissive colour according to its alpha.
 */
package com.viaversion.viafabricplus.bedrock.render;

/**
 * Splits a pixel of an emissive Bedrock texture, whose alpha is the lit share: alpha 255 is fully
 * lit and alpha 0 fully emissive. Both halves are opaque, so the lit pass plus the additive
 * emission pass give back the colour.
 */
final class BedrockEmissiveMask {
    private BedrockEmissiveMask() {
    }

    /// The colour scaled by its alpha, drawn with the world's light.
    static int lit(final int pixel) {
        return scale(pixel, pixel >>> 24);
    }

    /// The colour scaled by the rest of its alpha, drawn at full brightness.
    static int emission(final int pixel) {
        return scale(pixel, 255 - (pixel >>> 24));
    }

    private static int scale(final int pixel, final int share) {
        int result = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            // Rounded, so a share of 255 keeps the channel and 0 clears it.
            result |= ((pixel >>> shift & 255) * share + 127) / 255 << shift;
        }
        return result;
    }
}
