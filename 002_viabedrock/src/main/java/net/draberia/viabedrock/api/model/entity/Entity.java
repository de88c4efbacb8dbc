package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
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
    private Position3f position;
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
     * Bedrock position; null until the actor has one.
     */
    public Position3f position() {
        return this.position;
    }

    public void setPosition(final Position3f position) {
        this.position = position;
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
