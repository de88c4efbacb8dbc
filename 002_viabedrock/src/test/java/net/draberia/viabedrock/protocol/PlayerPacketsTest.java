/*
 * Drives one player's session through a Bedrock-to-Java connection and checks what the Java client
 * receives, both vanilla packets and custom payloads on the channels it registered. The
 * constructor plays the whole join in order: the client registers its channels, the Bedrock game
 * start arrives, the client answers the resulting ping, the spawn status follows, and both queues
 * are emptied so each test sees only its own output. Each test then feeds Bedrock packets
 * addressed to runtime id 1, the player from the game start, and reads the results with next and
 * payload.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.FlightMovementContext;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeUiHurtEvent;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerPacketsTest extends ProtocolConnectionTest {

    /** The example's game start: player unique and runtime id 1, survival. */
    private static final String START_GAME = "02010000000000000080420000000000000000000000000000000000000000000006706c61696e7300020000040080010000000000000000000000000000000000000100000001000000000000000000010400000000000000000000000000012a000000000000000001000000000000000005576f726c6400000000000000000000000000000000000a00000000000000000000000000000000000000000000000000000000000000000000";
    /**
     * Lifetime carried by the first color message after spawn; the mode and hurt messages of the
     * same player are expected to repeat it, which ties them to this one spawn.
     */
    private UUID lifetime;

    PlayerPacketsTest() {
        // State, id and name are set before the protocol is added and before any packet runs
        // through the connection.
        this.user.getProtocolInfo().setState(State.PLAY);
        this.user.getProtocolInfo().setUuid(UUID.randomUUID());
        this.user.getProtocolInfo().setUsername("Steve");
        this.user.addProtocol(new BedrockProtocol());
        // Registers every channel the tests read as one NUL-separated list, ahead of the game
        // start, so the messages sent from the start onward already have a registered receiver.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            b.writeBytes(String.join("\0", NativeActorMessage.COLOR_CHANNEL, "viabedrock:player_mode_v1", PlayerCorrection.CHANNEL, MovementEffect.CHANNEL,
                    FlightMovementContext.CHANNEL, UnderwaterMovementAttribute.CHANNEL, ActorMotionCommand.CHANNEL, NativeUiHurtEvent.CHANNEL).getBytes(StandardCharsets.UTF_8));
        });
        this.clientbound(ClientboundBedrockPackets.START_GAME, b -> b.writeBytes(HexFormat.of().parseHex(START_GAME)));
        // The game start makes the connection ping the Java client; echoing the same id as the
        // pong is what the world test's release relies on to free held packets.
        final int ping = this.next(ClientboundPackets26_3.PING).readInt();
        this.serverbound(ServerboundPackets26_3.PONG, b -> b.writeInt(ping));
        // The spawn status is sent only after the pong, so it is not held behind the unanswered
        // ping.
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(3)); // Player spawn
        // Reads the color message, its lifetime the only part kept; afterwards both queues are
        // emptied so no test sees join traffic.
        this.lifetime = NativeActorMessage.COLOR_TYPE.read(this.payload(NativeActorMessage.COLOR_CHANNEL)).lifetime();
        while (this.user.pollClientbound() != null) ;
        while (this.user.pollServerbound() != null) ;
    }

    /**
     * Game type 1 after spawn must produce a mode message flagged as a change, carrying the
     * spawn's lifetime.
     */
    @Test
    void startGameSnapshotLetsTheGameTypeReachTheClient() {
        this.clientbound(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE, b -> BedrockTypes.VAR_INT.write(b, 1)); // Creative
        final PlayerModeMessage mode = PlayerModeMessage.TYPE.read(this.payload("viabedrock:player_mode_v1"));
        assertEquals(this.lifetime, mode.lifetime());
        assertEquals(1, mode.state().gameType());
        assertTrue(mode.change());
    }

    /**
     * A Bedrock correction at y 65.62 must reach the Java client at y 64, 1.62 lower, both in the
     * correction message and in a PLAYER_POSITION whose teleport id matches the message's.
     */
    @Test
    void correctionIsPairedWithTheJavaPositionUpdate() {
        this.clientbound(ClientboundBedrockPackets.CORRECT_PLAYER_MOVE_PREDICTION, b -> {
            b.writeByte(0); // Player
            BedrockTypes.POSITION_3F.write(b, new Position3f(1F, 65.62F, 2F));
            BedrockTypes.POSITION_3F.write(b, Position3f.ZERO);
            b.writeFloatLE(0F).writeFloatLE(0F);
            b.writeBoolean(false); // No angular velocity
            b.writeBoolean(true);
            // Server tick 5, which the message must carry as timing().serverTick().
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 5L);
        });
        final PlayerCorrection correction = PlayerCorrection.TYPE.read(this.payload(PlayerCorrection.CHANNEL));
        assertEquals(new Position3f(1F, 64F, 2F), correction.javaPosition());
        assertEquals(5L, correction.timing().serverTick());
        final ByteBuf position = this.next(ClientboundPackets26_3.PLAYER_POSITION);
        // The teleport id is the Java packet's leading VarInt.
        assertEquals(correction.teleportId(), Types.VAR_INT.readPrimitive(position));
        // skipBytes(8) passes the x double, so the double read is y; 1E-4 tolerates the
        // float-to-double step.
        assertEquals(64D, position.skipBytes(8).readDouble(), 1E-4);
    }

    /**
     * Four separate Bedrock inputs, each checked against its own channel: a glide boost of 20, a
     * flight vertical speed, an underwater movement attribute and an actor motion.
     */
    @Test
    void movementEffectFlightWaterAndMotionReachTheClient() {
        this.clientbound(ClientboundBedrockPackets.MOVEMENT_EFFECT, b -> {
            // Runtime id 1, the player.
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 1L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Glide boost
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 20);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 5L);
        });
        final MovementEffect effect = MovementEffect.TYPE.read(this.payload(MovementEffect.CHANNEL));
        assertTrue(effect.isGlideBoost());
        assertEquals(20, effect.duration());

        // The abilities body is kept as raw bytes; only the vertical speed 0.5 taken from it is
        // checked.
        this.clientbound(ClientboundBedrockPackets.UPDATE_ABILITIES, b -> b.writeBytes(HexFormat.of().parseHex("010000000000000001000101000006000000060000cdcc4c3d0000003fcdcccc3d")));
        assertEquals(0.5F, FlightMovementContext.TYPE.read(this.payload(FlightMovementContext.CHANNEL)).verticalSpeed());

        this.attribute("minecraft:underwater_movement", 0.02F);
        // The message pairs runtime id 1, set by the attribute helper, with the value 0.02.
        assertEquals(new UnderwaterMovementAttribute(1, 0.02F), UnderwaterMovementAttribute.TYPE.read(this.payload(UnderwaterMovementAttribute.CHANNEL)));

        this.clientbound(ClientboundBedrockPackets.SET_ENTITY_MOTION, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 1L);
            BedrockTypes.POSITION_3F.write(b, new Position3f(0F, 0.4F, 0F));
            // Tick 8 is written but not checked.
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 8L);
        });
        assertEquals(new Position3f(0F, 0.4F, 0F), ActorMotionCommand.TYPE.read(this.payload(ActorMotionCommand.CHANNEL)).motion());
    }

    /**
     * Health 0 must be forwarded as a Java health of 0, the death info must become a combat kill,
     * and the Java respawn command must become a Bedrock respawn whose reply places the player at
     * y 64.
     */
    @Test
    void healthZeroAndDeathInfoKillTheJavaPlayerAndItsRespawnGoesToTheServer() {
        this.attribute("minecraft:health", 0F);
        assertEquals(0F, this.next(ClientboundPackets26_3.SET_HEALTH).readFloat());
        this.clientbound(ClientboundBedrockPackets.DEATH_INFO, b -> {
            BedrockTypes.STRING.write(b, "death.attack.generic");
            BedrockTypes.STRING_ARRAY.write(b, new String[]{"Steve"});
        });
        final ByteBuf kill = this.next(ClientboundPackets26_3.PLAYER_COMBAT_KILL);
        // The kill names entity id 1, the player's id from the game start.
        assertEquals(1, Types.VAR_INT.readPrimitive(kill));
        // The death message goes out as an NBT text component whose translate key is the Bedrock
        // message unchanged.
        assertEquals("death.attack.generic", ((CompoundTag) Types.TAG.read(kill)).getString("translate", ""));

        // Client command 0 must not stay a Java packet: it is expected in the serverbound queue as
        // a Bedrock respawn.
        this.serverbound(ServerboundPackets26_3.CLIENT_COMMAND, b -> Types.VAR_INT.writePrimitive(b, 0)); // Perform respawn
        final UserConnection.Packet respawn = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.RESPAWN, respawn.type());
        // Skips twelve bytes, three floats of position as POSITION_3F writes them, to reach the
        // state byte, which must be 2.
        assertEquals(2, Unpooled.wrappedBuffer(respawn.data()).skipBytes(12).readByte()); // Client ready to spawn

        // The server's reply with state 1 for runtime id 1 yields a Java RESPAWN and then a
        // PLAYER_POSITION at 65.62 minus 1.62, that is y 64.
        this.clientbound(ClientboundBedrockPackets.RESPAWN, b -> {
            BedrockTypes.POSITION_3F.write(b, new Position3f(0.5F, 65.62F, 0.5F));
            b.writeByte(1); // Ready to spawn
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 1L);
        });
        this.next(ClientboundPackets26_3.RESPAWN);
        final ByteBuf position = this.next(ClientboundPackets26_3.PLAYER_POSITION);
        Types.VAR_INT.readPrimitive(position); // Teleport id
        assertEquals(64D, position.skipBytes(8).readDouble(), 1E-3);
    }

    /**
     * A hurt event (2) with data 1 on the player must reach the native UI tagged with the spawn's
     * lifetime, and the tracker must still hold that same lifetime afterwards.
     */
    @Test
    void hurtEventOfThePlayerReachesTheNativeUi() {
        this.clientbound(ClientboundBedrockPackets.ENTITY_EVENT, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 1L);
            b.writeByte(2); // Hurt
            BedrockTypes.VAR_INT.write(b, 1);
            b.writeBoolean(false); // No position to fire at
        });
        assertEquals(new NativeUiHurtEvent(this.lifetime, 2, 1), NativeUiHurtEvent.TYPE.read(this.payload(NativeUiHurtEvent.CHANNEL)));
        assertEquals(this.lifetime, this.user.get(EntityTracker.class).getClientPlayer().nativeActorSnapshot().lifetime());
    }

    /**
     * Sends one UPDATE_ATTRIBUTES for runtime id 1 with a single attribute; the value is the third
     * of six floats, the others fixed at 0, 20, 0, 20 and 20, with no modifiers and tick 6.
     */
    private void attribute(final String name, final float value) {
        this.clientbound(ClientboundBedrockPackets.UPDATE_ATTRIBUTES, b -> {
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 1L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            b.writeFloatLE(0F).writeFloatLE(20F).writeFloatLE(value).writeFloatLE(0F).writeFloatLE(20F).writeFloatLE(20F);
            BedrockTypes.STRING.write(b, name);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Modifiers
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 6L);
        });
    }

}
