/*
 * Table-based sine and cosine: the table is filled once when the class loads, and both functions
 * scale radians to a 16-bit index into it.
 */
package net.draberia.viabedrock.api.util;

/**
 * Sine and cosine from a 65536-entry table, as the game computes them. Results differ slightly
 * from Math.sin, and movement and camera maths rely on the table values.
 */
public final class BedrockTrigonometry {

    /**
     * About 10430.38 table steps per radian, so a full turn spans the 65536 entries.
     */
    private static final float INDEX_SCALE = 65536.0F / (float) (Math.PI * 2.0);
    private static final float[] SINE = new float[65536];

    static {
        for (int index = 0; index < SINE.length; index++) {
            SINE[index] = (float) Math.sin(index * Math.PI * 2.0 / 65536.0);
        }
    }

    private BedrockTrigonometry() {
    }

    public static float sine(final float radians) {
        // The int cast truncates, and & 0xFFFF wraps both negative and large angles; an index of
        // -1 masks to 65535, the last entry.
        return SINE[(int) (radians * INDEX_SCALE) & 0xFFFF];
    }

    /**
     * A quarter turn (16384 entries) ahead of the sine.
     */
    public static float cosine(final float radians) {
        return SINE[(int) (radians * INDEX_SCALE + 16384.0F) & 0xFFFF];
    }
}
