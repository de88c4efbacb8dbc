/*
 * Puts the connection in the End by storing a ChunkTracker set to Dimension.END on the
 * UserConnection handed to ViaFabricPlus. It then loads a server pack with a 4x2 end_sky image and
 * waits until BedrockEndSkyTexture exposes it. The Java level here is the overworld, so the End is
 * known only through the tracker. Disconnecting must then drop the texture again.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viafabricplus.bedrock.ServerPacks;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.awt.image.BufferedImage;
import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

class BedrockEndSkyTextureTest {

    @Test
    void endSkyComesFromTheServersPackWhileInTheEnd() throws Exception {
        ClientStart.client();
        // A connection with no channel, used only to carry the tracker.
        final UserConnection user = new UserConnection(null, true);
        final ChunkTracker tracker = new ChunkTracker();
        tracker.setDimension(Dimension.END);
        user.put(tracker);
        // Installed before the pack loads, so the tracker is reachable when the sky texture is
        // built.
        ViaFabricPlus.api().setUserConnection(user);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        pack.putPngImage("textures/environment/end_sky.png", new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB));
        ServerPacks.load(pack);

        // Ticks the whole client rather than only running tasks, up to 300 times at 10 ms, until
        // the texture appears.
        for (int wait = 0; wait < 300 && BedrockEndSkyTexture.get() == null; wait++) {
            Thread.sleep(10);
            minecraft.tick();
        }
        // Width 4 matches the pack image, showing the texture was built from the server's file and
        // not from a fallback.
        assertEquals(4, assertInstanceOf(DynamicTexture.class, BedrockEndSkyTexture.get()).getPixels().getWidth());
        // Leaving the server drops the texture.
        ClientNetworking.disconnect();
        // Runs whatever the disconnect queued before checking that the texture is gone.
        minecraft.runAllTasks();
        assertNull(BedrockEndSkyTexture.get());
    }
}
