/*
 * Maps an eye-relative offset to a horizontal offset on the locator bar plus an above/below arrow
 * flag. The bearing difference from the camera, wrapped into (-pi, pi], is spread linearly over
 * the bar within 60 degrees either side. Beyond that, on any non-finite input, or for a field of
 * view outside (0, 180), it returns null.
 */
package com.viaversion.viafabricplus.bedrock.hud;

final class LocatorBarProjection {
    private LocatorBarProjection() {
    }

    /**
     * A size of 1 gives 7 pixels; a size of 0 still gives 2.
     */
    static float iconExtent(final float size) {
        return size * 5.0F + 2.0F;
    }

    static Placement project(final double dx, final double dy, final double dz,
                             final float cameraX, final float cameraZ, final float pitch,
                             final float width, final float barHeight,
                             final float iconWidth, final float verticalFov) {
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)
                || !Float.isFinite(cameraX) || !Float.isFinite(cameraZ) || !Float.isFinite(pitch)
                || !Float.isFinite(width) || !Float.isFinite(barHeight) || !Float.isFinite(iconWidth)
                || !Float.isFinite(verticalFov) || verticalFov <= 0.0F || verticalFov >= 180.0F) {
            return null;
        }
        final float limit = (float) Math.toRadians(60.0D);
        float x = (float) dx;
        float y = (float) dy;
        float z = (float) dz;
        // Dividing by the full 3D length leaves the atan2 angle unchanged; a near-zero length
        // gives atan2(0, 0) = 0.
        final float length = (float) Math.sqrt(y * y + x * x + z * z);
        if (length < 0.0001F) {
            x = 0.0F;
            z = 0.0F;
        } else {
            x /= length;
            z /= length;
        }
        final float bearing = (float) Math.atan2(z, x) - (float) Math.atan2(cameraZ, cameraX);
        // Wrap the bearing into (-pi, pi].
        final float turn = (float) (Math.PI * 2.0D);
        final float angle;
        float value = bearing % turn;
        if (value <= -Math.PI) {
            value += turn;
        } else if (value > Math.PI) {
            value -= turn;
        }
        angle = value;
        if (Math.abs(angle) >= limit) {
            return null;
        }
        final double elevation = Math.atan2(dy, Math.hypot(dx, dz)) + Math.toRadians(pitch);
        // With a 70-degree field of view, the arrow appears beyond 35 * 0.85 = 29.75 degrees.
        final double threshold = Math.toRadians(verticalFov) * 0.5D * 0.85D;
        final int arrow = elevation >= threshold ? 1 : elevation <= -threshold ? -1 : 0;
        // With width 182, bar height 5 and icon width 7, half the usable span is 84, so a bearing
        // of 30 degrees maps to 0.5 * 84 = 42 pixels from centre.
        return new Placement(angle / limit * 0.5F * (width - (barHeight + iconWidth + 2.0F)), arrow);
    }

    record Placement(float offset, int arrow) {
    }
}
