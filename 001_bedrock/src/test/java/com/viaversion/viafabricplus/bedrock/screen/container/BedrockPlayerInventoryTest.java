/*
 * Checks that opening the player inventory screen waits for the server. Admitting the screen
 * returns false, leaves no screen open and sends a request on the deferred channel. Echoing the
 * request's opening value back in a ready payload must then show the very same screen instance.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenReady;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockPlayerInventoryTest {

    @Test
    void inventoryScreenWaitsForTheServersReady() {
        // Both registrations are guarded so repeated runs in one JVM never register a payload type
        // twice.
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeContainerPayload.TYPE.id()) == null) BedrockNativeContainers.register();
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(null);
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);
        // Both request channels are announced as accepted, yet the assertion below expects the
        // deferred one to be used.
        ClientNetworking.channels(List.of(PlayerInventoryScreenRequestPayload.TYPE.id(), PlayerInventoryScreenRequestPayload.DEFERRED_TYPE.id()), true);
        // Packets from connecting are cleared so the poll below sees only the request.
        ClientNetworking.SENT.clear();

        final InventoryScreen screen = new InventoryScreen(minecraft.player);
        // false tells the caller not to show the screen now.
        assertFalse(BedrockNativeContainers.admitPlayerScreen(screen));
        assertNull(minecraft.gui.screen());
        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        assertEquals(PlayerInventoryScreenRequestPayload.DEFERRED_TYPE.id(), sent.channel());
        final PlayerInventoryScreenRequest request = PlayerInventoryScreenRequest.TYPE.read(Unpooled.wrappedBuffer(sent.body()));
        assertTrue(request.open());

        final ByteBuf ready = Unpooled.buffer();
        // The ready reply carries request.opening() unchanged; that value links the reply to the
        // waiting screen.
        PlayerInventoryScreenReady.TYPE.write(ready, new PlayerInventoryScreenReady(request.opening()));
        ClientNetworking.receive(PlayerInventoryScreenReadyPayload.TYPE.id(), ByteBufUtil.getBytes(ready));
        assertSame(screen, minecraft.gui.screen());
        // Clears the screen and disconnects so the shared client starts clean for other tests.
        minecraft.gui.setScreen(null);
        ClientNetworking.disconnect();
    }
}
