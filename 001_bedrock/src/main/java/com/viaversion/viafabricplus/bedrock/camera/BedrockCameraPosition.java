/*
 * Keeps the Bedrock camera state and turns it into a camera pose once per rendered frame. Position
 * snapshots are queued in sequence order by accept, then applied in frame, where each one starts a
 * blend on the pose timeline toward a free, boom (follow), fixed-perspective or local target. Each
 * frame, beginFrame must run before perspective and frame. While preparingTarget is set,
 * perspective reads the newest requested mode; frame clears it, measures real elapsed time, drains
 * the queue and advances the tracking and follow runtimes. A death camera replaces the local pose
 * while it is active. All state is static and shared, and clear resets every field.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.CameraAudioListener;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPoseTimeline;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTargetTracker;
import net.draberia.viabedrock.api.model.CameraTrackingRuntime;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;

public final class BedrockCameraPosition {
    private static final CameraFollowRuntime FOLLOW = new CameraFollowRuntime();
    private static final CameraTrackingRuntime TRACKING = new CameraTrackingRuntime();
    private static final CameraPoseTimeline TIMELINE = new CameraPoseTimeline();
    private static final BedrockDeathCamera DEATH = new BedrockDeathCamera();
    private static LocalPlayer deathSubject;
    /**
     * Snapshots accepted but not yet applied; frame drains them oldest first.
     */
    private static final Deque<CameraPositionState> PENDING = new ArrayDeque<>();
    private static CameraPositionState state = CameraPositionState.EMPTY;
    private static CameraPose rendered;
    /**
     * Highest sequence queued so far; starting at -1 lets sequence 0 through.
     */
    private static long acceptedSequence = -1L;
    /**
     * Sequence of the last applied snapshot, used to decide whether the next transition is
     * continuous.
     */
    private static long appliedSequence = -1L;
    /**
     * System.nanoTime of the previous frame; zero means there was none, so the first delta is
     * zero.
     */
    private static long previousFrame;
    /**
     * True between beginFrame and frame, when perspective must answer from the requested rather
     * than the rendered mode.
     */
    private static boolean preparingTarget;
    private static float partialTick;

    private BedrockCameraPosition() {
    }

    public static void accept(final CameraPositionState snapshot) {
        // Stale and duplicate sequences are dropped: with acceptedSequence 5, snapshots 5 and 3
        // are ignored and 6 is queued.
        if (snapshot.sequence() <= acceptedSequence) return;
        acceptedSequence = snapshot.sequence();
        PENDING.addLast(snapshot);
    }

    public static void accept(final CameraTrackingState snapshot) {
        TRACKING.accept(snapshot);
    }

    public static void accept(final CameraSplineState snapshot) {
        TRACKING.accept(snapshot);
    }

    public static void accept(final CameraFollowState snapshot) {
        FOLLOW.accept(snapshot);
    }

    /**
     * Routes rotation input to the follow camera while the boom camera is requested.
     */
    public static void turn(final float pitchDelta, final float yawDelta) {
        // Reads the newest queued request rather than the applied state, so input counts for a
        // boom request that no frame has applied yet.
        final CameraPositionState requested = PENDING.isEmpty() ? state : PENDING.getLast();
        if (requested.mode() == CameraPositionState.Mode.BOOM && Float.isFinite(pitchDelta) && Float.isFinite(yawDelta)) {
            FOLLOW.input(requested.sequence(), pitchDelta, yawDelta);
        }
    }

    public static void clear() {
        DEATH.clear();
        deathSubject = null;
        FOLLOW.clear();
        TRACKING.clear();
        PENDING.clear();
        state = CameraPositionState.EMPTY;
        rendered = null;
        acceptedSequence = -1L;
        appliedSequence = -1L;
        previousFrame = 0L;
        preparingTarget = false;
        partialTick = 0.0f;
    }

    public static void beginFrame(final float tick) {
        partialTick = tick;
        preparingTarget = true;
    }

    /**
     * Tracks the local player's death state while connected to a Bedrock server
     * and the player is the camera entity.
     */
    public static void tickDeath() {
        final var client = Minecraft.getInstance();
        final var player = client.player;
        // Any failed condition drops the death state, so it never outlives the connection or a
        // camera switch.
        if (!BedrockInputPermissions.isBedrockConnection() || player == null || client.getCameraEntity() != player) {
            DEATH.clear();
            deathSubject = null;
            return;
        }
        // A different player object resets the death camera, so its tick count does not carry over
        // to the new player.
        if (deathSubject != player) {
            DEATH.clear();
            deathSubject = player;
        }
        // The player counts as dead at health zero or below; deathTime only seeds the tick count
        // on the first dead tick.
        DEATH.tick(player.getHealth() <= 0.0f, player.deathTime);
    }

    public static boolean defaultDeathActive() {
        final CameraPositionState requested = PENDING.isEmpty() ? state : PENDING.getLast();
        return DEATH.active() && requested.mode() == CameraPositionState.Mode.LOCAL;
    }

    public static float deathFieldOfView(final float partialTick, final float normalFov, final float effectScale) {
        return DEATH.projection(normalFov, effectScale, partialTick);
    }

    public static CameraAudioListener playerListener() {
        final var player = Minecraft.getInstance().player;
        // Returns null in local mode, when audio is not bound to the player, or when there is no
        // player.
        if (state.mode() == CameraPositionState.Mode.LOCAL || !state.playerAudio() || player == null) {
            return null;
        }
        final var eye = player.getEyePosition(partialTick);
        return CameraAudioListener.player(
                new CameraPose.Vector((float) eye.x, (float) eye.y, (float) eye.z),
                player.getXRot(),
                player.getYRot()
        );
    }

    public static CameraType perspective(final CameraType local) {
        // Outside target preparation, an active default death camera forces the third-person back
        // view.
        if (!preparingTarget && defaultDeathActive()) {
            return CameraType.THIRD_PERSON_BACK;
        }

        final CameraPositionState.Mode mode;
        if (preparingTarget) {
            final CameraPositionState requested = PENDING.isEmpty() ? state : PENDING.getLast();
            // During preparation, free and boom requests report LOCAL, so the caller's own camera
            // type is returned.
            mode = requested.mode() == CameraPositionState.Mode.FREE || requested.mode() == CameraPositionState.Mode.BOOM
                    ? CameraPositionState.Mode.LOCAL
                    : requested.mode();
        } else {
            // After frame, the rendered pose's mode ordinal is mapped back to a Mode; for example,
            // a pose tagged FIRST_PERSON yields FIRST_PERSON.
            mode = state.mode() == CameraPositionState.Mode.LOCAL || rendered == null
                    ? CameraPositionState.Mode.LOCAL
                    : CameraPositionState.Mode.values()[rendered.renderingMode()];
        }
        return switch (mode) {
            case LOCAL -> local;
            case FIRST_PERSON -> CameraType.FIRST_PERSON;
            case THIRD_PERSON, FREE, BOOM -> CameraType.THIRD_PERSON_BACK;
            case THIRD_PERSON_FRONT -> CameraType.THIRD_PERSON_FRONT;
        };
    }

    public static CameraPose frame(final CameraPose normal) {
        preparingTarget = false;
        final long now = System.nanoTime();
        // Delta is in seconds and never negative; for example, 16,666,667 ns since the previous
        // frame gives about 0.0167.
        final float delta = previousFrame == 0L ? 0.0f : Math.max(0.0f, (now - previousFrame) / 1_000_000_000.0f);
        previousFrame = now;

        final var player = Minecraft.getInstance().player;
        final CameraPose local;
        // While the death camera is active, its orbit pose takes the place of the normal local
        // pose.
        if (DEATH.active() && player != null) {
            final var eye = player.getEyePosition(partialTick);
            local = DEATH.pose(
                    new CameraPose.Vector((float) eye.x, (float) eye.y, (float) eye.z),
                    player.getYRot(partialTick),
                    normal.fov(),
                    delta,
                    new BedrockCameraWorld(Minecraft.getInstance().level)
            );
        } else {
            local = normal;
        }
        boolean changed = false;
        while (!PENDING.isEmpty()) {
            final CameraPositionState snapshot = PENDING.removeFirst();
            state = snapshot;
            if (snapshot.mode() == CameraPositionState.Mode.LOCAL) {
                rendered = local;
            } else {
                // A blend is continuous only for a live snapshot that directly follows the last
                // applied one. With 7 applied, a live 8 blends over its duration, while 9, or a
                // non-live 8, begins with zero duration.
                final boolean continuous = snapshot.live() && snapshot.sequence() == appliedSequence + 1L;
                // The blend starts from the last rendered pose, or from the local pose when
                // nothing has been rendered yet.
                TIMELINE.begin(rendered != null ? rendered : local, continuous ? snapshot.duration() : 0.0f, snapshot.ease());
            }
            appliedSequence = snapshot.sequence();
            changed = true;
        }
        // Both runtimes advance every frame, even in local mode, so their time keeps running
        // between requests.
        TRACKING.advance(delta, BedrockCameraPosition::targetActor);
        FOLLOW.advance(
                delta,
                localFollowActor(),
                BedrockCameraPosition::followActor,
                new BedrockCameraWorld(Minecraft.getInstance().level)
        );

        if (state.mode() == CameraPositionState.Mode.LOCAL) {
            rendered = local;
            // Returns null when the normal pose stands unchanged, and the death pose when one
            // replaced it.
            return local != normal ? local : null;
        }

        final CameraPose tracked = TRACKING.active(
                state.sequence(), normal.fov(), CameraPositionState.Mode.FREE.ordinal());
        final CameraPose follow = FOLLOW.active(
                state.sequence(), normal.fov(), CameraPositionState.Mode.BOOM.ordinal());
        // FREE uses the tracked pose or the snapshot's fixed position and angles, and BOOM uses
        // the follow pose or holds the last rendered one. Other modes keep the normal pose tagged
        // with their ordinal, so perspective can pick the camera type.
        final CameraPose target = switch (state.mode()) {
            case FREE -> tracked != null
                    ? tracked
                    : CameraPose.fromDegrees(
                    state.position(),
                    state.pitch(),
                    state.yaw(),
                    normal.fov(),
                    CameraPositionState.Mode.FREE.ordinal()
            );
            case BOOM -> follow != null
                    ? follow
                    : (rendered != null ? rendered : normal);
            default -> new CameraPose(
                    normal.position(), normal.orientation(), normal.fov(), state.mode().ordinal());
        };
        // On a frame that applied a snapshot, the timeline advances by zero, so the new transition
        // starts at its origin.
        rendered = TIMELINE.advance(changed ? 0.0f : delta, target, null);
        return rendered;
    }

    private static CameraTrackingRuntime.Actor targetActor(final long uniqueId) {
        // Reuses the follow lookup and keeps only its center and yaw; returns null when the actor
        // is unknown or has no sample.
        final CameraFollowRuntime.Actor actor = followActor(uniqueId);
        return actor == null || actor.sample() == null ? null
                : new CameraTrackingRuntime.Actor(
                actor.lifetime(),
                new CameraTargetTracker.Sample(actor.sample().center(), actor.sample().yaw())
        );
    }

    private static CameraFollowRuntime.Actor localFollowActor() {
        final var player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        // The actor state supplies the lifetime; without it, the player cannot be followed.
        final var snapshot = BedrockActorState.state(player.getUUID());
        if (snapshot == null) {
            return null;
        }
        final var interpolatedPosition = player.getPosition(partialTick);
        final var origin = new CameraPose.Vector(
                (float) interpolatedPosition.x,
                (float) interpolatedPosition.y,
                (float) interpolatedPosition.z
        );
        // Origin and center are the same point, the player's interpolated feet position.
        return new CameraFollowRuntime.Actor(
                snapshot.lifetime(),
                new CameraFollowRuntime.Sample(origin, origin, player.getYRot(partialTick))
        );
    }

    private static CameraFollowRuntime.Actor followActor(final long uniqueId) {
        final ClientLevel level = Minecraft.getInstance().level;
        final UUID uuid = BedrockActorState.uuidByUniqueId(uniqueId);
        if (level == null || uuid == null) {
            return null;
        }
        final var snapshot = BedrockActorState.state(uuid);
        if (snapshot == null) {
            return null;
        }
        final Entity entity = level.getEntity(uuid);
        final NativeActorBoundsMessage bounds = BedrockActorState.bounds(uuid);
        // A missing or removed entity, missing bounds, or bounds from another lifetime yield an
        // actor with its lifetime but no sample.
        if (entity == null || entity.isRemoved() || bounds == null
                || !bounds.lifetime().equals(snapshot.lifetime()) || bounds.height() == null) {
            return new CameraFollowRuntime.Actor(snapshot.lifetime(), null);
        }
        // Rejects non-finite or negative height and scale, and scaled heights of 1e9 or more.
        if (!Float.isFinite(bounds.height()) || bounds.height() < 0.0f
                || !Float.isFinite(snapshot.scale()) || snapshot.scale() < 0.0f
                || !Float.isFinite(bounds.height() * snapshot.scale())
                || bounds.height() * snapshot.scale() >= 1.0e9f) {
            return new CameraFollowRuntime.Actor(snapshot.lifetime(), null);
        }
        // The center is placed half the scaled height above the feet, so a height of 1.8 at scale
        // 1 puts it about 0.9 above them.
        final float height = NativeActorBoundsMessage.scaledDimension(bounds.height(), snapshot.scale());
        final var interpolatedPosition = entity.getPosition(partialTick);
        return new CameraFollowRuntime.Actor(
                snapshot.lifetime(),
                new CameraFollowRuntime.Sample(
                        new CameraPose.Vector(
                                (float) interpolatedPosition.x,
                                (float) interpolatedPosition.y,
                                (float) interpolatedPosition.z
                        ),
                        new CameraPose.Vector(
                                (float) interpolatedPosition.x,
                                (float) interpolatedPosition.y + height * 0.5f,
                                (float) interpolatedPosition.z
                        ),
                        entity.getYRot(partialTick)
                )
        );
    }

}
