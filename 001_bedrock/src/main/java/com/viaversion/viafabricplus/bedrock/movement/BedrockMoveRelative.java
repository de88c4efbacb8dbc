/*
 * Adds the yaw-rotated movement input to the motion in float precision. Inputs shorter than a
 * small cutoff leave motion unchanged; longer ones are normalised down to length one at most,
 * scaled by speed and rotated around Y by the yaw.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.world.phys.Vec3;

/// Adds the yaw-rotated movement input to the motion in float precision.
public final class BedrockMoveRelative {
    private static final float IMPULSE_CUTOFF_SQUARED = 0.0001F;
    private static final float DEGREES_TO_RADIANS = 0.017453292F;

    private BedrockMoveRelative() {}

    public static Vec3 accelerate(final Vec3 motion, final Vec3 input, final float speed, final float yaw) {
        final float x = (float) input.x;
        final float y = (float) input.y;
        final float z = (float) input.z;
        final float lengthSquared = x * x + y * y + z * z;
        // Input with a length under 0.01 adds nothing and the original motion instance is
        // returned.
        if (IMPULSE_CUTOFF_SQUARED > lengthSquared) {
            return motion;
        }

        // Inputs shorter than one are not lengthened, only those longer are normalised, so
        // diagonal input gets no extra speed.
        final float scale = speed / Math.max(1.0F, (float) Math.sqrt(lengthSquared));
        final float scaledX = x * scale;
        final float scaledY = y * scale;
        final float scaledZ = z * scale;
        final float radians = yaw * DEGREES_TO_RADIANS;
        final float sin = (float) Math.sin(radians);
        final float cos = (float) Math.cos(radians);
        // Example: input (0, 0, 1), speed 0.1, yaw 90 gives sin 1 and cos 0, adding -0.1 to x and
        // 0 to z.
        return new Vec3(
            (float) motion.x + (scaledX * cos - sin * scaledZ),
            (float) motion.y + scaledY,
            scaledX * sin + scaledZ * cos + (float) motion.z
        );
    }
}
