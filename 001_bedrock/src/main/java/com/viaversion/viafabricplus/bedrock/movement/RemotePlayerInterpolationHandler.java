/*
 * Drives a remote player on a Bedrock connection from RemotePlayerInterpolation instead of the
 * host handler it wraps, and defers to that host whenever no native run is bound. receive checks
 * that a movement fits this exact entity, connection, level and live lifetime, then binds that
 * context and seeds the eye point. It applies at once any mode that places or rotates directly.
 * interpolate then takes one native step per tick and writes it to the player. Positions are kept
 * as eye points, the feet position plus originOffset. Any failed check or host-side request calls
 * releaseNative, which unbinds the context.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.RemotePlayerRotationAccess;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerPitch;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.PositionAndRotation;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.InterpolationTracker;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class RemotePlayerInterpolationHandler implements InterpolationHandler, BedrockPlayerPitch {
    private final RemotePlayer player;
    private final InterpolationHandler host;
    /**
     * Owned by this handler; cleared whenever the bound context is dropped or replaced.
     */
    private final RemotePlayerInterpolation nativeInterpolation = new RemotePlayerInterpolation();
    private ClientPacketListener connection;
    private ClientLevel level;
    /**
     * Lifetime of the bound movement stream; null means no native run is bound, and the overridden
     * methods then delegate to host.
     */
    private UUID lifetime;
    private float originOffset;
    /**
     * eye is the current eye point and previousEye the one from the last body tick; their
     * difference is what bodyDisplacement reports.
     */
    private Position3f eye;
    private Position3f previousEye;
    /**
     * Feet positions last written or seen. If the player's position no longer matches, something
     * else moved it, and the eye is recaptured.
     */
    private Vec3 appliedPosition;
    private Vec3 appliedPreviousPosition;
    /**
     * Pitch stored after each applied rotation or body tick. It is read only while hasPitchHistory
     * is set and the context is still valid.
     */
    private float previousPitch;
    private boolean hasPitchHistory;

    public RemotePlayerInterpolationHandler(final RemotePlayer player, final InterpolationHandler host) {
        this.player = player;
        this.host = host;
    }

    /**
     * Returns false and unbinds when the movement does not apply to this player as it now stands.
     * Otherwise it binds the context, passes the movement to the native state and returns true.
     */
    public boolean receive(final RemotePlayerMovement movement) {
        if (movement == null || movement.riding() || this.player.isPassenger()
            || this.player.isLocalInstanceAuthoritative() || !BedrockInputPermissions.isBedrockConnection()
            || !movement.uuid().equals(this.player.getUUID())
            || movement.entityId() != this.player.getId()
            || !movement.lifetime().equals(BedrockActorState.liveLifetime(this.player.getUUID()))) {
            this.releaseNative();
            return false;
        }

        final Minecraft client = Minecraft.getInstance();
        // Modes 0 and -1 start per-tick runs, so they are refused for a player the level is not
        // ticking.
        if (client.level == null || client.getConnection() == null
            || !client.getConnection().getConnection().isConnected()
            || this.player.level() != client.level
            || client.level.getEntity(this.player.getId()) != this.player
            || ((movement.mode() == 0
            || movement.mode() == -1)
            && !client.level.isTickingEntity(this.player))
            || client.player == null || this.player.hasIndirectPassenger(client.player)
            || this.player.isRemoved()) {
            this.releaseNative();
            return false;
        }

        // A movement continues the bound run only if the old context is still valid and the
        // lifetime is unchanged. Otherwise the old run's queue and pitch history are dropped.
        final boolean continuing = this.validContext() && movement.lifetime().equals(this.lifetime);
        if (!continuing) {
            this.nativeInterpolation.clear();
            this.hasPitchHistory = false;
        }
        // Stops any interpolation the host had started, so only the native state moves the player
        // from here.
        this.host.cancel();

        this.connection = client.getConnection();
        this.level = client.level;
        this.lifetime = movement.lifetime();
        this.originOffset = movement.originOffset();
        // The eye is recaptured when the context is new or the player was moved since the last
        // applied position.
        if (!continuing || !this.player.position().equals(this.appliedPosition)) {
            this.captureEye();
        }
        final Vec3 currentPreviousPosition = this.player.oldPosition();
        if (!continuing || !currentPreviousPosition.equals(this.appliedPreviousPosition)) {
            // If the old position equals the last applied one, the current eye is reused instead
            // of being recomputed.
            this.previousEye = currentPreviousPosition.equals(this.appliedPosition)
                ? this.eye : this.eyePosition(currentPreviousPosition);
            this.appliedPreviousPosition = currentPreviousPosition;
        }
        // For every mode but -1, the delta movement becomes the gap from the previous eye to the
        // received point. Previous eye (0, 10, 0) and target (1, 10, 0) give (1, 0, 0); modes 1
        // and 2 zero it again below.
        if (movement.mode() != -1) {
            this.player.setDeltaMovement(new Vec3(
                movement.position().x() - this.previousEye.x(),
                movement.position().y() - this.previousEye.y(),
                movement.position().z() - this.previousEye.z()
            ));
        }
        this.nativeInterpolation.receive(movement);
        // Cancel any pending vanilla head interpolation
        this.player.lerpHeadTo(this.player.getYHeadRot(), 0);
        if (movement.mode() == 1
            || movement.mode() == 2
            || movement.mode() == 3) {
            // Mode 3 keeps the current yaw and takes only the pitch; modes 1 and 2 take both.
            this.applyRotation(
                movement.rotation().x(),
                movement.mode() == 3
                    ? this.player.getYRot() : movement.rotation().y()
            );
        }
        if (movement.mode() == 1
            || movement.mode() == 2) {
            // These modes place the player directly at the received position
            final Position3f source = movement.position();
            this.eye = movement.mode() == 2
                ? new Position3f(
                    source.x() + 0.0f,
                    source.y() - this.originOffset + this.originOffset,
                    source.z() + 0.0f
                )
                : source;
            // Feet are set one originOffset below the eye, the inverse of eyePosition.
            this.player.setPos(
                this.eye.x(),
                this.eye.y() - (double) this.originOffset,
                this.eye.z()
            );
            this.appliedPosition = this.player.position();
            this.player.setDeltaMovement(Vec3.ZERO);
            // Mode 1 sets the remote pitch to 0 after applyRotation. Mode 2 makes the old position
            // match the new one, so bodyDisplacement reports zero until the next move.
            if (movement.mode() == 1) {
                ((RemotePlayerRotationAccess) this.player).bedrockRemotePitch(0.0f);
            } else {
                this.player.setOldPosAndRot(
                    this.appliedPosition,
                    this.player.yRotO,
                    this.player.xRotO
                );
                this.previousEye = this.eye;
                this.appliedPreviousPosition = this.player.oldPosition();
            }
        }
        this.player.onInterpolationStart(this);
        return true;
    }

    /**
     * Writes pitch and yaw wrapped into [-180, 180) and shifts the previous-tick angles by
     * whatever wrapping removed. A raw yaw of 190 sets yaw -170 and moves yRotO by -360 before it
     * is wrapped.
     */
    private void applyRotation(final float rawPitch, final float rawYaw) {
        // Read before the new pitch is written, since it may come from the stored history.
        final float previousPitch = this.previousPitch();
        final float pitch = RemotePlayerInterpolation.wrap(rawPitch);
        final float yaw = RemotePlayerInterpolation.wrap(rawYaw);
        ((RemotePlayerRotationAccess) this.player).bedrockRemotePitch(pitch);
        this.player.setYRot(yaw);
        this.player.xRotO = RemotePlayerInterpolation.wrap(pitch - rawPitch + previousPitch);
        this.player.yRotO = RemotePlayerInterpolation.wrap(yaw - rawYaw + this.player.yRotO);
        this.capturePitchHistory();
    }

    /**
     * True only while the connection, level, entity registration, Bedrock state and live lifetime
     * all still match what receive bound. Callers treat false as a stale run.
     */
    private boolean validContext() {
        final Minecraft client = Minecraft.getInstance();
        return this.lifetime != null && BedrockInputPermissions.isBedrockConnection()
            && client.getConnection() == this.connection
            && client.level == this.level
            && this.connection.getConnection().isConnected()
            && this.player.level() == this.level && !this.player.isRemoved()
            && !this.player.isPassenger() && !this.player.isLocalInstanceAuthoritative()
            && this.level.getEntity(this.player.getId()) == this.player
            && this.lifetime.equals(BedrockActorState.liveLifetime(this.player.getUUID()));
    }

    private void captureEye() {
        this.eye = this.eyePosition(this.player.position());
        this.appliedPosition = this.player.position();
    }

    /**
     * Feet y 64.0 with originOffset 1.62 gives eye y 65.62; coordinates are narrowed to float.
     */
    private Position3f eyePosition(final Vec3 feet) {
        return new Position3f(
            (float) feet.x,
            (float) feet.y + this.originOffset,
            (float) feet.z
        );
    }

    /**
     * Eye movement since the last finishBodyTick or receive, or null during a replay or without a
     * valid context.
     */
    public Position3f bodyDisplacement() {
        if (PhysicalReplayContext.replaying() || !this.validContext()) {
            return null;
        }
        if (!this.player.position().equals(this.appliedPosition)) {
            this.captureEye();
        }
        return new Position3f(
            this.eye.x() - this.previousEye.x(),
            this.eye.y() - this.previousEye.y(),
            this.eye.z() - this.previousEye.z()
        );
    }

    @Override
    public float previousPitch() {
        // Falls back to the entity's own xRotO when no pitch is stored for the bound run.
        return this.hasPitchHistory && this.validContext() ? this.previousPitch : this.player.xRotO;
    }

    private void capturePitchHistory() {
        this.previousPitch = this.player.xRotO;
        this.hasPitchHistory = true;
    }

    /**
     * Ends a body tick by making the current eye and old position the baseline for the next
     * bodyDisplacement and storing the pitch. Skipped during a replay or without a valid context.
     */
    public void finishBodyTick() {
        if (PhysicalReplayContext.replaying() || !this.validContext()) {
            return;
        }
        if (!this.player.position().equals(this.appliedPosition)) {
            this.captureEye();
        }
        this.capturePitchHistory();
        this.previousEye = this.eye;
        this.appliedPreviousPosition = this.player.oldPosition();
    }

    @Override
    public void interpolate() {
        if (PhysicalReplayContext.replaying()) {
            return;
        }
        if (this.lifetime == null) {
            this.host.interpolate();
            return;
        }
        if (!this.validContext()) {
            this.cancel();
            return;
        }
        if (!this.player.position().equals(this.appliedPosition)) {
            this.captureEye();
        }
        // Once every channel and the queue are finished, the player is left where it is.
        if (!this.nativeInterpolation.active()) {
            return;
        }
        final RemotePlayerInterpolation.Step next = this.nativeInterpolation.tick(
            this.eye,
            this.player.getXRot(),
            this.player.getYRot(),
            this.player.xRotO,
            this.player.yRotO,
            this.player.getYHeadRot()
        );
        if (next.clearMotion()) {
            this.player.setDeltaMovement(Vec3.ZERO);
        }
        // The position is set only when it changed, but appliedPosition is refreshed either way so
        // later checks see no outside move.
        if (!next.position().equals(this.eye)) {
            this.eye = next.position();
            this.player.setPos(
                this.eye.x(),
                this.eye.y() - (double) this.originOffset,
                this.eye.z()
            );
        }
        this.appliedPosition = this.player.position();
        ((RemotePlayerRotationAccess) this.player).bedrockRemotePitch(next.pitch());
        this.player.setYRot(next.yaw());
        // The returned previous angles replace xRotO and yRotO, so a wrapped new angle does not
        // read as a full turn.
        this.player.xRotO = next.previousPitch();
        this.player.yRotO = next.previousYaw();
        this.player.setYHeadRot(next.headYaw());
        this.capturePitchHistory();
    }

    @Override
    public PositionAndRotation target() {
        // Reports the native target as a feet position with yaw and pitch. It falls back to the
        // host when nothing is bound or no target is set, as after modes 1 and 2.
        if (this.lifetime == null || this.nativeInterpolation.target() == null) {
            return this.host.target();
        }
        final Position3f eye = this.nativeInterpolation.target();
        final Position3f rotation = this.nativeInterpolation.rotation();
        return PositionAndRotation.of(
            new Vec3(eye.x(), eye.y() - (double) this.originOffset, eye.z()),
            rotation.y(),
            rotation.x()
        );
    }

    @Override
    public boolean interpolateTo(
        final PositionPath path,
        final float yaw,
        final float pitch,
        final boolean hasRotation
    ) {
        // A host-side interpolation request unbinds the native run first, handing the player back
        // to the host.
        this.releaseNative();
        return this.host.interpolateTo(path, yaw, pitch, hasRotation);
    }

    @Override
    public InterpolationTracker interpolationTracker() {
        return this.host.interpolationTracker();
    }

    @Override
    public void applyPredictedMovement(final Vec3 predictedMovement) {
        // Predicted movement is ignored while a native run is bound.
        if (this.lifetime == null) {
            this.host.applyPredictedMovement(predictedMovement);
        }
    }

    @Override
    public boolean hasActiveInterpolation() {
        return this.lifetime == null ? this.host.hasActiveInterpolation() : this.nativeInterpolation.active();
    }

    @Override
    public void cancel() {
        this.releaseNative();
        this.host.cancel();
    }

    /**
     * Drops everything receive bound. A null lifetime is what makes the overridden methods fall
     * back to host.
     */
    private void releaseNative() {
        this.nativeInterpolation.clear();
        this.lifetime = null;
        this.hasPitchHistory = false;
        this.connection = null;
        this.level = null;
        this.eye = null;
        this.previousEye = null;
        this.appliedPosition = null;
        this.appliedPreviousPosition = null;
    }
}
