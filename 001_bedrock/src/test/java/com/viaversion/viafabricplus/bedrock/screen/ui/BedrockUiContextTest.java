/*
 * Checks the lifecycle of a published UI context. Publishing a program under a key returns a
 * generation number. Joining sends one serverbound confirmation that carries that generation and
 * key, while the program stays retrievable by generation. After a disconnect, the lookup for that
 * generation returns null.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class BedrockUiContextTest {

    @Test
    void joinConfirmsThePublishedGenerationAndDisconnectWithdrawsIt() {
        // Registration is skipped when another test in the same JVM has already registered the
        // serverbound payload type.
        if (PayloadTypeRegistry.serverboundPlay().get(NativeUiContextPayload.TYPE.id()) == null) BedrockUiContext.register();
        // A pack with no content is enough here, because only the identity of the program object
        // is checked.
        final JsonUiProgram program = new ResourcePackStorage(List.of(new ResourcePack(new InMemoryContent()))).getJsonUiProgram();
        final int generation = BedrockUiContext.publish("a".repeat(64), program);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);
        // Earlier traffic is cleared so that the first packet polled after join is the
        // confirmation.
        ClientNetworking.SENT.clear();
        ClientNetworking.join();

        final ClientNetworking.Sent sent = ClientNetworking.SENT.poll();
        assertEquals(NativeUiContextPayload.TYPE.id(), sent.channel());
        // The body is decoded with the confirmation's own reader and must hold exactly the
        // published generation and the 64-character key.
        assertEquals(new NativeUiContext.Confirmation(generation, "a".repeat(64)), NativeUiContext.Confirmation.TYPE.read(Unpooled.wrappedBuffer(sent.body())));
        assertSame(program, BedrockUiContext.program(generation));
        ClientNetworking.disconnect();
        // Disconnecting withdraws the published program, so the same generation no longer resolves
        // to it.
        assertNull(BedrockUiContext.program(generation));
    }
}
