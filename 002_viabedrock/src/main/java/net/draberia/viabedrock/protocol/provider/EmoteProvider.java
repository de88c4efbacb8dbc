/*
 * Bridges emote state between a Java client and a Bedrock server over custom plugin channels.
 * Going to the client, play and setAvailable build a payload on the emote channel (version, kind,
 * player UUID). Before each one, payload sends a policy packet with the emote-chat-muted flag and
 * a display name. Going to the server, handleAction turns decoded channel actions into Bedrock
 * EMOTE and EMOTE_LIST packets. Action handling depends on a per-connection EmoteStorage.
 * refreshActionCapability creates or removes that storage depending on whether both the emote and
 * policy channels are registered, and actionsEnabled checks for it before any state is touched.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.platform.providers.Provider;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.draberia.viabedrock.api.model.EmoteAction;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.EmoteData;
import net.draberia.viabedrock.protocol.storage.AuthData;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.EmoteStorage;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class EmoteProvider implements Provider {

    /**
     * Channel id and format version written at the head of every emote payload.
     */
    public static final String CHANNEL = "viabedrock:emote";
    public static final int VERSION = 1;

    /**
     * Returns null when the client has not registered the emote channel, so callers must check
     * before writing. Otherwise the policy goes out first, so the client has the mute state and
     * name before the emote payload arrives. Kind is 0 from play and 1 from setAvailable.
     */
    private PacketWrapper payload(final UserConnection user, final UUID player, final int kind) {
        if (!user.get(ChannelStorage.class).hasChannel(CHANNEL)) return null;
        sendPolicy(user, player);
        final PacketWrapper wrapper = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        wrapper.write(Types.STRING, CHANNEL);
        wrapper.write(Types.VAR_INT, VERSION);
        wrapper.write(Types.VAR_INT, kind);
        wrapper.write(Types.UUID, player);
        return wrapper;
    }

    public boolean isEmoting(final UserConnection user) {
        final EmoteStorage s = user.get(EmoteStorage.class);
        // False whenever no EmoteStorage is attached, which is the case while action handling is
        // disabled.
        return s != null && s.isEmoting();
    }

    public static void refreshActionCapability(final UserConnection user) {
        // Sends packets to the client, so it does nothing outside the PLAY state.
        if (user.getProtocolInfo().getClientState() != com.viaversion.viaversion.api.protocol.packet.State.PLAY) return;
        final boolean enable = user.get(ChannelStorage.class).hasChannel(CHANNEL) && user.get(ChannelStorage.class).hasChannel("viabedrock:emote_policy_v1");
        if (enable) {
            // An existing storage is kept, so a repeated refresh does not reset the available set
            // or the emoting state.
            if (!user.has(EmoteStorage.class)) user.put(new EmoteStorage());
            sendPolicy(user, user.getProtocolInfo().getUuid());
        } else {
            // Without storage, actionsEnabled returns false and later actions are ignored.
            user.remove(EmoteStorage.class);
        }
        // Sent on both branches, so the client is told when the action channel is withdrawn as
        // well as when it is offered.
        final PacketWrapper reg = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        reg.write(Types.STRING, enable ? "minecraft:register" : "minecraft:unregister");
        reg.write(Types.REMAINING_BYTES, "viabedrock:emote_action_v1".getBytes(StandardCharsets.UTF_8));
        reg.send(BedrockProtocol.class);
    }

    private static void sendPolicy(final UserConnection user, final UUID target) {
        if (!user.get(ChannelStorage.class).hasChannel("viabedrock:emote_policy_v1")) return;
        final PlayerListStorage players = user.get(PlayerListStorage.class);
        final EntityTracker e = user.get(EntityTracker.class);
        final ClientPlayerEntity p = e == null ? null : e.getClientPlayer();
        final String name;
        // For the local player, the name comes from the player list keyed by the Bedrock unique
        // id, then the auth display name, then an empty string.
        if (p != null && target.equals(p.javaUuid())) {
            final Pair<UUID, String> listed = players == null ? null : players.getPlayer(p.uniqueId());
            final AuthData auth = user.get(AuthData.class);
            name = listed != null ? listed.value() : (auth != null ? auth.getDisplayName() : "");
        } else {
            // Other players are looked up by their UUID, and an unknown one gets an empty name.
            final Pair<Long, String> listed = players == null ? null : players.getPlayer(target);
            name = listed == null ? "" : listed.value();
        }
        final PacketWrapper wrapper = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        wrapper.write(Types.STRING, "viabedrock:emote_policy_v1");
        wrapper.write(EmoteAction.Policy.TYPE, new EmoteAction.Policy(user.get(GameSessionStorage.class).isEmoteChatMuted(), target, name));
        wrapper.send(BedrockProtocol.class);
    }

    /**
     * Whether a given Java client has opted into the bidirectional emote-action
     * channel and has emote state to serve.
     */
    public static boolean actionsEnabled(final UserConnection user) {
        return user.getProtocolInfo().getClientState() == com.viaversion.viaversion.api.protocol.packet.State.PLAY
                && user.get(ChannelStorage.class).hasChannel(CHANNEL)
                && user.get(ChannelStorage.class).hasChannel("viabedrock:emote_policy_v1")
                && user.has(EmoteStorage.class);
    }

    /**
     * Translates a decoded plugin-channel action into the corresponding Bedrock
     * emote packet. Silent no-op when disabled or we lack the state to build a
     * valid packet.
     */
    public static void handleAction(final UserConnection user, final EmoteAction action) {
        // This check also guarantees that state below is non-null.
        if (!actionsEnabled(user)) return;
        final EmoteStorage state = user.get(EmoteStorage.class);
        switch (action) {
            case EmoteAction.Stop ignored -> state.stop();
            case EmoteAction.Available av -> {
                // The available set is stored even when no client player exists yet. The server
                // list is only sent once a player does exist, or when the game start sets it.
                state.available(av.emotes());
                // Sent right away, but sendEmoteList itself returns early until a client player
                // exists.
                sendEmoteList(user);
            }
            case EmoteAction.Play req -> {
                final EntityTracker e = user.get(EntityTracker.class);
                final AuthData auth = user.get(AuthData.class);
                if (!state.contains(req.emote()) || e == null || e.getClientPlayer() == null
                        || !e.getClientPlayer().isInitiallySpawned() || auth == null) {
                    return; // not available / not spawned / no identity -> drop
                }
                final PacketWrapper emote = PacketWrapper.create(ServerboundBedrockPackets.EMOTE, user);
                // The client player's runtime id identifies the emoting entity, and the xuid comes
                // from the auth data.
                emote.write(BedrockTypes.EMOTE, new EmoteData(e.getClientPlayer().runtimeId(), req.emote(), req.ticks(), auth.getXuid(), "", 0));
                emote.sendToServer(BedrockProtocol.class);
                // Mark as emoting only after the packet was sent
                state.play(req.ticks());
            }
        }
    }

    /**
     * Tells the server which emotes the client player has available, once a client player exists.
     */
    public static void sendEmoteList(final UserConnection user) {
        final EntityTracker e = user.get(EntityTracker.class);
        // Silent before the client player is tracked, so calling it early only defers the list.
        if (!actionsEnabled(user) || e == null || e.getClientPlayer() == null) return;
        final PacketWrapper list = PacketWrapper.create(ServerboundBedrockPackets.EMOTE_LIST, user);
        list.write(BedrockTypes.UNSIGNED_VAR_LONG, e.getClientPlayer().runtimeId());
        // Sends the whole stored available set each time rather than a delta.
        list.write(BedrockTypes.UUID_ARRAY, user.get(EmoteStorage.class).available().toArray(UUID[]::new));
        list.sendToServer(BedrockProtocol.class);
    }

    public void play(final UserConnection user, final UUID player, final UUID emote, final long ticks, final int flags) {
        // Kind 0 marks a play payload; the emote id, duration and flags follow the common header.
        final PacketWrapper wrapper = this.payload(user, player, 0);
        if (wrapper == null) return;
        wrapper.write(Types.UUID, emote);
        wrapper.write(Types.VAR_LONG, ticks);
        final GameSessionStorage session = user.get(GameSessionStorage.class);
        // Bit 2 is forced on while emote chat is muted: flags 1 become 3, while flags 2 stay 2.
        final int forwarded = session != null && session.isEmoteChatMuted() ? flags | 2 : flags;
        wrapper.write(Types.UNSIGNED_BYTE, (short) forwarded);
        wrapper.send(BedrockProtocol.class);
    }

    public void setAvailable(final UserConnection user, final UUID player, final UUID[] emotes) {
        // Kind 1 marks the available-emotes payload, followed by the UUID array as given.
        final PacketWrapper wrapper = this.payload(user, player, 1);
        if (wrapper == null) return;
        wrapper.write(Types.UUID_ARRAY, emotes);
        wrapper.send(BedrockProtocol.class);
    }

}
