/*
 * Reassembles a client's fragmented skin change request, forwards the finished skin to the Bedrock
 * server as a player skin packet, and reports success or failure to the client on the
 * skin_change_result_v1 payload channel. Fragments arrive through accept and the server's echoed
 * skin through confirm. Both hop onto the channel's event loop via run, so the per-request fields
 * are touched from one thread. A request moves from collecting fragments (30 second timeout) to
 * awaiting confirmation (10 second timeout) to finish, which clears all state and sends at most
 * one result for it. refreshCapability installs or removes the storage as the client's channel
 * registrations change.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;
import com.viaversion.viaversion.libs.gson.stream.JsonReader;
import com.viaversion.viaversion.libs.gson.stream.JsonToken;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public final class SkinChangeStorage extends StoredObject {

    /**
     * Shared by all requests on this connection; finish clears it so fragments of an abandoned
     * request are not combined with the next one.
     */
    private final NativeSkinAssembler assembler = new NativeSkinAssembler();
    private final BiConsumer<UUID, SkinData> sendSkin;
    private final Consumer<NativeSkinChange.Result> sendResult;
    /**
     * Null when idle; finish reports a result only when a request id is set here.
     */
    private UUID request;
    private UUID player;
    /**
     * Non-null from the moment the assembled skin is sent until finish, marking the
     * awaiting-confirmation phase.
     */
    private byte[] appearanceHash;
    /**
     * Parsed geometry of the sent skin, compared as a JSON tree in confirm so whitespace
     * differences in the echoed text do not matter.
     */
    private JsonElement geometry;
    private ScheduledFuture<?> timeout;

    /**
     * Skins go to the server as a PLAYER_SKIN packet for the given UUID, and results go to the
     * client as a custom payload on the result channel.
     */
    public SkinChangeStorage(final UserConnection user) {
        this(user, (player, skin) -> {
            final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_SKIN, user);
            packet.write(BedrockTypes.UUID, player);
            packet.write(BedrockTypes.SKIN, skin);
            packet.write(BedrockTypes.STRING, "");
            packet.write(BedrockTypes.STRING, "");
            packet.sendToServer(BedrockProtocol.class);
        }, result -> {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
            packet.write(Types.STRING, "viabedrock:skin_change_result_v1");
            packet.write(NativeSkinChange.Result.TYPE, result);
            packet.send(BedrockProtocol.class);
        });
    }

    /**
     * Packet sending goes through these two callbacks, which this constructor lets a caller
     * supply.
     */
    SkinChangeStorage(final UserConnection user, final BiConsumer<UUID, SkinData> sendSkin, final Consumer<NativeSkinChange.Result> sendResult) {
        super(user);
        this.sendSkin = sendSkin;
        this.sendResult = sendResult;
    }

    public static void refreshCapability(final UserConnection user) {
        run(user, () -> {
            final boolean enabled = enabled(user);
            // An unchanged capability sends nothing and keeps an already installed storage,
            // together with any request it is handling.
            if (enabled == user.has(SkinChangeStorage.class)) return;
            if (enabled) {
                user.put(new SkinChangeStorage(user));
            } else {
                user.remove(SkinChangeStorage.class);
            }
            // Because enabled requires PLAY, a register is sent whenever the storage is installed;
            // an unregister is sent only if the client is still in PLAY at removal.
            if (user.getProtocolInfo().getClientState() == State.PLAY) {
                final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
                packet.write(Types.STRING, enabled ? "minecraft:register" : "minecraft:unregister");
                packet.write(Types.REMAINING_BYTES, "viabedrock:skin_change_v1".getBytes(StandardCharsets.UTF_8));
                packet.send(BedrockProtocol.class);
            }
        });
    }

    public static boolean enabled(final UserConnection user) {
        final ChannelStorage channels = user.get(ChannelStorage.class);
        // Requires the client to be in PLAY and to have registered both the player_skin and
        // skin_change_result_v1 channels.
        return user.getProtocolInfo().getClientState() == State.PLAY && channels.hasChannel("viabedrock:player_skin") && channels.hasChannel("viabedrock:skin_change_result_v1");
    }

    public void accept(final NativeSkinChange fragment) {
        run(this.user(), () -> this.acceptOnLoop(fragment));
    }

    private void acceptOnLoop(final NativeSkinChange fragment) {
        // Fragments reaching a replaced, disabled or closed instance are dropped without any
        // reply.
        if (!this.current()) return;
        // Offset 0 starts a new request; finish first reports failure for any request still in
        // progress, so one request is tracked at a time.
        if (fragment.offset() == 0) {
            this.finish(false);
            this.request = fragment.request();
            this.player = this.localPlayer();
            // Without a spawned local player in the player list there is no UUID to send the skin
            // for, so the new request is reported as failed.
            if (this.player == null) {
                this.finish(false);
                return;
            }
        } else if (!fragment.request().equals(this.request)) {
            this.sendResult.accept(new NativeSkinChange.Result(fragment.request(), false));
            return;
        }
        // A further fragment after the skin was sent aborts the request instead of being merged;
        // for offset 0, finish has already cleared this field.
        if (this.appearanceHash != null) {
            this.finish(false);
            return;
        }
        try {
            final SkinData skin = this.assembler.accept(new NativeSkinFragment(this.player, true, fragment.request(), fragment.totalLength(), fragment.offset(), fragment.data()));
            if (skin == null) {
                // Each incomplete fragment restarts the 30 second window, so fragments arriving 20
                // seconds apart keep the request alive.
                this.armTimeout(30);
                return;
            }
            // The local player may have changed since the first fragment; a mismatch fails the
            // request rather than sending a skin for another UUID.
            if (this.player.equals(this.localPlayer())) {
                // Geometry is parsed and the hash computed before sending, so malformed geometry
                // throws into the catch below and fails the request without a packet reaching the
                // server.
                this.geometry = geometry(skin.geometryData());
                this.appearanceHash = appearanceHash(skin);
                this.armTimeout(10);
                this.sendSkin.accept(this.player, skin);
            } else {
                this.finish(false);
            }
        } catch (final RuntimeException malformedOrSendFailure) {
            this.finish(false);
        }
    }

    public void confirm(final UUID player, final SkinData skin) {
        run(this.user(), () -> {
            try {
                // Needs a live instance, a skin awaiting confirmation, the same player, an equal
                // hash compared in constant time, and equal geometry. A non-matching or
                // unparseable echo is ignored, leaving the 10 second timeout to report failure.
                if (this.current() && this.appearanceHash != null && player.equals(this.player) && MessageDigest.isEqual(this.appearanceHash, appearanceHash(skin)) && this.geometry.equals(geometry(skin.geometryData()))) this.finish(true);
            } catch (final JsonParseException | IllegalArgumentException ignored) {
            }
        });
    }

    private UUID localPlayer() {
        final EntityTracker entities = this.user().get(EntityTracker.class);
        final PlayerListStorage players = this.user().get(PlayerListStorage.class);
        // Null when the entity tracker or player list is missing or the client player has not
        // spawned; otherwise the player list's key for the client player's unique id.
        if (entities == null || entities.getClientPlayer() == null || !entities.getClientPlayer().isInitiallySpawned() || players == null) return null;
        final Pair<UUID, String> entry = players.getPlayer(entities.getClientPlayer().uniqueId());
        return entry == null ? null : entry.key();
    }

    private static byte[] appearanceHash(final SkinData skin) {
        // Geometry data is replaced by an empty string, as it is compared separately as parsed
        // JSON, and the argument before profileHash is also emptied.
        final SkinData appearance = new SkinData(skin.skinId(), skin.skinResourcePatch(), skin.skinData(), skin.animations(), skin.capeData(), "", skin.geometryDataEngineVersion(), skin.animationData(), skin.premium(), skin.persona(), skin.capeOnClassic(), skin.primaryUser(), skin.capeId(), skin.fullSkinId(), skin.armSize(), skin.skinColor(), skin.personaPieces(), skin.tintColors(), skin.overridingPlayerAppearance(), "", skin.profileHash());
        try {
            return MessageDigest.getInstance("SHA-256").digest(NativeSkinFragment.encode(appearance));
        } catch (final NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static JsonElement geometry(final String data) {
        // Empty geometry maps to an empty JSON string primitive so two empty geometries still
        // compare equal.
        if (!data.isEmpty()) {
            try (JsonReader reader = new JsonReader(new StringReader(data))) {
                // Caps nesting depth at 128 so deeply nested client JSON fails to parse.
                reader.setNestingLimit(128);
                final JsonElement geometry = JsonParser.parseReader(reader);
                // Rejects trailing content after the first value, such as two concatenated
                // objects.
                if (reader.peek() != JsonToken.END_DOCUMENT) throw new IllegalArgumentException("Unexpected skin geometry fields");
                return geometry;
            } catch (final IOException malformed) {
                throw new IllegalArgumentException("Invalid skin geometry", malformed);
            }
        }
        return new JsonPrimitive("");
    }

    private void armTimeout(final int seconds) {
        if (this.timeout != null) this.timeout.cancel(false);
        // Scheduled on the event loop, so the timeout's finish does not race with fragment or
        // confirmation handling.
        this.timeout = this.user().getChannel().eventLoop().schedule(() -> this.finish(false), seconds, TimeUnit.SECONDS);
    }

    private boolean current() {
        // True for the instance currently stored on the connection, while the feature is enabled
        // and the channel is open.
        return this.user().get(SkinChangeStorage.class) == this && SkinChangeStorage.enabled(this.user()) && this.user().getChannel().isActive();
    }

    /**
     * Returns the storage to idle from any phase; when already idle it only clears state and sends
     * nothing.
     */
    private void finish(final boolean confirmed) {
        final UUID completed = this.request;
        this.request = null;
        this.player = null;
        this.appearanceHash = null;
        this.geometry = null;
        this.assembler.clear();
        if (this.timeout != null) {
            this.timeout.cancel(false);
            this.timeout = null;
        }
        // Unlike current, this does not require the instance to still be stored, so a removed
        // storage can still report its request.
        if (completed != null && this.user().getChannel().isActive() && this.user().get(ChannelStorage.class).hasChannel("viabedrock:skin_change_result_v1")) this.sendResult.accept(new NativeSkinChange.Result(completed, confirmed));
    }

    @Override
    public void onRemove() {
        // Fails any request in progress when the storage is dropped from the connection.
        run(this.user(), () -> this.finish(false));
    }

    private static void run(final UserConnection user, final Runnable action) {
        // Inline when already on the event loop, so calls from packet handlers take effect at
        // once; otherwise queued to it.
        if (user.getChannel().eventLoop().inEventLoop()) action.run();
        else user.getChannel().eventLoop().execute(action);
    }
}
