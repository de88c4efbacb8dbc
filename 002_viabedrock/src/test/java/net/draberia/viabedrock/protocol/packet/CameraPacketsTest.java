/*
 * Feeds camera and player location packets in play state to a connection running BedrockProtocol,
 * and checks the custom payloads the client receives. The constructor first announces the four
 * channels through a minecraft:register payload, as a client does before it is sent data on them.
 * Each test writes a raw clientbound Bedrock packet with the helper from ProtocolConnectionTest.
 * It then decodes the latest payload of one channel with that channel's TYPE and compares the
 * result with an expected record.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ProtocolConnectionTest;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CameraPacketsTest extends ProtocolConnectionTest {

    CameraPacketsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        final ByteBuf register = Unpooled.buffer();
        Types.STRING.write(register, "minecraft:register");
        // Channel names are joined with NUL bytes and written raw after the channel string, with
        // no length prefix, which is the layout of a register payload.
        register.writeBytes(String.join("\0", CameraPositionState.CHANNEL, CameraFovState.CHANNEL, CameraShakeState.CHANNEL, LocatorBarSnapshot.CHANNEL).getBytes(StandardCharsets.UTF_8));
        this.user.receiveServerbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, register);
    }

    @Test
    void presetCameraIsSentAsTheCameraPosition() {
        // Two presets: the base minecraft:free, and test:overview, which inherits from it and adds
        // position (1, 80, 2) and rotation 30, 90.
        this.clientbound(ClientboundBedrockPackets.CAMERA_PRESETS, b -> BedrockTypes.array(BedrockTypes.CAMERA_PRESET, CameraPreset[]::new).write(b, new CameraPreset[]{
            new CameraPreset("minecraft:free", null, "", null, null, null, null, null),
            new CameraPreset("test:overview", null, "minecraft:free", new Position3f(1.0F, 80.0F, 2.0F), new Position2f(30.0F, 90.0F), null, null, true)
        }));
        this.clientbound(ClientboundBedrockPackets.CAMERA_INSTRUCTION, b -> {
            // A present flag, then the preset index as a little-endian int. Index 1 selects the
            // second preset, test:overview.
            b.writeBoolean(true).writeIntLE(1);
            b.writeBoolean(true).writeByte(4).writeFloatLE(2.0F); // In-out quad over 2 seconds
            b.writeZero(7 + 8); // Nothing else set, no other instruction
        });

        // The mode FREE comes from the inherited base preset, the ease from the instruction (2
        // seconds, IN_OUT_QUAD), and the pose and rotation from test:overview.
        assertEquals(new CameraPositionState(0L, CameraPositionState.Mode.FREE, true, 2.0F, CameraEase.IN_OUT_QUAD, true, new CameraPose.Vector(1.0F, 80.0F, 2.0F), 30.0F, 90.0F),
            CameraPositionState.TYPE.read(this.payload(CameraPositionState.CHANNEL)));
    }

    @Test
    void fieldOfViewInstructionIsSentAlone() {
        this.clientbound(ClientboundBedrockPackets.CAMERA_INSTRUCTION, b -> {
            b.writeZero(5); // No set, clear, fade, target or target removal
            // After the present flag come the field of view 90 and the time 1.5, then a byte and a
            // boolean. Only the two floats show up in the expected CameraFovState.
            b.writeBoolean(true).writeFloatLE(90.0F).writeFloatLE(1.5F).writeByte(0).writeBoolean(false);
            b.writeZero(3);
        });

        assertEquals(new CameraFovState(90.0F, 1.5F), CameraFovState.TYPE.read(this.payload(CameraFovState.CHANNEL)));
    }

    @Test
    void shakeIsSentAndStopSendsNoShake() {
        // Intensity 0.5 and duration 3. The type byte 1 decodes as ROTATIONAL, and the action byte
        // 0 keeps the shake running.
        this.clientbound(ClientboundBedrockPackets.CAMERA_SHAKE, b -> b.writeFloatLE(0.5F).writeFloatLE(3.0F).writeByte(1).writeByte(0));
        assertEquals(new CameraShakeState(0.5F, 3.0F, CameraShakeState.ROTATIONAL), CameraShakeState.TYPE.read(this.payload(CameraShakeState.CHANNEL)));

        // The action byte 1 ends the shake. The client still receives a payload, and it decodes to
        // null, which tells it to clear the shake.
        this.clientbound(ClientboundBedrockPackets.CAMERA_SHAKE, b -> b.writeFloatLE(0.0F).writeFloatLE(0.0F).writeByte(0).writeByte(1));
        assertNull(CameraShakeState.TYPE.read(this.payload(CameraShakeState.CHANNEL)));
    }

    @Test
    void playerLocationsMakeTheLocatorBar() {
        this.clientbound(ClientboundBedrockPackets.PLAYER_LOCATION, b -> {
            // Actor unique id 9, then the kind byte 0 and an unused byte, then the position. Only
            // this form carries a position.
            BedrockTypes.VAR_LONG.write(b, 9L);
            b.writeByte(0).writeByte(0); // Coordinates, unused
            BedrockTypes.POSITION_3F.write(b, new Position3f(100.0F, 64.0F, -20.0F));
        });
        final Map<UUID, LocatorBarWaypoint> waypoints = LocatorBarSnapshot.TYPE.read(this.payload(LocatorBarSnapshot.CHANNEL)).waypoints();
        // The waypoints are keyed by UUID, and there is exactly one, so the first value is the
        // waypoint of actor 9.
        assertEquals(9L, waypoints.values().iterator().next().actorUniqueId());
        assertEquals(new Position3f(100.0F, 64.0F, -20.0F), waypoints.values().iterator().next().position().position());

        this.clientbound(ClientboundBedrockPackets.PLAYER_LOCATION, b -> {
            BedrockTypes.VAR_LONG.write(b, 9L);
            // Kind 1 carries no position. It removes actor 9's waypoint, so the next snapshot is
            // empty.
            b.writeByte(1).writeByte(0); // Hidden, unused
        });
        assertEquals(Map.of(), LocatorBarSnapshot.TYPE.read(this.payload(LocatorBarSnapshot.CHANNEL)).waypoints());
    }

}
