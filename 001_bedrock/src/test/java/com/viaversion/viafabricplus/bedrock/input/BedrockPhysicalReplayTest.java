/*
 * Checks that a server correction for an earlier movement frame rewinds the local player and
 * replays the frames recorded after it. The test registers the Bedrock payload handlers and builds
 * a client level holding a CapturingPlayer. A native actor snapshot gives that player a known
 * lifetime. Three frames then run through preparePhysics, motion and completeFrame. A
 * PlayerCorrection arrives over client networking and is consumed, and the next preparePhysics
 * applies it. synchronizeCorrectedPosition must then send a position-and-rotation packet.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.NativeActorMetadataPayload;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.MovementCorrectionTiming;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockPhysicalReplayTest {

    @Test
    void correctionOfAnEarlierFrameReplaysTheLaterFrames() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // The payload type registry outlives a single test, so each handler is registered only
        // while its type is still absent, which lets these tests run in any order.
        if (PayloadTypeRegistry.clientboundPlay().get(NativeActorMetadataPayload.TYPE.id()) == null) BedrockActorState.register();
        if (PayloadTypeRegistry.clientboundPlay().get(PlayerCorrectionPayload.TYPE.id()) == null) BedrockPlayerCorrections.register();
        if (PayloadTypeRegistry.clientboundPlay().get(MovementEffectPayload.TYPE.id()) == null) BedrockMovementEffects.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        final CapturingPlayer player = new CapturingPlayer(minecraft, level, listener);
        minecraft.player = player;
        minecraft.level = level;
        level.addEntity(player);
        ClientNetworking.connect(listener, minecraft);
        final UUID lifetime = UUID.randomUUID();
        // The snapshot ties the player's UUID to this lifetime; the correction below carries the
        // same lifetime for the same player.
        receive(NativeActorMessage.METADATA_CHANNEL, NativeActorMessage.METADATA_TYPE, new NativeActorMessage.Snapshot(player.getUUID(), lifetime,
            true, 1L, "minecraft:player", "", 1.0F, Set.of(), 0, 0, null, Map.of(), 1L, -1L, Map.of(), null));

        // Frames 1 to 3 each move the player one block along z.
        player.setDeltaMovement(0.0, 0.0, 1.0);
        // This first completeFrame closes whatever frame was open, so the frames in the loop are
        // counted from 1. The assertion inside the loop checks that they return 1, 2 and 3.
        BedrockMovementEffects.completeFrame();
        for (int frame = 1; frame <= 3; frame++) {
            BedrockPhysicalReplay.preparePhysics(level);
            // The step adds the delta to the position and never changes the delta, so every frame,
            // recorded or replayed, moves by exactly the current delta along z.
            BedrockPhysicalReplay.motion(player, () -> player.setPos(player.position().add(player.getDeltaMovement())));
            assertEquals(frame, BedrockMovementEffects.completeFrame());
        }
        // Starting from z 0, three frames of 1 block each give 3.
        assertEquals(3.0, player.getZ());

        // The server had the player at z 10 moving half a block when frame 2 began.
        receive(PlayerCorrection.CHANNEL, PlayerCorrection.TYPE, new PlayerCorrection(player.getId(), player.getUUID(), lifetime, 5, -1L,
            new MovementCorrectionTiming(100L, 100L, 1L, 0L, -1L), new Position3f(0.0F, 0.0F, 10.0F), new Position3f(0.0F, 0.0F, 0.5F),
            new Position2f(0.0F, 0.0F), null, 0.0F, 0.0F, false));
        // The handler has stored the correction under the value 5 it carries, and consumePlayer
        // takes it out by that value.
        assertNotNull(BedrockPlayerCorrections.consumePlayer(5));
        BedrockPhysicalReplay.preparePhysics(level);

        // The replay starts from the server's z of 10 with a delta of 0.5 and reruns frames 2 and
        // 3: 10 + 0.5 + 0.5 = 11, replacing the client's 3.
        assertEquals(11.0, player.getZ());
        BedrockPhysicalReplay.synchronizeCorrectedPosition(player);
        // The connection keeps every packet sent; the match is on the simple class name "PosRot".
        assertTrue(listener.getConnection().sent.stream().anyMatch(packet -> packet.getClass().getSimpleName().equals("PosRot")));
        // Disconnecting leaves no listener behind for the next test.
        ClientNetworking.disconnect();
    }

    /**
     * Encodes the message with its protocol Type and hands the raw bytes to client networking as
     * if they had arrived on the channel; the assertion requires that a handler took them.
     */
    private static <T> void receive(final String channel, final Type<T> type, final T message) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, message);
        assertTrue(ClientNetworking.receive(Identifier.parse(channel), ByteBufUtil.getBytes(buffer)));
    }
}
