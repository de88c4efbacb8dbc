package com.viaversion.viafabricplus.bedrock.screen.death;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockDeathScreenUpdatesTest {

    @Test
    void respawnIsRetriedUntilTheScreenGoes() {
        final long[] now = {0L};
        final BedrockDeathScreenUpdates updates = new BedrockDeathScreenUpdates(() -> now[0]);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        final LocalPlayer player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        player.setHealth(0.0F);

        updates.respawn(listener, listener, player, null);
        updates.respawn(listener, listener, player, null);
        assertEquals(1, player.respawnRequests());
        // The first tick past 500 ms only shows loading; retries follow once a second.
        now[0] = 600L;
        updates.tick(listener, player, null);
        now[0] = 1_700L;
        updates.tick(listener, player, null);
        assertEquals(2, player.respawnRequests());
        player.setHealth(20.0F);
        now[0] = 3_000L;
        updates.tick(listener, player, null);
        assertEquals(2, player.respawnRequests());
    }
}
