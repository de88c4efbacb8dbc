/*
 * Interpolates between a start pose stored by begin and a target passed on each advance call,
 * driven by elapsed seconds over a duration shaped by an easing. begin must come first; until
 * then, or once the duration has passed, advance returns the target unchanged and forgets the
 * start, so a later advance keeps returning the target until begin is called again.
 */
package net.draberia.viabedrock.api.model;

/**
 * Eases the rendered camera from the pose it had when a transition began to the current target
 * pose. Yaw takes the shorter way round.
 */
public final class CameraPoseTimeline {

    private CameraPose from;
    private float duration;
    private float elapsed;
    private CameraEase ease = CameraEase.LINEAR;

    public void begin(final CameraPose from, final float duration, final CameraEase ease) {
        this.from = from;
        // A negative duration becomes 0, so the next advance cuts straight to the target.
        this.duration = Math.max(0.0F, duration);
        this.elapsed = 0.0F;
        this.ease = ease == null ? CameraEase.LINEAR : ease;
    }

    /**
     * Advances by delta seconds and returns the pose between the start and target. A world, when
     * given, keeps an eased position out of solid blocks by using the target's position there.
     */
    public CameraPose advance(final float delta, final CameraPose target, final CameraFollowRuntime.World world) {
        this.elapsed += Math.max(0.0F, delta);
        if (this.from == null || this.elapsed >= this.duration) {
            this.from = null;
            return target;
        }
        // Reaching here means elapsed < duration with elapsed never negative, so duration is above
        // 0 and the division is defined.
        final float factor = this.ease.factor(this.elapsed / this.duration);
        CameraPose.Vector position = this.from.position().lerp(target.position(), factor);
        // Only the position falls back to the target; angles and field of view still ease.
        if (world != null && world.insideSolidBlock(position)) position = target.position();
        final CameraPose.Vector start = this.from.orientation().angles(), end = target.orientation().angles();
        // IEEEremainder folds the difference into -pi..pi: start 3.0 and end -3.0 give about
        // 0.283, so yaw rises past pi instead of swinging back almost a full turn.
        final float yaw = start.y() + (float) Math.IEEEremainder(end.y() - start.y(), Math.PI * 2.0) * factor;
        return new CameraPose(
            position,
            new CameraPose.Orientation(new CameraPose.Vector(start.x() + (end.x() - start.x()) * factor, yaw, start.z() + (end.z() - start.z()) * factor)),
            this.from.fov() + (target.fov() - this.from.fov()) * factor,
            target.renderingMode()
        );
    }
}
