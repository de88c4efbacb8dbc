package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.EmoteAction;
import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.model.EmoteData;
import net.draberia.viabedrock.protocol.storage.AuthData;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class BedrockProtocolTest {

    private final UserConnection user = new UserConnection(new EmbeddedChannel());

    BedrockProtocolTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
    }

    @Test
    void playerFogAfterJoinReachesTheClient() {
        this.register("viabedrock:fog");
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(3)); // Player spawn
        this.drainClientbound();
        this.clientbound(ClientboundBedrockPackets.PLAYER_FOG, b -> BedrockTypes.STRING_ARRAY.write(b, new String[]{"minecraft:fog_a", "minecraft:fog_b"}));

        final List<FogState> sent = new ArrayList<>();
        for (final ByteBuf payload : this.drainClientbound()) {
            if (Types.STRING.read(payload).equals("viabedrock:fog")) sent.add(FogState.TYPE.read(payload));
        }
        assertEquals(1, sent.size());
        assertEquals(List.of("minecraft:fog_a", "minecraft:fog_b"), sent.getFirst().layers().stream().map(FogState.Layer::identifier).toList());
    }

    @Test
    void difficultyCrossesBothWays() {
        this.clientbound(ClientboundBedrockPackets.SET_DIFFICULTY, b -> BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2));
        final UserConnection.Packet toClient = this.user.pollClientbound();
        assertEquals(ClientboundPackets26_3.CHANGE_DIFFICULTY, toClient.type());
        final ByteBuf body = Unpooled.wrappedBuffer(toClient.data());
        assertEquals(2, Types.VAR_INT.readPrimitive(body));
        assertFalse(body.readBoolean()); // Locked

        this.serverbound(ServerboundPackets26_3.CHANGE_DIFFICULTY, b -> Types.VAR_INT.writePrimitive(b, 7));
        assertNull(this.user.pollServerbound());
    }

    @Test
    void emoteActionBecomesTheBedrockEmote() {
        final UUID emote = UUID.randomUUID();
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID());
        player.setInitiallySpawned(true);
        this.user.get(EntityTracker.class).setClientPlayer(player);
        this.user.getProtocolInfo().setUuid(player.javaUuid());
        this.user.put(new AuthData("Steve", "2535"));
        this.register("viabedrock:emote\0viabedrock:emote_policy_v1");
        this.emoteAction(new EmoteAction.Available(List.of(emote)));
        while (this.user.pollServerbound() != null) ;

        this.emoteAction(new EmoteAction.Play(emote, 40L));

        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.EMOTE, sent.type());
        assertEquals(new EmoteData(7L, emote, 40L, "2535", "", 0), BedrockTypes.EMOTE.read(Unpooled.wrappedBuffer(sent.data())));
    }

    private void emoteAction(final EmoteAction action) {
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, EmoteAction.CHANNEL);
            EmoteAction.TYPE.write(b, action);
        });
    }

    private void register(final String channels) {
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            b.writeBytes(channels.getBytes(StandardCharsets.UTF_8));
        });
    }

    private void clientbound(final PacketType type, final Consumer<ByteBuf> body) {
        final ByteBuf buffer = Unpooled.buffer();
        body.accept(buffer);
        this.user.receiveClientbound(type, buffer);
    }

    private void serverbound(final PacketType type, final Consumer<ByteBuf> body) {
        final ByteBuf buffer = Unpooled.buffer();
        body.accept(buffer);
        this.user.receiveServerbound(type, buffer);
    }

    /**
     * The custom payloads sent to the client so far.
     */
    private List<ByteBuf> drainClientbound() {
        final List<ByteBuf> payloads = new ArrayList<>();
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            if (packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD) payloads.add(Unpooled.wrappedBuffer(packet.data()));
        }
        return payloads;
    }

}
