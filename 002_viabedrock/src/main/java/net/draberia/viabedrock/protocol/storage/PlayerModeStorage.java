/*
 * Sends the client player's mode state over the player_mode_v1 custom channel, skipping a message
 * when nothing has changed. Each call recomputes the portal duration and a state snapshot, and
 * clears the remembered state when the player's lifetime id changes. A message is sent only when
 * the server state is PLAY, native actors have joined and the channel is registered. Sent messages
 * carry an increasing sequence number and, for explicit changes, optional prediction timing.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.PlayerModeTiming;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;

public final class PlayerModeStorage implements StorableObject {

    /**
     * Incremented once per sent message and never reset, even when the lifetime changes.
     */
    private long sequence;
    private java.util.UUID lifetime;
    private PlayerModeMessage.State previous;
    /**
     * Carried between calls and fed back into portalDuration(); reset to 80 for each new lifetime.
     */
    private int portalDuration = 80;

    public void send(final UserConnection user, final boolean change, final long tick) {
        final EntityTracker tracker = user.get(EntityTracker.class);
        final ChannelStorage channels = user.get(ChannelStorage.class);
        if (tracker == null || tracker.getClientPlayer() == null) return;

        final ClientPlayerEntity player = tracker.getClientPlayer();
        final java.util.UUID lifetime = player.nativeActorSnapshot().lifetime();
        if (!lifetime.equals(this.lifetime)) {
            this.lifetime = lifetime;
            this.previous = null;
            this.portalDuration = 80;
        }
        final int gameType = player.gameType().getValue();
        final int levelGameType = user.get(GameSessionStorage.class).getLevelGameType().getValue();
        // Game type 5 falls back to the level's game type
        this.portalDuration = PlayerModeMessage.State.portalDuration(gameType == 5 ? levelGameType : gameType, this.portalDuration);
        final PlayerModeMessage.State state = PlayerModeMessage.State.capture(gameType, levelGameType, this.portalDuration, player.abilities());
        // Portal duration and state are updated before this gate, so they stay current while
        // sending is blocked. previous changes only after a send, so a state held back here goes
        // out on the first allowed call.
        if (user.getProtocolInfo().getServerState() != State.PLAY || !tracker.nativeActorsJoined() || channels == null || !channels.hasChannel("viabedrock:player_mode_v1")) return;
        // A change flag forces a send even when the state equals the previous one.
        if (change || !Objects.equals(this.previous, state)) {
            final PlayerPredictionStorage predictions = user.get(PlayerPredictionStorage.class);
            final PlayerModeTiming timing;
            // Timing is attached only to forced changes once an input frame is known (inputFrame()
            // >= 0) and the prediction storage accepts the tick; otherwise it is null.
            if (change && predictions != null && predictions.inputFrame() >= 0L && predictions.acceptsCorrectionTick(tick)) {
                timing = new PlayerModeTiming(
                    tick,
                    predictions.inputTick(),
                    predictions.inputFrame(),
                    predictions.oldestInputTick(),
                    predictions.clientFrame(tick),
                    predictions.clientFrame(tick + 1L)
                );
            } else {
                timing = null;
            }
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
            packet.write(Types.STRING, "viabedrock:player_mode_v1");
            packet.write(PlayerModeMessage.TYPE, new PlayerModeMessage(player.javaId(), player.javaUuid(), lifetime, this.sequence++, state, change, timing));
            packet.send(BedrockProtocol.class);
            this.previous = state;
        }
    }
}
