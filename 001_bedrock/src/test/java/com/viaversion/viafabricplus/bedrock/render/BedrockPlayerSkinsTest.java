/*
 * Follows a server-sent skin end to end. The skin is encoded and split into fragments, and each
 * fragment is written to a buffer and fed through the client receiver on the native skin fragment
 * channel. After queued client tasks run, the player's skin replaces the fallback. Disconnecting
 * and running tasks again brings the fallback back.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

class BedrockPlayerSkinsTest {

    @Test
    void receivedSkinIsInstalledForItsPlayerUntilDisconnect() {
        ClientStart.client();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        final UUID remote = UUID.randomUUID();
        final SkinData skin = new SkinData("skin", "{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB),
            List.of(), null, "", "0.0.0", "", false, false, false, false, "", "skin", "wide", "#0", List.of(), List.of(), false, "", "");
        // A fallback with all parts null is enough, because with no skin installed skin() hands
        // this very object back, as assertSame checks.
        final PlayerSkin fallback = PlayerSkin.insecure(null, null, null, null);
        assertSame(fallback, BedrockPlayerSkins.skin(remote, fallback));

        // Each fragment is serialised with the fragment codec and delivered as raw bytes, the form
        // the payload channel carries.
        NativeSkinFragment.split(remote, false, NativeSkinFragment.encode(skin), fragment -> {
            final ByteBuf buffer = Unpooled.buffer();
            NativeSkinFragment.TYPE.write(buffer, fragment);
            ClientNetworking.receive(NativeSkinFragmentPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));
        });
        // The installed skin is only checked after queued client tasks have run.
        minecraft.runAllTasks();
        assertNotSame(fallback, BedrockPlayerSkins.skin(remote, fallback));

        ClientNetworking.disconnect();
        // Tasks are run again so that cleanup following the disconnect has happened before the
        // fallback is expected back.
        minecraft.runAllTasks();
        assertSame(fallback, BedrockPlayerSkins.skin(remote, fallback));
    }
}
