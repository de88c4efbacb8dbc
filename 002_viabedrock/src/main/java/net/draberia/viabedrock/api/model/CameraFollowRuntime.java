/*
 * Keeps the newest follow snapshot and collects mouse input made under it; each advance builds or
 * reuses an orbit and an avoidance pass to place the camera, and active hands out the last placed
 * pose. A newer snapshot, clear, or a change of the followed actor's lifetime drops the whole
 * camera, which is rebuilt on the next advance.
 */
package net.draberia.viabedrock.api.model;

import java.util.Objects;
import java.util.UUID;
import java.util.function.LongFunction;

/**
 * Runs the boom camera of the newest CameraFollowState: an orbit behind the followed actor that
 * the player turns with the mouse, pulled in front of blocks in the way.
 */
public final class CameraFollowRuntime {

    private static final float RADIANS = (float) (Math.PI / 180.0);
    /**
     * The orbit starts 20 degrees above the horizon and may turn between 10 and 170 degrees from
     * straight up.
     */
    private static final float START_POLAR = 70.0F * RADIANS;
    private static final float MIN_POLAR = 10.0F * RADIANS;
    private static final float MAX_POLAR = 170.0F * RADIANS;

    /**
     * The newest accepted snapshot; the fields after it belong to it and are reset whenever it
     * changes.
     */
    private CameraFollowState state;
    private UUID lifetime;
    private CameraOrbit orbit;
    private CameraAvoidance avoidance;
    private float pitchInput;
    private float yawInput;
    private CameraPose.Vector position;
    private CameraPose.Vector focus;

    public void accept(final CameraFollowState snapshot) {
        // Only a strictly higher sequence replaces the state, so repeated and late older snapshots
        // are ignored and leave the camera as it is.
        if (this.state == null || snapshot.sequence() > this.state.sequence()) {
            this.state = snapshot;
            this.reset();
        }
    }

    /**
     * Mouse turning in degrees, counted only for the snapshot it was made under.
     */
    public void input(final long sequence, final float pitchDelta, final float yawDelta) {
        // Input under another sequence, or with no snapshot at all, is dropped rather than kept
        // for later.
        if (this.state != null && this.state.sequence() == sequence) {
            this.pitchInput += pitchDelta;
            this.yawInput += yawDelta;
        }
    }

    public void clear() {
        this.state = null;
        this.reset();
    }

    /**
     * Follows the actor for delta seconds. Without the actor or its sample the last pose stays;
     * an actor with a new lifetime (a respawn) starts the orbit again behind it.
     */
    public void advance(final float delta, final Actor local, final LongFunction<Actor> actors, final World world) {
        if (this.state == null) return;
        // A null target follows the local player; otherwise the actor is looked up by its unique
        // id.
        final Actor actor = this.state.targetUniqueId() == null ? local : actors.apply(this.state.targetUniqueId());
        if (actor == null || actor.sample() == null) return;
        // After a reset lifetime is null, so the first advance also comes here; because reset
        // zeroes pending input, turning done before that advance or before a respawn is lost.
        if (!actor.lifetime().equals(this.lifetime)) {
            this.reset();
            this.lifetime = actor.lifetime();
        }
        final CameraPose.Vector center = actor.sample().center().add(this.state.offset());
        final float radius = this.state.radius();
        if (this.orbit == null) {
            // Actor yaw 0 gives an orbit yaw of -π/2, which places the camera at -z from the
            // centre, opposite the forward (0, 0, 1) that CameraAudioListener.player gives for yaw
            // 0.
            final float yaw = (actor.sample().yaw() - 90.0F) * RADIANS;
            final CameraOrbit.Target target = new CameraOrbit.Target(radius, yaw, START_POLAR);
            // Only the radius eases (0.1 s); yaw and polar use 0 and snap, so mouse turning
            // applies at once, and the full -π..π yaw range makes yaw wrap instead of clamp.
            this.orbit = new CameraOrbit(new CameraOrbit.Settings(0.1F, 0.0F, 0.0F, MIN_POLAR, MAX_POLAR, (float) -Math.PI, (float) Math.PI, false, false),
                new CameraOrbit.State(radius, yaw, START_POLAR, 0.0F, 0.0F, 0.0F), target);
            // Avoidance starts at the full radius, so the first frame does not ease out from the
            // eye.
            this.avoidance = new CameraAvoidance(CameraAvoidance.Settings.boom(), new CameraAvoidance.State(radius, 0.0F));
        }
        // Input is converted to radians and then zeroed, so each delta is applied exactly once.
        this.orbit.input(this.pitchInput * RADIANS, this.yawInput * RADIANS);
        this.pitchInput = 0.0F;
        this.yawInput = 0.0F;
        final CameraPose.Vector requested = this.orbit.advance(delta, center, center, radius);
        // The centre serves as both pivot and eye; with no fallback, a centre inside a solid block
        // puts the camera at the centre itself.
        this.position = this.avoidance.advance(delta, center, requested, radius, 0.025F, world.insideSolidBlock(center), null, world);
        this.focus = center;
    }

    /**
     * The pose for the snapshot sequence, looking at the actor, or null when this runtime has none
     * for it.
     */
    public CameraPose active(final long sequence, final float fov, final int renderingMode) {
        // position stays null until advance has run for this snapshot, so a fresh snapshot yields
        // no pose until then.
        if (this.state == null || this.state.sequence() != sequence || this.position == null) return null;
        return CameraPose.lookingAt(this.position, this.focus, fov, renderingMode);
    }

    private void reset() {
        this.lifetime = null;
        this.orbit = null;
        this.avoidance = null;
        this.pitchInput = 0.0F;
        this.yawInput = 0.0F;
        this.position = null;
        this.focus = null;
    }

    /**
     * An actor by its lifetime id and, when it can be followed, where it is.
     */
    public record Actor(UUID lifetime, Sample sample) {
        public Actor {
            // Required because advance calls equals on the lifetime.
            Objects.requireNonNull(lifetime);
        }
    }

    /**
     * The actor's position, its centre and its yaw in degrees.
     */
    public record Sample(CameraPose.Vector origin, CameraPose.Vector center, float yaw) {
    }

    /**
     * The world the camera moves in.
     */
    public interface World {
        boolean insideSolidBlock(CameraPose.Vector origin);

        /**
         * The first obstruction on the way from start to end, or null.
         */
        CameraPose.Vector cast(CameraPose.Vector start, CameraPose.Vector end);
    }
}
