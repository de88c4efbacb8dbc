/*
 * Holds the tracked point and its velocity between calls; track advances each axis separately with
 * CameraOrbit.smooth, taking the new value from index 0 and the new velocity from index 1. clear
 * forgets both, so the next sample snaps.
 */
package net.draberia.viabedrock.api.model;

/**
 * Follows a camera target smoothly: the tracked point moves towards the target's centre with a
 * critically damped spring, so the view does not jerk with every actor step.
 */
public final class CameraTargetTracker {

    private static final float SMOOTHING = 0.1F;

    private CameraPose.Vector point;
    private CameraPose.Vector velocity = new CameraPose.Vector(0.0F, 0.0F, 0.0F);

    /**
     * The tracked point after delta seconds; the first sample is taken as it is.
     */
    public CameraPose.Vector track(final Sample sample, final float delta) {
        if (this.point == null) {
            // Velocity is still zero here, so smoothing starts from rest after the first sample.
            this.point = sample.center();
            return this.point;
        }
        final float[] x = CameraOrbit.smooth(this.point.x(), sample.center().x(), this.velocity.x(), SMOOTHING, delta);
        final float[] y = CameraOrbit.smooth(this.point.y(), sample.center().y(), this.velocity.y(), SMOOTHING, delta);
        final float[] z = CameraOrbit.smooth(this.point.z(), sample.center().z(), this.velocity.z(), SMOOTHING, delta);
        this.point = new CameraPose.Vector(x[0], y[0], z[0]);
        // The velocity is carried into the next call; resetting it each time would restart every
        // step from rest.
        this.velocity = new CameraPose.Vector(x[1], y[1], z[1]);
        return this.point;
    }

    public void clear() {
        this.point = null;
        this.velocity = new CameraPose.Vector(0.0F, 0.0F, 0.0F);
    }

    /**
     * A target's centre and yaw in degrees.
     */
    public record Sample(CameraPose.Vector center, float yaw) {
    }
}
