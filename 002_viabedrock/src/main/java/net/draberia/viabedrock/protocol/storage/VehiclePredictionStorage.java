/*
 * Tracks which vehicle the client player is eligibly riding and publishes an epoch-numbered
 * context describing it on the vehicle_prediction_context channel. refresh recomputes the vehicle
 * through eligibleVehicle, advances the epoch when the vehicle changes or is invalidated, and
 * sends the context whenever it differs from the last one published. Client predictions tagged
 * with a context are held by record and handed out once by take, which pairs them with the
 * player's frame of the same id. A prediction from an older epoch no longer equals the current
 * context and is rejected.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.model.entity.LivingEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;

public final class VehiclePredictionStorage extends StoredObject {

    private Entity vehicle;
    private VehiclePredictionContext context = new VehiclePredictionContext(0L, null);
    /**
     * Null forces the next refresh to send the current context.
     */
    private VehiclePredictionContext published;
    private VehiclePrediction pending;
    /**
     * Not reset when the context changes, so frame ids must keep rising across vehicles; starting
     * at -1 lets frame 0 through.
     */
    private long lastFrame = -1L;
    /**
     * Once set, no vehicle is tracked and the context stays at epoch Long.MAX_VALUE with no
     * identity.
     */
    private boolean exhausted;

    public VehiclePredictionStorage(final UserConnection user) {
        super(user);
    }

    public boolean enabled() {
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        final EntityTracker tracker = this.user().get(EntityTracker.class);
        return this.user().getProtocolInfo().getClientState() == State.PLAY && this.user().getProtocolInfo().getServerState() == State.PLAY && tracker != null && tracker.nativeActorsJoined() && channels != null && channels.hasChannel("viabedrock:vehicle_prediction_context") && NativeActorMessage.hasIdentityChannel(channels::hasChannel) && channels.hasChannel("viabedrock:input_permissions");
    }

    public VehiclePredictionContext context() {
        return this.context;
    }

    public void refresh() {
        this.refresh(false);
    }

    public void invalidate(final Entity entity) {
        // Starts a new epoch even for the same vehicle, so frames predicted against the old state
        // stop matching.
        if (entity == this.vehicle || entity instanceof ClientPlayerEntity) this.refresh(true);
    }

    public void sendSnapshot() {
        this.published = null;
        this.refresh();
    }

    private void refresh(final boolean invalidate) {
        final Entity current = this.eligibleVehicle();
        if (current != this.vehicle || invalidate) {
            // A pending frame belongs to the old context and is dropped.
            this.pending = null;
            // Epoch Long.MAX_VALUE - 1 plus one change gives Long.MAX_VALUE; the next change sees
            // MAX_VALUE, sets exhausted and keeps the epoch there instead of overflowing.
            if (this.context.epoch() == Long.MAX_VALUE) this.exhausted = true;
            this.vehicle = this.exhausted ? null : current;
            final long epoch = this.exhausted ? Long.MAX_VALUE : this.context.epoch() + 1L;
            final NativeActorMessage.Snapshot snapshot = this.vehicle != null ? this.vehicle.nativeActorSnapshot() : null;
            // Identity is attached only when the vehicle has a native actor snapshot; otherwise
            // the context carries the epoch alone.
            this.context = new VehiclePredictionContext(epoch, snapshot == null ? null : new VehiclePredictionContext.Identity(this.vehicle.javaId(), this.vehicle.javaUuid(), snapshot.lifetime(), this.vehicle.runtimeId(), this.vehicle.uniqueId()));
        }
        if (this.enabled() && !this.context.equals(this.published)) {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
            packet.write(Types.STRING, "viabedrock:vehicle_prediction_context");
            packet.write(VehiclePredictionContext.TYPE, this.context);
            packet.send(BedrockProtocol.class);
            this.published = this.context;
        }
        // Clearing published while disabled makes the current context be sent again once the
        // feature is enabled.
        if (!this.enabled()) {
            this.published = null;
        }
    }

    private Entity eligibleVehicle() {
        final EntityTracker tracker = this.user().get(EntityTracker.class);
        final ClientPlayerEntity player = tracker != null ? tracker.getClientPlayer() : null;
        // Rules out riding while the feature is off or exhausted, before spawn, when dead, during
        // a dimension change, when the player cannot report predictions, in spectator mode, or
        // inside an unloaded chunk section.
        if (!this.enabled() || this.exhausted || player == null || player.position() == null || !player.isInitiallySpawned() || player.isDead() || player.dimensionChangeInfo() != null || !player.canReportVehiclePrediction() || player.javaGameMode() == GameMode.SPECTATOR || this.user().get(ChunkTracker.class).isInUnloadedChunkSection(player.position())) return null;
        final Entity candidate = tracker.getEntityByRid(player.mountEntityRuntimeId());
        // The mount must map back to itself by unique id, not itself be mounted, have the client
        // player as first passenger, and be a boat or horse type.
        if (candidate == null || candidate.position() == null || tracker.getEntityByUid(candidate.uniqueId()) != candidate || candidate.mountEntityRuntimeId() != -1L || candidate.passengers().isEmpty() || candidate.passengers().getFirst() != player.uniqueId() || !candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_BOAT) && !candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE)) return null;
        // A dead living vehicle is refused, and horse types also need both the TAMED and SADDLED
        // flags.
        if (candidate instanceof final LivingEntity living && living.isDead()
                || candidate.javaType().isOrHasParent(EntityTypes26_3.ABSTRACT_HORSE) && (!candidate.entityFlags().contains(ActorFlags.TAMED) || !candidate.entityFlags().contains(ActorFlags.SADDLED))) return null;
        return this.user().get(ChunkTracker.class).isInUnloadedChunkSection(candidate.position()) ? null : candidate;
    }

    public void record(final VehiclePrediction prediction) {
        this.refresh();
        // The newest valid frame replaces any earlier pending one; frames are dropped when nothing
        // is ridden, the context differs, or the id is not newer.
        if (this.vehicle == null || !prediction.context().equals(this.context) || prediction.frameId() <= this.lastFrame) return;
        this.lastFrame = prediction.frameId();
        this.pending = prediction;
    }

    public void discardPending() {
        this.pending = null;
    }

    public VehiclePrediction take(final Entity vehicle, final PlayerPrediction playerFrame) {
        this.refresh();
        // The pending frame is consumed on every call, whether or not it is returned.
        final VehiclePrediction frame = this.pending;
        this.pending = null;
        // The frame must share the player frame's id and belong to this vehicle and context;
        // matches then checks it against the vehicle's Java position.
        if (frame == null || playerFrame == null || frame.frameId() != playerFrame.frameId() || vehicle != this.vehicle || !frame.context().equals(this.context) || !frame.matches(vehicle.javaPosition())) return null;
        final ChunkTracker chunks = this.user().get(ChunkTracker.class);
        // Both the vehicle and the predicted position raised by the vehicle's eye offset must lie
        // in loaded chunk sections.
        return chunks.isInUnloadedChunkSection(vehicle.position()) || chunks.isInUnloadedChunkSection(frame.position().add(0F, vehicle.eyeOffset(), 0F)) ? null : frame;
    }
}
