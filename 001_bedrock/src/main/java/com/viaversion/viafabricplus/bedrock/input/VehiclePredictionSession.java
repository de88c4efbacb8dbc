/*
 * Holds the vehicle-prediction context for one client connection and turns the locally driven boat
 * or horse into one prediction sample per frame. begin binds the session to a listener and clears
 * its state, accept stores context updates, sample checks the mount against the stored vehicle
 * identity and an actor snapshot before building a VehiclePrediction, and end drops the binding.
 * Every call is keyed by the listener, so calls made for any other listener change nothing and
 * return false or null.
 */
package com.viaversion.viafabricplus.bedrock.input;

import java.util.Objects;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.jetbrains.annotations.Nullable;

final class VehiclePredictionSession {

    /**
     * The connection whose context is held; null after end or before the first begin.
     */
    private ClientPacketListener owner;
    private VehiclePredictionContext context;
    /**
     * Last frame that produced a sample; -1 means none yet, so frame 0 can be the first sample.
     */
    private long lastFrame = -1L;

    /**
     * Calling again with the same listener is a no-op and keeps the context and frame counter.
     */
    void begin(final ClientPacketListener listener) {
        if (this.owner != listener) {
            this.owner = listener;
            this.context = null;
            this.lastFrame = -1L;
        }
    }

    /**
     * Only the bound listener can end the session; a late call from an older listener leaves a
     * newer binding intact.
     */
    void end(final ClientPacketListener listener) {
        if (this.owner == listener) {
            this.owner = null;
            this.context = null;
            this.lastFrame = -1L;
        }
    }

    /**
     * Returns true only when the stored vehicle identity changes, including going from none to one
     * or from one to none.
     */
    boolean accept(final ClientPacketListener listener, final VehiclePredictionContext value) {
        // A context with an epoch no higher than the stored one is rejected unless it equals it:
        // with epoch 5 stored, a different epoch-5 context returns false unchanged, while an equal
        // one is accepted again and epoch 6 replaces it.
        if (this.owner != listener || this.context != null && value.epoch() <= this.context.epoch() && !value.equals(this.context)) {
            return false;
        }
        final boolean changed = !Objects.equals(this.context == null ? null : this.context.vehicle(), value.vehicle());
        this.context = value;
        return changed;
    }

    @Nullable
    VehiclePredictionContext context(final ClientPacketListener listener) {
        return this.owner == listener ? this.context : null;
    }

    @Nullable
    VehiclePrediction sample(final ClientPacketListener listener,
                             final LocalPlayer player,
                             final NativeActorMessage.Snapshot actor,
                             final long frame) {
        // Frames must strictly increase: with lastFrame 7, frame 7 returns null and frame 8 may
        // sample.
        if (this.owner == null || this.owner != listener || this.context == null || this.context.vehicle() == null
                || frame < 0L || frame <= this.lastFrame || !player.isAlive() || player.isSpectator()) {
            return null;
        }
        final Entity mount = player.getVehicle();
        // Only a boat or horse that is the player's root vehicle, driven by the player, simulated
        // locally and alive in a loaded chunk of the same level qualifies.
        if (!(mount instanceof AbstractBoat)
                && !(mount instanceof AbstractHorse)
                || mount != player.getRootVehicle()
                || mount.getControllingPassenger() != player || !mount.isLocalInstanceAuthoritative()
                || !mount.isAlive() || mount.level() != player.level()
                || player.level().getEntity(mount.getId()) != mount
                || !player.level().hasChunkAt(player.blockPosition()) || !player.level().hasChunkAt(mount.blockPosition())) {
            return null;
        }
        final VehiclePredictionContext.Identity vehicle = this.context.vehicle();
        // The mount must match the context's Java id and UUID, and the actor snapshot its UUID,
        // lifetime, runtime id and unique id; a horse additionally needs both TAMED and SADDLED
        // flags.
        if (mount.getId() != vehicle.javaId() || !mount.getUUID().equals(vehicle.javaUuid()) || actor == null
                || !actor.uuid().equals(vehicle.javaUuid()) || !actor.lifetime().equals(vehicle.lifetime())
                || actor.runtimeId() != vehicle.runtimeId() || actor.uniqueId() == null
                || actor.uniqueId().longValue() != vehicle.uniqueId()
                || mount instanceof AbstractHorse
                && (!actor.flags().contains(ActorFlags.TAMED) || !actor.flags().contains(ActorFlags.SADDLED))) {
            return null;
        }
        final Vec3 motion = mount.getDeltaMovement();
        final Position3f position = finitePosition(mount.getX(), mount.getY(), mount.getZ());
        final Position3f velocity = finitePosition(motion.x, motion.y, motion.z);
        // The loaded-chunk check is repeated at the float-rounded position actually sent.
        if (position == null || velocity == null
                || !player.level().hasChunkAt(BlockPos.containing(position.x(), position.y(), position.z()))) {
            return null;
        }
        // Advanced only on success, so a rejected frame can still be followed by the same frame
        // number later.
        this.lastFrame = frame;
        return new VehiclePrediction(frame, this.context, position, velocity);
    }

    /**
     * Narrows to float before testing, so a finite double past float range, such as 1e39, becomes
     * infinite and is rejected like NaN.
     */
    @Nullable
    private static Position3f finitePosition(final double x, final double y, final double z) {
        final float fx = (float) x;
        final float fy = (float) y;
        final float fz = (float) z;
        return Float.isFinite(fx) && Float.isFinite(fy) && Float.isFinite(fz) ? new Position3f(fx, fy, fz) : null;
    }

}
