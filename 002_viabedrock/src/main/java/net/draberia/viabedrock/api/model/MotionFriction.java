/*
 * Multiplies a velocity by a friction factor but snaps velocities within the cutoff to exactly
 * zero, so tiny values stop instead of decaying indefinitely.
 */
package net.draberia.viabedrock.api.model;

public final class MotionFriction {
    private MotionFriction() {
    }

    // Velocities no larger than 2^-23 are treated as stopped
    public static boolean belowCutoff(final float velocity) {
        return Math.abs(velocity) <= 1.1920929e-07F;
    }

    public static float apply(final float velocity, final float friction) {
        return (belowCutoff(velocity) ? 0F : friction) * velocity;
    }
}
