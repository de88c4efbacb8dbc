/*
 * Converts player rotation into Molang query values.
 */
package com.viaversion.viafabricplus.bedrock.render;

/** Player-only Molang query values. */
final class BedrockPlayerQueries {
    private BedrockPlayerQueries() {
    }

    /// The head's pitch in degrees: wrapped to -180..180, then held within straight up and down.
    static float headPitch(final float xRot) {
        // The double modulo keeps negative input in range. For example, -200 wraps to 160 and is
        // clamped to 90, while 270 wraps to -90.
        final float wrapped = ((xRot + 180.0F) % 360.0F + 360.0F) % 360.0F - 180.0F;
        return Math.clamp(wrapped, -90.0F, 90.0F);
    }
}
