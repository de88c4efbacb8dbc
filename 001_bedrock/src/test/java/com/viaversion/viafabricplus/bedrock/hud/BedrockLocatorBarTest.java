/*
 * Checks that BedrockLocatorBar takes over the waypoint decision once a server snapshot is
 * accepted for the player's connection. Even an empty snapshot makes it active and makes
 * hasWaypoints false whatever Java answer is passed in. clear() hands the decision back, so the
 * argument passes through again.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockLocatorBarTest {

    @Test
    void serverSnapshotDecidesWhetherTheBarHasWaypoints() {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final Connection connection = new Connection();
        minecraft.player = new LocalPlayer(minecraft, level, new ClientPacketListener(minecraft, connection, new GameProfile(UUID.randomUUID(), "Player")));

        BedrockLocatorBar.accept(connection, new LocatorBarSnapshot(Map.of()));
        // accept() queues its update on the client thread, so the tasks must run before the state
        // is checked.
        minecraft.runAllTasks();
        assertTrue(BedrockLocatorBar.active());
        // An empty server snapshot hides the Java waypoints too.
        assertFalse(BedrockLocatorBar.hasWaypoints(true));
        BedrockLocatorBar.clear();
        assertFalse(BedrockLocatorBar.active());
        assertTrue(BedrockLocatorBar.hasWaypoints(true));
    }
}
