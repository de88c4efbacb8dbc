/*
 * Tests BedrockMovementEffects' frame counter and its glide boost. Setup registers the payload
 * type once and connects a CapturingPlayer as the client player. The first test shows that
 * completeFrame numbers frames from 0, and that a PlayerPrediction sent for that frame id arrives
 * intact on the prediction channel. The second delivers a glide-boost MovementEffect lasting 2 and
 * checks that it ends after two completed frames.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.MovementEffect;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockMovementEffectsTest {

    private LocalPlayer player;

    @BeforeEach
    void connect() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // Registration is skipped when an earlier test in the same run has already registered the
        // payload type.
        if (PayloadTypeRegistry.clientboundPlay().get(MovementEffectPayload.TYPE.id()) == null) BedrockMovementEffects.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        this.player = new CapturingPlayer(minecraft, level, listener);
        minecraft.player = this.player;
        minecraft.level = level;
        ClientNetworking.connect(listener, minecraft);
    }

    @Test
    void completedFrameIsThePredictionTheTranslatorReads() {
        ClientNetworking.channels(List.of(PlayerPredictionPayload.TYPE.id()), true);
        ClientNetworking.SENT.clear();
        // The first call returns 0 and the next returns 1, so the counter reports the id of the
        // frame just completed.
        assertEquals(0L, BedrockMovementEffects.completeFrame());
        final long frame = BedrockMovementEffects.completeFrame();
        final PlayerPrediction prediction = new PlayerPrediction(frame, new Position3f(1.0F, 64.0F, -2.5F), new Position3f(0.0F, -0.0784F, 0.1F),
            new PlayerPosture(false, false, true), false, true, false, false, 1.0F);
        ClientPlayNetworking.send(new PlayerPredictionPayload(prediction));

        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        // The captured channel is compared as a string with PlayerPrediction.CHANNEL.
        assertEquals(PlayerPrediction.CHANNEL, sent.channel().toString());
        final PlayerPrediction read = PlayerPrediction.TYPE.read(Unpooled.wrappedBuffer(sent.body()));
        // The frame id 1 from the second completeFrame survives the encode and decode unchanged.
        assertEquals(1L, read.frameId());
        assertEquals(prediction.posture(), read.posture());
        ClientNetworking.disconnect();
    }

    @Test
    void glideBoostLastsItsDurationInFrames() {
        BedrockMovementEffects.completeFrame();
        final ByteBuf buffer = Unpooled.buffer();
        // The effect targets this player's entity id with a duration of 2, counted in completed
        // frames.
        MovementEffect.TYPE.write(buffer, new MovementEffect(this.player.getId(), MovementEffectType.GLIDE_BOOST.getValue(), 2, 0L, 0L, 0L, -1L, 0L));
        assertTrue(ClientNetworking.receive(MovementEffectPayload.TYPE.id(), ByteBufUtil.getBytes(buffer)));

        assertTrue(BedrockMovementEffects.hasGlideBoost(this.player.getId()));
        BedrockMovementEffects.completeFrame();
        BedrockMovementEffects.completeFrame();
        // Two completed frames use up the duration of 2, so the boost is gone.
        assertFalse(BedrockMovementEffects.hasGlideBoost(this.player.getId()));
        ClientNetworking.disconnect();
    }
}
