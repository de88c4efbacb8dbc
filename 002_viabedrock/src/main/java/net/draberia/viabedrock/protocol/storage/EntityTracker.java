package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;

/**
 * The actors the server announced, by runtime id and by unique id, with the client player among
 * them.
 */
public final class EntityTracker extends StoredObject {

    private final Map<Long, Entity> byRuntimeId = new HashMap<>();
    private final Map<Long, Entity> byUniqueId = new HashMap<>();
    private ClientPlayerEntity clientPlayer;
    private boolean nativeActorsJoined;

    public EntityTracker(final UserConnection user) {
        super(user);
    }

    public ClientPlayerEntity getClientPlayer() {
        return this.clientPlayer;
    }

    public void setClientPlayer(final ClientPlayerEntity clientPlayer) {
        if (this.clientPlayer != null) this.removeEntity(this.clientPlayer);
        this.clientPlayer = clientPlayer;
        this.addEntity(clientPlayer);
    }

    /**
     * An entity with a runtime or unique id already in use replaces the one holding it.
     */
    public void addEntity(final Entity entity) {
        final Entity runtime = this.byRuntimeId.put(entity.runtimeId(), entity);
        final Entity unique = this.byUniqueId.put(entity.uniqueId(), entity);
        if (runtime != null && runtime != entity) this.byUniqueId.remove(runtime.uniqueId(), runtime);
        if (unique != null && unique != entity) this.byRuntimeId.remove(unique.runtimeId(), unique);
    }

    public void removeEntity(final Entity entity) {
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

    public void setNativeActorsJoined(final boolean nativeActorsJoined) {
        this.nativeActorsJoined = nativeActorsJoined;
    }

}
