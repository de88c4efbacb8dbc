package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorDataIds;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * A Bedrock actor and the Java entity that stands for it.
 */
public class Entity {

    private final long uniqueId;
    private final long runtimeId;
    private final int javaId;
    private final UUID javaUuid;
    private final EntityTypes26_3 javaType;
    private final Set<ActorFlags> entityFlags = EnumSet.noneOf(ActorFlags.class);
    private final List<Long> passengers = new ArrayList<>();
    private final Map<ActorDataIds, EntityData> metadata = new EnumMap<>(ActorDataIds.class);
    private final Map<String, Object> properties = new HashMap<>();
    private String identifier;
    private Position3f position;
    private Position3f rotation = Position3f.ZERO;
    private long mountEntityRuntimeId = -1L;
    private NativeActorMessage.Snapshot nativeActorSnapshot;

    public Entity(final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType) {
        this.uniqueId = uniqueId;
        this.runtimeId = runtimeId;
        this.javaId = javaId;
        this.javaUuid = javaUuid;
        this.javaType = javaType;
    }

    public long uniqueId() {
        return this.uniqueId;
    }

    public long runtimeId() {
        return this.runtimeId;
    }

    public int javaId() {
        return this.javaId;
    }

    public UUID javaUuid() {
        return this.javaUuid;
    }

    public EntityTypes26_3 javaType() {
        return this.javaType;
    }

    /**
     * The Bedrock actor identifier; null stands for the Java type's own.
     */
    public String identifier() {
        return this.identifier != null ? this.identifier : this.javaType.identifier();
    }

    public void setIdentifier(final String identifier) {
        this.identifier = identifier;
    }

    /**
     * The actor data the server sent, by id.
     */
    public Map<ActorDataIds, EntityData> metadata() {
        return this.metadata;
    }

    /**
     * The actor's entity properties by name.
     */
    public Map<String, Object> properties() {
        return this.properties;
    }

    /**
     * Bedrock position; null until the actor has one.
     */
    public Position3f position() {
        return this.position;
    }

    public void setPosition(final Position3f position) {
        this.position = position;
    }

    /**
     * Pitch, yaw and head yaw in degrees.
     */
    public Position3f rotation() {
        return this.rotation;
    }

    public void setRotation(final Position3f rotation) {
        this.rotation = rotation;
    }

    /**
     * Height of the Bedrock position above the Java one.
     */
    public float eyeOffset() {
        return 0F;
    }

    public Position3f javaPosition() {
        return this.position == null ? null : this.position.subtract(0F, this.eyeOffset(), 0F);
    }

    public Set<ActorFlags> entityFlags() {
        return this.entityFlags;
    }

    /**
     * Unique ids of the riders, driver first.
     */
    public List<Long> passengers() {
        return this.passengers;
    }

    /**
     * Runtime id of the ridden actor, -1 when not riding.
     */
    public long mountEntityRuntimeId() {
        return this.mountEntityRuntimeId;
    }

    public void setMountEntityRuntimeId(final long mountEntityRuntimeId) {
        this.mountEntityRuntimeId = mountEntityRuntimeId;
    }

    /**
     * The native actor published for this entity, or null.
     */
    public NativeActorMessage.Snapshot nativeActorSnapshot() {
        return this.nativeActorSnapshot;
    }

    public void setNativeActorSnapshot(final NativeActorMessage.Snapshot nativeActorSnapshot) {
        this.nativeActorSnapshot = nativeActorSnapshot;
    }

}
