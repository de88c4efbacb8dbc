/*
 * Holds one eased field-of-view override as static state. set records the target together with a
 * start time and a deadline, and project, called once per frame, moves the shown value toward the
 * goal until the deadline passes, then returns the goal directly.
 */
package com.viaversion.viafabricplus.bedrock.camera;

/**
 * The field of view the server sets on the camera. While one is set it replaces the Java
 * projection; setting or clearing it eases linearly from the projection shown last.
 */
public final class BedrockCameraFov {
    /**
     * Null means the camera follows the Java projection.
     */
    private static Float target;
    private static long previous;
    private static long deadline;

    private BedrockCameraFov() {
    }

    /**
     * @param projection the Java projection of this frame in degrees
     * @param shown      the projection shown on the previous frame
     */
    public static float project(final float projection, final float shown) {
        final float goal = target == null ? projection : target;
        final long now = System.nanoTime();
        // Once the deadline has passed, or when the previous frame's value is not finite, the goal
        // is shown with no easing.
        if (now >= deadline || !Float.isFinite(shown)) {
            return goal;
        }
        // Each frame covers its share of the time left, so the ease ends on the goal at the
        // deadline whatever the frame rate.
        final float step = Math.clamp((now - previous) / (float) (deadline - previous), 0.0F, 1.0F);
        previous = now;
        return shown + (goal - shown) * step;
    }

    /**
     * Sets the server field of view in degrees (null returns to the Java projection), reached after
     * the given seconds.
     */
    public static void set(final Float degrees, final float easeSeconds) {
        // Non-finite degrees count as no override, and finite ones are clamped to the range 5 to
        // 130.
        target = degrees == null || !Float.isFinite(degrees) ? null : Math.clamp(degrees, 5.0F, 130.0F);
        previous = System.nanoTime();
        // A negative ease time counts as zero, which puts the deadline at once, so the next frame
        // shows the goal.
        deadline = previous + (long) (Math.max(0.0F, easeSeconds) * 1_000_000_000L);
    }
}
