/*
 * Holds fixed settings and a mutable distance-and-velocity state that each advance call reads and
 * replaces, so every call continues from where the previous one left the camera.
 */
package net.draberia.viabedrock.api.model;

/**
 * Keeps a camera from passing through blocks between the pivot (eye) and where it wants to be:
 * it moves in at once when blocked and eases back out when the way clears.
 */
public final class CameraAvoidance {

    private final Settings settings;
    private State state;

    public CameraAvoidance(final Settings settings, final State state) {
        this.settings = settings;
        this.state = state;
    }

    /**
     * Returns the camera position on the line from eye to requested, at most radius away and
     * padding short of the first block in the way. A blocked eye gives fallback, or the eye itself
     * when there is none.
     */
    public CameraPose.Vector advance(final float delta, final CameraPose.Vector eye, final CameraPose.Vector requested, final float radius, final float padding,
                                     final boolean eyeBlocked, final CameraPose.Vector fallback, final CameraFollowRuntime.World world) {
        if (eyeBlocked) {
            // A blocked eye zeroes the state, so once the eye is clear the camera eases back out
            // from the eye.
            this.state = new State(0.0F, 0.0F);
            return fallback != null ? fallback : eye;
        }
        final CameraPose.Vector direction = requested.subtract(eye);
        final float wanted = Math.min(direction.length(), radius);
        // The negated test also catches NaN and a zero-length direction, which would otherwise
        // divide by zero below.
        if (!(wanted > 1.0E-4F)) return eye;
        final CameraPose.Vector hit = world.cast(eye, requested);
        // The lower bound is min(minDistance, wanted), so the clamp bounds never cross; with a hit
        // 2.5 blocks out and padding 0.025, allowed is 2.475.
        final float allowed = hit == null ? wanted : Math.clamp(hit.subtract(eye).length() - padding, Math.min(this.settings.minDistance(), wanted), wanted);
        final float distance;
        // Moving in takes effect at once and drops the velocity; for example, state 4.0 and
        // allowed 2.475 put the camera at 2.475 in this frame.
        if (allowed < this.state.distance()) {
            distance = allowed;
            this.state = new State(allowed, 0.0F);
        } else {
            final float[] eased = CameraOrbit.smooth(this.state.distance(), allowed, this.state.velocity(), this.settings.pushOutSmoothing(), delta);
            // The spring may overshoot, so its result is capped at allowed.
            distance = Math.min(eased[0], allowed);
            this.state = new State(distance, eased[1]);
        }
        // Scales the direction to unit length and then to the chosen distance, along the line from
        // eye to requested.
        return eye.add(direction.scale(distance / direction.length()));
    }

    /**
     * pushOutSmoothing is the time in seconds to move back out; minDistance is the closest the
     * camera comes to the eye.
     */
    public record Settings(float pushOutSmoothing, float minDistance) {
        /**
         * A boom camera: eases out over 0.2 seconds and keeps 0.1 blocks from the eye.
         */
        public static Settings boom() {
            return new Settings(0.2F, 0.1F);
        }
    }

    public record State(float distance, float velocity) {
    }
}
