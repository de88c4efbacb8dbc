/*
 * Holds static sky maths for the Overworld, turning a world time and a partial tick into a sun
 * angle.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

/** Sky maths of the Overworld. */
public final class BedrockLightmapMath {
    private BedrockLightmapMath() {
    }

    /**
     * The sun's angle as a fraction of a turn, 0 at noon (time 6000) and 0.5 at midnight. The
     * day runs a little faster around sunrise and sunset than a linear clock.
     */
    public static float overworldAngle(final long time, final float partialTick) {
        final double day = ((time % 24000L) + partialTick) / 24000.0D - 0.25D;
        // Math.floor wraps the shifted day into [0, 1); for time 0 that turns -0.25 into 0.75,
        // giving eased about 0.854 and an angle of about 0.785.
        final double fraction = day - Math.floor(day);
        final double eased = 0.5D - Math.cos(fraction * Math.PI) / 2.0D;
        return (float) (fraction * 2.0D + eased) / 3.0F;
    }
}
