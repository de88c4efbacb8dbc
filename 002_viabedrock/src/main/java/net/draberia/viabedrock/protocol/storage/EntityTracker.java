/*
 * Keeps every actor the server announced in two maps, one keyed by runtime id and one by unique
 * id, which addEntity and removeEntity keep in step, with setClientPlayer sending the player
 * through the same path. publishNativeActor builds a snapshot from the entity's metadata and
 * stores it on the entity. It sends the snapshot only after setNativeActorsJoined(true), which
 * first flushes the stored snapshot of every tracked entity, so snapshots built before joining
 * reach the client then. Every message goes out as its own custom payload packet, and lookups by
 * Java id or Java UUID scan all tracked entities.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.packet.EntityPackets;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/**
 * The actors the server announced, by runtime id and by unique id, with the client player among
 * them.
 */
public final class EntityTracker extends StoredObject {

    /**
     * Both maps hold the same entity objects: an entity found under its runtime id here is found
     * under its own unique id in byUniqueId, and the reverse.
     */
    private final Map<Long, Entity> byRuntimeId = new HashMap<>();
    private final Map<Long, Entity> byUniqueId = new HashMap<>();
    private final Map<String, List<CompoundTag>> propertyDefinitions = new HashMap<>();
    private ClientPlayerEntity clientPlayer;
    private boolean nativeActorsJoined;
    /**
     * Counts down from Integer.MAX_VALUE: the first call to nextProxyJavaId gives 2147483647, the
     * next 2147483646.
     */
    private int nextProxyJavaId = Integer.MAX_VALUE;

    public EntityTracker(final UserConnection user) {
        super(user);
    }

    public ClientPlayerEntity getClientPlayer() {
        return this.clientPlayer;
    }

    public void setClientPlayer(final ClientPlayerEntity clientPlayer) {
        // The old player is dropped first so its ids do not stay mapped when the new player has
        // different ones.
        if (this.clientPlayer != null) this.removeEntity(this.clientPlayer);
        this.clientPlayer = clientPlayer;
        this.addEntity(clientPlayer);
    }

    /**
     * An entity with a runtime or unique id already in use replaces the one holding it.
     */
    public void addEntity(final Entity entity) {
        // put returns the entity it displaced. Example: A (runtime 5, unique 9) is tracked and B
        // (runtime 5, unique 12) is added. The runtime put returns A, so A's unique entry 9 is
        // removed too, leaving only B. If B also collides with a third entity on its unique id,
        // that entity's runtime entry goes as well.
        final Entity runtime = this.byRuntimeId.put(entity.runtimeId(), entity);
        final Entity unique = this.byUniqueId.put(entity.uniqueId(), entity);
        if (runtime != null && runtime != entity) this.byUniqueId.remove(runtime.uniqueId(), runtime);
        if (unique != null && unique != entity) this.byRuntimeId.remove(unique.runtimeId(), unique);
    }

    public void removeEntity(final Entity entity) {
        // The two-argument remove deletes a mapping only while it still points at this entity, so
        // an id already reused by a newer entity keeps that newer entity.
        this.byRuntimeId.remove(entity.runtimeId(), entity);
        this.byUniqueId.remove(entity.uniqueId(), entity);
    }

    public Entity getEntityByRid(final long runtimeId) {
        return this.byRuntimeId.get(runtimeId);
    }

    public Entity getEntityByUid(final long uniqueId) {
        return this.byUniqueId.get(uniqueId);
    }

    /**
     * True once native actors are published to the client.
     */
    public boolean nativeActorsJoined() {
        return this.nativeActorsJoined;
    }

    /**
     * Joining publishes the snapshots of the actors already known, the client player's among them.
     */
    public void setNativeActorsJoined(final boolean nativeActorsJoined) {
        this.nativeActorsJoined = nativeActorsJoined;
        // The loop runs over a copy, so a change to the maps while sending cannot disturb it.
        // Setting false sends nothing to the client.
        if (nativeActorsJoined) List.copyOf(this.byRuntimeId.values()).forEach(this::sendNativeActor);
    }

    /**
     * The entity properties of each actor type, in the order their indices count.
     */
    public Map<String, List<CompoundTag>> propertyDefinitions() {
        return this.propertyDefinitions;
    }

    /**
     * A Java id for a picking proxy, counted down from the top, away from the runtime ids.
     */
    public int nextProxyJavaId() {
        // Post-decrement: the caller gets the current value and the counter moves one lower.
        return this.nextProxyJavaId--;
    }

    /**
     * The actor whose Java entity, or one of its picking proxies, has the Java id.
     */
    public Entity getEntityByJavaId(final int javaId) {
        // A linear scan over every tracked entity and each entity's proxies; the first match wins.
        for (final Entity entity : this.byRuntimeId.values()) {
            if (entity.javaId() == javaId || entity.hitboxProxies().stream().anyMatch(proxy -> proxy.javaId() == javaId)) return entity;
        }
        return null;
    }

    public Entity getEntityByJavaUuid(final UUID javaUuid) {
        for (final Entity entity : this.byRuntimeId.values()) {
            if (entity.javaUuid().equals(javaUuid)) return entity;
        }
        return null;
    }

    /**
     * The native actor of an entity from its data: the lifetime of its current snapshot stays, a
     * new actor gets a new one; without a name in its data it keeps the name it had.
     */
    public static NativeActorMessage.Snapshot nativeActorSnapshot(final Entity entity) {
        // Reusing the previous lifetime lets the client treat a republished snapshot as the same
        // actor; only an entity without a snapshot gets a fresh random lifetime.
        final NativeActorMessage.Snapshot previous = entity.nativeActorSnapshot();
        final Map<ActorDataIds, Integer> integers = new EnumMap<>(ActorDataIds.class);
        // Collects every INT-typed metadata entry, whatever its id, into the snapshot's integer
        // map.
        entity.metadata().forEach((id, data) -> {
            if (data.dataType() == EntityDataTypesBedrock.INT) integers.put(id, data.value());
        });
        final EntityData name = entity.metadata().get(ActorDataIds.NAME);
        // Left null when absent, unlike the other numbers, which fall back to defaults: scale 1,
        // variant 0, mark variant 0, target 0, colors 0.
        final Number spellColor = number(entity, ActorDataIds.EFFECT_COLOR, null);
        // Colors keep only the low 8 bits, so a stored -1 becomes 255. A name that is present but
        // not a String counts as missing.
        return new NativeActorMessage.Snapshot(entity.javaUuid(), previous != null ? previous.lifetime() : UUID.randomUUID(), entity instanceof ClientPlayerEntity,
                entity.runtimeId(), entity.identifier(), name != null && name.value() instanceof final String text ? text : previous != null ? previous.name() : "",
                number(entity, ActorDataIds.SCALE, 1F).floatValue(), entity.entityFlags(), number(entity, ActorDataIds.VARIANT, 0).intValue(),
                number(entity, ActorDataIds.MARK_VARIANT, 0).intValue(), spellColor != null ? spellColor.intValue() : null, entity.properties(),
                entity.uniqueId(), number(entity, ActorDataIds.TARGET_EID, 0L).longValue(), integers,
                new NativeActorMessage.Colors(number(entity, ActorDataIds.COLOR, 0).intValue() & 0xFF, number(entity, ActorDataIds.COLOR_2, 0).intValue() & 0xFF));
    }

    /**
     * Builds the entity's snapshot from its data and, once native actors are joined, sends it,
     * its picking and its bounds to the client on the newest channel it registered.
     */
    public void publishNativeActor(final Entity entity) {
        // The snapshot is rebuilt and stored even before joining, so the later flush in
        // setNativeActorsJoined sends the latest data.
        entity.setNativeActorSnapshot(nativeActorSnapshot(entity));
        if (this.nativeActorsJoined) this.sendNativeActor(entity);
    }

    /**
     * Tells the client the actor's lifetime has ended.
     */
    public void removeNativeActor(final Entity entity) {
        // The entity leaves the maps first, even when no message can be sent.
        this.removeEntity(entity);
        final NativeActorMessage.Snapshot snapshot = entity.nativeActorSnapshot();
        final String channel = NativeActorMessage.preferredChannel(this.user().get(ChannelStorage.class)::hasChannel);
        // Nothing is sent for an entity that never got a snapshot, when no native actor channel is
        // registered, or before joining.
        if (snapshot == null || channel == null || !this.nativeActorsJoined) return;
        this.send(channel, NativeActorMessage.type(channel), new NativeActorMessage.Remove(snapshot.uuid(), snapshot.lifetime(), snapshot.localPlayer()));
        // A picking removal follows only for an entity with hitboxes and only when the picking
        // channel is registered.
        if (!entity.hitboxes().isEmpty() && this.user().get(ChannelStorage.class).hasChannel(NativeActorPickingMessage.CHANNEL)) {
            this.send(NativeActorPickingMessage.CHANNEL, NativeActorPickingMessage.TYPE, new NativeActorPickingMessage.Remove(snapshot.uuid(), snapshot.lifetime()));
        }
    }

    private void sendNativeActor(final Entity entity) {
        final NativeActorMessage.Snapshot snapshot = entity.nativeActorSnapshot();
        final ChannelStorage channels = this.user().get(ChannelStorage.class);
        final String channel = NativeActorMessage.preferredChannel(channels::hasChannel);
        // An entity that was added but never published has no snapshot, so the join flush skips
        // it.
        if (snapshot == null || channel == null) return;
        this.send(channel, NativeActorMessage.type(channel), snapshot);
        // Sending order is the snapshot, then picking, then bounds; each step after the snapshot
        // depends on its own channel being registered.
        if (channels.hasChannel(NativeActorPickingMessage.CHANNEL)) EntityPackets.sendPicking(this.user(), entity);
        if (!channels.hasChannel(NativeActorBoundsMessage.CHANNEL)) return;
        // A missing width or height goes out as null rather than a default.
        final Number width = number(entity, ActorDataIds.BOUNDING_BOX_WIDTH, null);
        final Number height = number(entity, ActorDataIds.BOUNDING_BOX_HEIGHT, null);
        this.send(NativeActorBoundsMessage.CHANNEL, NativeActorBoundsMessage.TYPE, new NativeActorBoundsMessage(snapshot.uuid(), snapshot.lifetime(), snapshot.localPlayer(),
                width != null ? width.floatValue() : null, height != null ? height.floatValue() : null));
    }

    private <T> void send(final String channel, final Type<T> type, final T value) {
        // Each message is a CUSTOM_PAYLOAD packet holding the channel name as a string followed by
        // the value written with the given type.
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, this.user());
        packet.write(Types.STRING, channel);
        packet.write(type, value);
        packet.send(BedrockProtocol.class);
    }

    /**
     * Gives the fallback when the id is absent or its value is not a Number, so a caller's null
     * fallback means "not present".
     */
    private static Number number(final Entity entity, final ActorDataIds id, final Number fallback) {
        final EntityData data = entity.metadata().get(id);
        return data != null && data.value() instanceof final Number value ? value : fallback;
    }

}
