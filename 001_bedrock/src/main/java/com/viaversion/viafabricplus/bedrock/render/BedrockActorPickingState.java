/*
 * Tracks, for each owning actor, its latest picking snapshot, plus a reverse map from each proxy
 * to its owner, and answers which actor a pick resolves to. Messages arrive with the generation
 * read when they were queued, and accept drops them if clear has run since. Otherwise a snapshot
 * replaces the owner's previous one and its proxy links, while a removal drops them only for the
 * matching lifetime. Lookups take a function giving each owner's current lifetime, so a snapshot
 * left from an earlier life of the owner is ignored without being removed.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.NativeActorPickingMessage;

/**
 * The picking proxies of native actors: each owner's latest snapshot and which proxy belongs to
 * which owner. A snapshot counts only while its lifetime is the owner's current one; clear starts
 * a new generation so queued messages of the old one are dropped.
 */
final class BedrockActorPickingState {
    private final Map<UUID, NativeActorPickingMessage.Snapshot> owners = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> proxies = new ConcurrentHashMap<>();
    /**
     * Read by callers before queuing a message and passed back to accept; volatile, so other
     * threads see the increment made by clear.
     */
    private volatile long generation;

    long generation() {
        return this.generation;
    }

    void accept(final long generation, final NativeActorPickingMessage message, final Function<UUID, UUID> lifetimes, final UUID recipient) {
        if (generation != this.generation) return;
        final NativeActorPickingMessage.Snapshot current = this.owners.get(message.owner());
        if (message instanceof final NativeActorPickingMessage.Snapshot snapshot) {
            // The local player is never another actor's picking proxy.
            if (snapshot.parts().stream().anyMatch(part -> part.proxy().equals(recipient))) return;
            // The old snapshot's links are removed before the new ones are added, so a proxy the
            // owner no longer lists stops resolving to it.
            if (current != null) this.unlink(current);
            this.owners.put(snapshot.owner(), snapshot);
            for (final NativeActorPickingMessage.Part part : snapshot.parts()) this.proxies.put(part.proxy(), snapshot.owner());
        } else if (current != null && current.lifetime().equals(message.lifetime())) {
            // A removal of an older lifetime leaves the newer snapshot in place.
            this.owners.remove(message.owner());
            this.unlink(current);
        }
    }

    private void unlink(final NativeActorPickingMessage.Snapshot snapshot) {
        // Removal only happens while the proxy still maps to this owner, so a proxy since claimed
        // by another owner keeps that link.
        for (final NativeActorPickingMessage.Part part : snapshot.parts()) this.proxies.remove(part.proxy(), snapshot.owner());
    }

    /// The owner snapshot of a proxy, while the owner still lives the snapshot's lifetime.
    NativeActorPickingMessage.Snapshot proxyOwner(final UUID proxy, final Function<UUID, UUID> lifetimes) {
        final UUID owner = this.proxies.get(proxy);
        return owner == null ? null : this.live(owner, lifetimes);
    }

    NativeActorPickingMessage.Part part(final UUID proxy, final Function<UUID, UUID> lifetimes) {
        final NativeActorPickingMessage.Snapshot snapshot = this.proxyOwner(proxy, lifetimes);
        if (snapshot == null) return null;
        for (final NativeActorPickingMessage.Part part : snapshot.parts()) {
            if (part.proxy().equals(proxy)) return part;
        }
        return null;
    }

    /// A proxy is picked as its owner, an owner with proxy parts only through them, and nothing
    /// owned by the camera is picked.
    boolean eligible(final UUID identity, final Function<UUID, UUID> lifetimes, final UUID camera, final Predicate<UUID> ownerOk) {
        final NativeActorPickingMessage.Snapshot proxyOf = this.proxyOwner(identity, lifetimes);
        if (proxyOf != null) return !proxyOf.owner().equals(camera) && ownerOk.test(proxyOf.owner());
        final NativeActorPickingMessage.Snapshot own = this.live(identity, lifetimes);
        if (own != null && !own.parts().isEmpty()) return false;
        // An owner whose snapshot lists no parts, or whose snapshot is stale, is picked directly
        // unless it is the camera.
        return !identity.equals(camera) && ownerOk.test(identity);
    }

    private NativeActorPickingMessage.Snapshot live(final UUID owner, final Function<UUID, UUID> lifetimes) {
        final NativeActorPickingMessage.Snapshot snapshot = this.owners.get(owner);
        return snapshot != null && snapshot.lifetime().equals(lifetimes.apply(owner)) ? snapshot : null;
    }

    void clear() {
        this.generation++;
        this.owners.clear();
        this.proxies.clear();
    }
}
