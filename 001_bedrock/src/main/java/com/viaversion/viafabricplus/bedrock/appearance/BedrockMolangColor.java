/*
 * Holds a colour as four floats from 0 to 1 for Molang, converted from packed ARGB integers; ZERO
 * is fully transparent black.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

/**
 * A colour as Molang reads it: r, g, b and a from 0 to 1.
 */
public record BedrockMolangColor(float r, float g, float b, float a) {
    public static final BedrockMolangColor ZERO = new BedrockMolangColor(0.0F, 0.0F, 0.0F, 0.0F);

    public static BedrockMolangColor fromArgb(final int argb) {
        // Each byte is divided by 255, so 0x80FF0000 gives r 1, g 0, b 0 and a about 0.502. The
        // unsigned shift keeps alpha non-negative.
        return new BedrockMolangColor(
                (argb >> 16 & 0xFF) / 255.0F,
                (argb >> 8 & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                (argb >>> 24) / 255.0F
        );
    }
}
