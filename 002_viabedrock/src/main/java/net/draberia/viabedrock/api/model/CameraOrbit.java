/*
 * Holds fixed settings, the current state and a target; input and target change the target, and
 * each advance moves the state one smoothing step toward it and returns a position built from it.
 */
package net.draberia.viabedrock.api.model;

/**
 * A camera on a sphere around a pivot: radius, yaw around the vertical axis and polar angle from
 * straight up (radians). The state follows the target with a critically damped spring per value;
 * a smoothing time of 0 snaps.
 */
public final class CameraOrbit {

    private final Settings settings;
    private State state;
    private Target target;

    public CameraOrbit(final Settings settings, final State state, final Target target) {
        this.settings = settings;
        this.state = state;
        this.target = target;
    }

    public void target(final Target target) {
        this.target = target;
    }

    /**
     * Turns the target by input deltas in radians; a positive pitch lowers the camera's view, so
     * the camera rises.
     */
    public void input(final float pitchDelta, final float yawDelta) {
        final float pitch = this.settings.invertPitch() ? -pitchDelta : pitchDelta;
        final float yaw = this.settings.invertYaw() ? -yawDelta : yawDelta;
        // With polar 1.22 and a pitch delta of 0.1 the target polar becomes 1.12, a smaller angle
        // from straight up and so a higher camera; the result is clamped to the polar limits.
        this.target = new Target(this.target.radius(), this.limitYaw(this.target.yaw() + yaw), Math.clamp(this.target.polar() - pitch, this.settings.minPolar(), this.settings.maxPolar()));
    }

    /**
     * Moves the state towards the target over delta seconds and returns the camera position: the
     * horizontal offset around origin and the height above center, with the radius at most
     * maxRadius.
     */
    public CameraPose.Vector advance(final float delta, final CameraPose.Vector origin, final CameraPose.Vector center, final float maxRadius) {
        final float[] radius = smooth(this.state.radius(), this.target.radius(), this.state.radiusVelocity(), this.settings.radiusSmoothing(), delta);
        // IEEEremainder picks the nearest equivalent angle, so going from yaw 3.0 toward -3.0 the
        // target becomes about 3.283, and the spring turns 0.283 forward instead of 6.0 back.
        final float yawTarget = this.state.yaw() + (float) Math.IEEEremainder(this.target.yaw() - this.state.yaw(), Math.PI * 2.0);
        final float[] yaw = smooth(this.state.yaw(), yawTarget, this.state.yawVelocity(), this.settings.yawSmoothing(), delta);
        final float[] polar = smooth(this.state.polar(), this.target.polar(), this.state.polarVelocity(), this.settings.polarSmoothing(), delta);
        // The spring can carry polar past its limits, so it is clamped again; the velocities are
        // kept for the next step.
        this.state = new State(radius[0], this.limitYaw(yaw[0]), Math.clamp(polar[0], this.settings.minPolar(), this.settings.maxPolar()), radius[1], yaw[1], polar[1]);
        // Only the returned position is capped; the state keeps its full radius.
        final float distance = Math.min(this.state.radius(), maxRadius);
        final float horizontal = distance * (float) Math.sin(this.state.polar());
        // x and z come from origin and y comes from center, so the horizontal pivot and the height
        // reference may differ.
        return new CameraPose.Vector(
            origin.x() + horizontal * (float) Math.cos(this.state.yaw()),
            center.y() + distance * (float) Math.cos(this.state.polar()),
            origin.z() + horizontal * (float) Math.sin(this.state.yaw())
        );
    }

    /**
     * Wraps the yaw into the range when it spans a full turn, otherwise clamps it.
     */
    private float limitYaw(final float yaw) {
        final float min = this.settings.minYaw(), max = this.settings.maxYaw();
        // The tolerance absorbs float rounding of a -π..π range; with min -π, a yaw of 3.5 wraps
        // to about -2.783.
        if (max - min >= (float) (Math.PI * 2.0) - 1.0E-4F) return min + (float) (((yaw - min) % (Math.PI * 2.0) + Math.PI * 2.0) % (Math.PI * 2.0));
        return Math.clamp(yaw, min, max);
    }

    /**
     * One critically damped spring step; returns the value and the new velocity.
     */
    static float[] smooth(final float current, final float target, final float velocity, final float time, final float delta) {
        // A time of 0 or less snaps to the target with no velocity; a zero delta with a positive
        // time leaves value and velocity unchanged.
        if (!(time > 0.0F) || !(delta > 0.0F)) return new float[]{time > 0.0F ? current : target, time > 0.0F ? velocity : 0.0F};
        final float omega = 2.0F / time;
        final float x = omega * delta;
        // The polynomial approximates e^-x. With current 0, target 1, velocity 0, time 0.1 and
        // delta 0.05: omega is 20, x is 1, decay is about 0.368, spring is -1, the value is about
        // 0.263 and the velocity about 7.37.
        final float decay = 1.0F / (1.0F + x + 0.48F * x * x + 0.235F * x * x * x);
        final float change = current - target;
        final float spring = (velocity + omega * change) * delta;
        return new float[]{target + (change + spring) * decay, (velocity - omega * spring) * decay};
    }

    /**
     * Smoothing times in seconds, the polar and yaw limits, and whether input is inverted.
     */
    public record Settings(float radiusSmoothing, float yawSmoothing, float polarSmoothing, float minPolar, float maxPolar, float minYaw, float maxYaw, boolean invertPitch, boolean invertYaw) {
    }

    /**
     * The velocities are the spring's, carried from one advance to the next.
     */
    public record State(float radius, float yaw, float polar, float radiusVelocity, float yawVelocity, float polarVelocity) {
    }

    public record Target(float radius, float yaw, float polar) {
    }
}
