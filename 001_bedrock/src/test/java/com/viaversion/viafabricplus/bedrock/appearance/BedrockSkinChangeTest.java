/*
 * Uploads a stored appearance through BedrockSkinChange.request and checks both halves of the
 * exchange. The skin leaves as fragments on the skin change channel, and the returned future
 * completes only after a matching result payload arrives. SENT is cleared before the request, so
 * only this upload's outgoing payloads are decoded.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.draberia.viabedrock.api.model.NativeSkinChange;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockSkinChangeTest {

    @Test
    void storedSkinIsUploadedAndConfirmedByTheServer() {
        new ViaFabricPlusBedrock();
        BedrockSkinChange.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        // Declares the skin change channel open before the request, so the fragments have a
        // channel to go out on.
        ClientNetworking.channels(List.of(NativeSkinChangePayload.TYPE.id()), true);
        ClientNetworking.SENT.clear();
        // A blank 64x64 ARGB image with classic and wide names and a humanoid custom geometry; the
        // remaining arguments are null, an empty string and an empty list.
        final BedrockAppearanceStore.Appearance appearance = new BedrockAppearanceStore.Appearance(new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB),
                "classic", "wide", "{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}", null, null, null, "", List.of());

        final CompletableFuture<Boolean> confirmed = BedrockSkinChange.request(appearance);

        // The encoded skin leaves in fragments of one request.
        final List<NativeSkinChange> fragments = ClientNetworking.SENT.stream()
                .filter(sent -> sent.channel().equals(NativeSkinChangePayload.TYPE.id()))
                .map(sent -> NativeSkinChange.TYPE.read(Unpooled.wrappedBuffer(sent.body())))
                .toList();
        assertFalse(fragments.isEmpty());
        // The fragments' data lengths must add up to the totalLength the first fragment announces,
        // e.g. pieces of 1000 and 234 bytes for a total of 1234.
        assertEquals(fragments.getFirst().totalLength(), fragments.stream().mapToInt(fragment -> fragment.data().length).sum());
        // Until the server answers, the future must still be pending.
        assertFalse(confirmed.isDone());
        final ByteBuf result = Unpooled.buffer();
        // The result echoes the first fragment's request id, which ties the answer to this upload;
        // true marks success.
        NativeSkinChange.Result.TYPE.write(result, new NativeSkinChange.Result(fragments.getFirst().request(), true));
        ClientNetworking.receive(NativeSkinChangeResultPayload.TYPE.id(), ByteBufUtil.getBytes(result));
        // getNow(false) returns false on a pending future, so this passes only if receiving the
        // result completed it right away.
        assertTrue(confirmed.getNow(false));
        ClientNetworking.disconnect();
    }
}
