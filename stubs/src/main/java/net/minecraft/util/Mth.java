// Stand-in for the game's net.minecraft.util.Mth: maths helpers.
package net.minecraft.util;

/**
 * Only these helpers; the game's Mth also has sin, cos, sqrt, lerp and more.
 */
public final class Mth {

    private Mth() {
    }

    public static int floor(final double value) {
        return (int) Math.floor(value);
    }

    public static int floor(final float value) {
        return (int) Math.floor(value);
    }

    public static int clamp(final int value, final int min, final int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(final float value, final float min, final float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(final double value, final double min, final double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Wraps an angle in degrees into [-180, 180). */
    public static float wrapDegrees(final float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** Interpolates between two angles along the shorter way round. */
    public static float rotLerp(final float delta, final float start, final float end) {
        return start + delta * wrapDegrees(end - start);
    }
}
