/*
 * Keeps per-actor client state in static concurrent maps keyed by entity UUID; receivers bound for
 * each connection fill them, and renderers read them. register must run once at startup. It
 * declares the payload types and, on every connection init, records the listener as owner, empties
 * the maps and binds receivers that drop payloads unless that listener is still the client's
 * connection. A snapshot replaces the previous one for its UUID, while removals, animation
 * commands and some reads compare lifetimes, so data from an earlier lifetime of a reused UUID is
 * not mixed in. A tick counter advanced at the end of every client tick times the shield raise.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolangColor;
import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardImages;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ActorFlags;

/**
 * The client's store of native actor state, keyed by entity UUID: the latest snapshot, the bounds
 * and the animation commands of each actor, all tied to the actor's lifetime. Filled by the
 * actor_state, actor_bounds and actor_animation payloads of the current connection. Also joins
 * the actor picking and player skin payloads to their handlers.
 */
public final class BedrockActorState {
    /** Ticks a raised shield takes to settle, the length of its blocking bob. */
    private static final float SHIELD_RAISE_TICKS = 5.0F;
    /**
     * Latest snapshot per actor UUID; a snapshot message puts it and only a removal carrying the
     * same lifetime takes it out.
     */
    private static final Map<UUID, NativeActorMessage.Snapshot> STATES = new ConcurrentHashMap<>();
    /**
     * Reverse index from a snapshot's unique id to its UUID; entries are removed with the
     * two-argument remove, so a newer actor that took the same unique id keeps its mapping.
     */
    private static final Map<Long, UUID> UNIQUE_IDS = new ConcurrentHashMap<>();
    /**
     * Bounds are stored as received, with no lifetime check, and go when the actor's lifetime ends
     * or the store is cleared.
     */
    private static final Map<UUID, NativeActorBoundsMessage> BOUNDS = new ConcurrentHashMap<>();
    /**
     * Accumulated animation commands per UUID, tagged with the lifetime they were sent for.
     */
    private static final Map<UUID, Animations> ANIMATIONS = new ConcurrentHashMap<>();
    /**
     * The client tick at which each actor's shield went up; present only while the last isBlocking
     * call for that UUID saw it blocking.
     */
    private static final Map<UUID, Long> BLOCKING = new ConcurrentHashMap<>();
    /**
     * The listener this store belongs to; a DISCONNECT from any other listener is ignored.
     */
    private static ClientPacketListener owner;
    /**
     * Count of ended client ticks since register; it is never reset, so only differences between
     * its values matter.
     */
    private static long ticks;

    private BedrockActorState() {
    }

    public static void register() {
        // Payload types are registered once, up front; the attack payload is the only serverbound
        // one.
        PayloadTypeRegistry.clientboundPlay().register(NativeActorQueryPayload.TYPE, NativeActorQueryPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorMetadataPayload.TYPE, NativeActorMetadataPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorColorPayload.TYPE, NativeActorColorPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorBoundsPayload.TYPE, NativeActorBoundsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorAnimationPayload.TYPE, NativeActorAnimationPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeActorPickingPayload.TYPE, NativeActorPickingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeSkinFragmentPayload.TYPE, NativeSkinFragmentPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeActorAttackPayload.TYPE, NativeActorAttackPayload.CODEC);
        ClientTickEvents.END_CLIENT_TICK.register(client -> ticks++);
        // Every connection starts from an empty store; payloads from a connection that is no
        // longer the client's current one are dropped.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Recorded before clearing, so a late DISCONNECT of the previous connection sees a
            // different owner and leaves the new store alone.
            owner = listener;
            clear();
            // Receivers are bound anew for every connection and each captures its own listener, so
            // a payload that arrives after the client has moved to another connection fails the
            // getConnection check.
            ClientPlayNetworking.registerReceiver(NativeActorQueryPayload.TYPE, (payload, context) -> {
                if (client.getConnection() == listener) accept(payload.message());
            });
            ClientPlayNetworking.registerReceiver(NativeActorMetadataPayload.TYPE, (payload, context) -> {
                if (client.getConnection() == listener) accept(payload.message());
            });
            ClientPlayNetworking.registerReceiver(NativeActorColorPayload.TYPE, (payload, context) -> {
                if (client.getConnection() == listener) accept(payload.message());
            });
            ClientPlayNetworking.registerReceiver(NativeActorBoundsPayload.TYPE, (payload, context) -> {
                // Bounds bypass accept and overwrite whatever was stored for that UUID.
                if (client.getConnection() == listener) BOUNDS.put(payload.message().uuid(), payload.message());
            });
            ClientPlayNetworking.registerReceiver(NativeActorAnimationPayload.TYPE, (payload, context) -> {
                if (client.getConnection() == listener) accept(payload.message());
            });
            // Picking proxies and skins check their connection themselves.
            ClientPlayNetworking.registerReceiver(NativeActorPickingPayload.TYPE, (payload, context) ->
                BedrockActorPicking.accept(listener.getConnection(), payload.message()));
            ClientPlayNetworking.registerReceiver(NativeSkinFragmentPayload.TYPE, (payload, context) ->
                BedrockPlayerSkins.accept(listener.getConnection(), payload.fragment()));
        });
        // execute defers the cleanup to the client thread; a new connection may have initialised
        // by the time it runs, and the owner check detects that.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> client.execute(() -> {
            // Disconnecting a connection that has already been replaced must not wipe the new
            // connection's state.
            if (owner != listener) return;
            owner = null;
            clear();
            // Skins and what the server's packs enabled end with the connection.
            BedrockPlayerSkins.clear();
            BedrockRenderingMetadata.clear();
            BedrockScoreboardImages.clear();
            BedrockCustomBlocks.clear();
        }));
    }

    /**
     * A snapshot replaces the stored one and moves the unique id index to match. Any other message
     * ends a lifetime and drops everything kept for the UUID, but only when its lifetime equals
     * the stored snapshot's.
     */
    static void accept(final NativeActorMessage message) {
        final UUID uuid = message.uuid();
        if (message instanceof final NativeActorMessage.Snapshot snapshot) {
            final NativeActorMessage.Snapshot previous = STATES.put(uuid, snapshot);
            // The old unique id is freed only if it still maps to this UUID; for example, a
            // snapshot that changes unique id 7 to 9 removes 7 -> uuid and adds 9 -> uuid.
            if (previous != null && previous.uniqueId() != null) UNIQUE_IDS.remove(previous.uniqueId(), uuid);
            if (snapshot.uniqueId() != null) UNIQUE_IDS.put(snapshot.uniqueId(), uuid);
            return;
        }
        // A removal for an older lifetime of the same UUID leaves the newer actor alone.
        final NativeActorMessage.Snapshot current = STATES.get(uuid);
        // With no stored snapshot the actor is unknown or already removed, so a duplicate removal
        // does nothing.
        if (current == null || !current.lifetime().equals(message.lifetime())) return;
        STATES.remove(uuid);
        if (current.uniqueId() != null) UNIQUE_IDS.remove(current.uniqueId(), uuid);
        // Bounds, animations and shield timing belong to the lifetime too, so they go with the
        // snapshot.
        BOUNDS.remove(uuid);
        ANIMATIONS.remove(uuid);
        BLOCKING.remove(uuid);
    }

    /**
     * Every target gets the same command folded into its own controllers through with. A missing
     * entry or a lifetime mismatch starts from EMPTY, so only the new command remains.
     */
    static void accept(final NativeAnimationMessage message) {
        for (final NativeAnimationMessage.Target target : message.targets()) {
            // Commands of an earlier lifetime are dropped when the actor's lifetime changes.
            ANIMATIONS.compute(target.uuid(), (uuid, old) -> old == null || !old.lifetime.equals(target.lifetime())
                ? new Animations(target.lifetime(), NativeAnimationControllers.EMPTY.with(message.command()))
                : new Animations(old.lifetime, old.controllers.with(message.command())));
        }
    }

    /// The actor's snapshot, or the one a physics replay step restores; null when unknown.
    public static NativeActorMessage.Snapshot state(final UUID uuid) {
        // A null UUID returns null at once; otherwise PhysicalReplayContext chooses between the
        // supplied live lookup and a replayed snapshot.
        return uuid == null ? null : PhysicalReplayContext.actor(uuid, () -> STATES.get(uuid));
    }

    /// The lifetime of the actor as seen by state, or null.
    public static UUID lifetime(final UUID uuid) {
        final NativeActorMessage.Snapshot snapshot = state(uuid);
        return snapshot == null ? null : snapshot.lifetime();
    }

    /// The lifetime of the latest received snapshot, ignoring any replay step.
    public static UUID liveLifetime(final UUID uuid) {
        final NativeActorMessage.Snapshot snapshot = uuid == null ? null : STATES.get(uuid);
        return snapshot == null ? null : snapshot.lifetime();
    }

    /**
     * Null when no live snapshot carries this unique id.
     */
    public static UUID uuidByUniqueId(final long uniqueId) {
        return UNIQUE_IDS.get(uniqueId);
    }

    /**
     * Returns whatever bounds are held for the UUID, with no lifetime or replay filtering.
     */
    public static NativeActorBoundsMessage bounds(final UUID uuid) {
        return BOUNDS.get(uuid);
    }

    /// The animation commands of the actor's current lifetime.
    public static NativeAnimationControllers animations(final UUID uuid) {
        final Animations animations = ANIMATIONS.get(uuid);
        // Compared against lifetime(uuid), which honours replay, so commands recorded for another
        // lifetime yield EMPTY. An unknown actor has a null lifetime, which never equals a stored
        // one, so it also yields EMPTY.
        return animations != null && animations.lifetime.equals(lifetime(uuid)) ? animations.controllers : NativeAnimationControllers.EMPTY;
    }

    /// The spell colour query of the actor while it still has the lifetime the query was built for.
    public static Object spellColor(final UUID actor, final UUID lifetime) {
        final NativeActorMessage.Snapshot snapshot = state(actor);
        // Every mismatch yields ZERO rather than null, so callers always receive a colour. The
        // lifetime check keeps a query built for a despawned actor from reading a new actor that
        // reuses the UUID.
        return snapshot == null || snapshot.spellColor() == null || !snapshot.lifetime().equals(lifetime)
            ? BedrockMolangColor.ZERO
            : BedrockMolangColor.fromArgb(snapshot.spellColor());
    }

    public static boolean isCharging(final UUID uuid) {
        final NativeActorMessage.Snapshot snapshot = state(uuid);
        // False for unknown actors; the flags come from the replayed snapshot whenever state
        // returns one.
        return snapshot != null && snapshot.flags().contains(ActorFlags.CHARGING);
    }

    /// Whether the actor blocks; also notes the tick its shield went up for shieldBlockingBob.
    public static boolean isBlocking(final UUID uuid, final boolean blocking) {
        // Lowering the shield drops the stored tick, so the next raise starts the bob again from
        // 0.
        if (!blocking) {
            BLOCKING.remove(uuid);
            return false;
        }
        // putIfAbsent keeps the first tick across repeated calls while the shield stays up.
        BLOCKING.putIfAbsent(uuid, ticks);
        return true;
    }

    /// 0 with the shield down, rising to 1 over SHIELD_RAISE_TICKS after it went up.
    public static float shieldBlockingBob(final UUID uuid, final float partialTick) {
        final Long since = BLOCKING.get(uuid);
        // Example: raised at tick 100, read at tick 102 with partialTick 0.5, this gives 2.5 / 5 =
        // 0.5; from tick 105 on it stays clamped at 1.
        return since == null ? 0.0F : Math.clamp((ticks - since + partialTick) / SHIELD_RAISE_TICKS, 0.0F, 1.0F);
    }

    /**
     * Also clears actor picking. Skins and pack-driven state are cleared only on disconnect, not
     * here.
     */
    static void clear() {
        STATES.clear();
        UNIQUE_IDS.clear();
        BOUNDS.clear();
        ANIMATIONS.clear();
        BLOCKING.clear();
        BedrockActorPicking.clear();
    }

    /**
     * Pairs the lifetime the commands belong to with the controllers accumulated for it.
     */
    private record Animations(UUID lifetime, NativeAnimationControllers controllers) {
    }
}
