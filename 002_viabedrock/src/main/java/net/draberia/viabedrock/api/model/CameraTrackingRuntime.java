/*
 * Keeps at most one tracking or spline state, whichever arrived with a sequence above the current
 * one, and turns it into a camera position and a focus point. accept replaces everything, advance
 * updates position and focus from elapsed time and the target actor, and active builds a pose from
 * them with CameraPose.lookingAt. Callers advance before asking for the pose; the tracker restarts
 * whenever the target's lifetime id changes.
 */
package net.draberia.viabedrock.api.model;

import java.util.Objects;
import java.util.UUID;
import java.util.function.LongFunction;

/**
 * Runs the newest tracking or spline camera: where the camera is and what it looks at.
 */
public final class CameraTrackingRuntime {

    private final CameraTargetTracker tracker = new CameraTargetTracker();
    private CameraTrackingState tracking;
    private CameraSplineState spline;
    private UUID lifetime;
    private float elapsed;
    private CameraPose.Vector position;
    private CameraPose.Vector focus;

    public void accept(final CameraTrackingState snapshot) {
        // Only a strictly higher sequence replaces the current state, so a repeated or older
        // snapshot is ignored; with nothing held the sequence is -1, and both state types require
        // 0 or more.
        if (snapshot.sequence() > this.sequence()) {
            // Clearing first means a tracking state replaces a spline and vice versa, and resets
            // elapsed time, tracker, position and focus.
            this.clear();
            this.tracking = snapshot;
        }
    }

    public void accept(final CameraSplineState snapshot) {
        if (snapshot.sequence() > this.sequence()) {
            this.clear();
            this.spline = snapshot;
        }
    }

    public void clear() {
        this.tracking = null;
        this.spline = null;
        this.tracker.clear();
        this.lifetime = null;
        this.elapsed = 0.0F;
        this.position = null;
        this.focus = null;
    }

    /**
     * Moves on by delta seconds. The target is looked up by unique id; while it is missing the
     * camera keeps its last focus (a spline then looks along its path).
     */
    public void advance(final float delta, final LongFunction<Actor> actors) {
        if (this.tracking == null && this.spline == null) return;
        this.elapsed += Math.max(0.0F, delta);
        final Long target;
        if (this.tracking != null) {
            this.position = this.tracking.position();
            target = this.tracking.targetUniqueId();
        } else {
            // A spline with duration 0 jumps straight to its last point.
            final float progress = this.spline.duration() <= 0.0F ? 1.0F : this.spline.ease().factor(this.elapsed / this.spline.duration());
            final CameraPose.Vector next = this.spline.at(progress);
            // On the first spline step position is null, so focus stays unset and active returns
            // null until a second step or a found target sets it.
            if (this.position != null && next.subtract(this.position).length() > 1.0E-4F) {
                // Points ahead along the direction of travel: moving from (0,0,0) to (1,0,0) puts
                // the focus at (2,0,0). Moves of 1e-4 blocks or less keep the earlier focus.
                this.focus = next.add(next.subtract(this.position));
            }
            this.position = next;
            target = this.spline.targetUniqueId();
        }
        final Actor actor = target == null ? null : actors.apply(target);
        if (actor == null || actor.sample() == null) return;
        // A new lifetime id, including the first actor seen, restarts the tracker so the point
        // snaps to it instead of sweeping from the previous actor.
        if (!actor.lifetime().equals(this.lifetime)) {
            this.tracker.clear();
            this.lifetime = actor.lifetime();
        }
        final CameraPose.Vector point = this.tracker.track(actor.sample(), delta);
        this.focus = this.tracking != null ? point.add(this.tracking.targetOffset()) : point;
    }

    /**
     * The pose for the snapshot sequence, or null when this runtime has none for it yet.
     */
    public CameraPose active(final long sequence, final float fov, final int renderingMode) {
        // The caller's sequence must match, so a pose left over from a replaced state is never
        // returned for a newer snapshot.
        if (this.sequence() != sequence || this.position == null || this.focus == null) return null;
        return CameraPose.lookingAt(this.position, this.focus, fov, renderingMode);
    }

    private long sequence() {
        return this.tracking != null ? this.tracking.sequence() : this.spline != null ? this.spline.sequence() : -1L;
    }

    public record Actor(UUID lifetime, CameraTargetTracker.Sample sample) {
        public Actor {
            Objects.requireNonNull(lifetime);
        }
    }
}
