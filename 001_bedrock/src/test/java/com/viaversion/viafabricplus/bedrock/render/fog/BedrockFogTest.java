/*
 * Sends a FogState payload through client networking and checks how BedrockFog.applyDistance turns
 * it into fog distances. The test first sets up a Via user connection carrying a ChunkTracker in
 * the overworld and registers it with the API. It also builds a level, a player and a connected
 * listener. The air entry's distances are fractions of the distance handed to applyDistance, and
 * the sky and cloud ends are pulled down to the fog's end.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viaversion.api.connection.UserConnection;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockFogTest {

    @Test
    void fogPayloadSetsTheAppliedDistances() {
        ClientStart.client();
        final UserConnection connection = new UserConnection(null, true);
        final ChunkTracker tracker = new ChunkTracker();
        tracker.setDimension(Dimension.OVERWORLD);
        // The tracker's dimension is set before the connection is handed to the API.
        connection.put(tracker);
        ViaFabricPlus.api().setUserConnection(connection);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);

        // Render-relative air fog from a quarter to three quarters of the view distance.
        final ByteBuf buffer = Unpooled.buffer();
        FogState.TYPE.write(buffer, new FogState(List.of(), Map.of(), Map.of("air", new FogState.Distance(0.25F, 0.75F, 0, true))));
        // receive reports true when a handler took the payload on the fog channel.
        assertTrue(ClientNetworking.receive(Identifier.parse(FogState.CHANNEL), ByteBufUtil.getBytes(buffer)));
        final Camera.Main camera = new Camera.Main();
        // The camera sits at the origin with no fluid fog, so the air entry applies.
        camera.setup(Vec3.ZERO, 0.0F, 0.0F, 70.0F, FogType.NONE);
        final FogData fog = new FogData();
        // The cloud end starts far beyond the fog so the test shows it being lowered.
        fog.cloudEnd = 1000.0F;
        // With 64 passed in, 0.25 × 64 = 16 for the start and 0.75 × 64 = 48 for the end; sky and
        // clouds then end at 48 as well.
        BedrockFog.applyDistance(fog, camera, level, 64.0F);

        assertEquals(16.0F, fog.environmentalStart);
        assertEquals(48.0F, fog.environmentalEnd);
        assertEquals(48.0F, fog.skyEnd);
        assertEquals(48.0F, fog.cloudEnd);
        ClientNetworking.disconnect();
    }
}
