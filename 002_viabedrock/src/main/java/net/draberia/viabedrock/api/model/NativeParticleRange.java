/*
 * Decides whether a legacy particle is close enough to the camera to be shown, and keeps changes
 * to the view distance share, which sets that range, within 0 to 1.
 */
package net.draberia.viabedrock.api.model;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The distance within which legacy particles are shown. The view distance setting is a share
 * (0 to 1) of the render distance, with one chunk (16 blocks) as the least.
 */
public final class NativeParticleRange {

    private NativeParticleRange() {
    }

    /**
     * False without a camera. For example, render distance 8 and view distance 0.5 show particles
     * within 16 + (128 - 16) * 0.5 = 72 blocks of the camera. always skips the check.
     */
    public static boolean contains(final Position3f origin, final Position3f camera, final int renderDistance, final float viewDistance, final boolean always) {
        if (always) return true;
        if (camera == null) return false;
        // Render distances below one chunk, including 0 or negative values, still give 16 blocks.
        final float full = Math.max(16.0F, renderDistance * 16.0F);
        final float range = 16.0F + (full - 16.0F) * Math.clamp(viewDistance, 0.0F, 1.0F);
        final float x = origin.x() - camera.x(), y = origin.y() - camera.y(), z = origin.z() - camera.z();
        // The distance is compared squared to avoid a square root; a point exactly on the range
        // counts as inside.
        return x * x + y * y + z * z <= range * range;
    }

    /**
     * The new setting value: the request clamped to 0..1, or the current value when the request
     * is not a number.
     */
    public static float updateViewDistance(final float current, final float requested) {
        // Infinities also keep the current value, because Float.isFinite rejects them as well as
        // NaN.
        return Float.isFinite(requested) ? Math.clamp(requested, 0.0F, 1.0F) : current;
    }
}
