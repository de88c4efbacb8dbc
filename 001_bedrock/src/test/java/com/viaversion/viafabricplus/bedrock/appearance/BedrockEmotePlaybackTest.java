/*
 * Drives a remote player's emote through the client's payload receivers. A policy payload names
 * the player and allows chat lines, then a play payload starts the first built-in emote. The test
 * waits for playback to begin and checks the single chat line that announces it. The policy is
 * received before the play message, so the display name is already known when the emote is
 * announced. Level, player and connection are all set up before any payload arrives.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.EmoteAction;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockEmotePlaybackTest {

    @Test
    void remoteEmoteStartsPlaybackAndIsAnnouncedInChat() throws Exception {
        new ViaFabricPlusBedrock();
        BedrockEmotePlayback.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        // Declares the emote action channel open on this connection before any emote payload is
        // received.
        ClientNetworking.channels(List.of(NativeEmoteActionPayload.TYPE.id()), true);
        final UUID remote = UUID.randomUUID();
        // The policy names the player and lets emote chat lines through.
        final ByteBuf policy = Unpooled.buffer();
        EmoteAction.Policy.TYPE.write(policy, new EmoteAction.Policy(false, remote, "Alex"));
        ClientNetworking.receive(NativeEmotePolicyPayload.TYPE.id(), ByteBufUtil.getBytes(policy));
        final ByteBuf play = Unpooled.buffer();
        // Plays the first of the default emote ids for the remote player; the 40 and 0 are passed
        // to Play as given.
        NativeEmotePayload.write(play, new NativeEmotePayload.Play(remote, UUID.fromString(BedrockCharacterProfiles.defaultEmoteIds().getFirst()), 40, 0));
        ClientNetworking.receive(NativeEmotePayload.TYPE.id(), ByteBufUtil.getBytes(play));

        // The built-in emote loads in the background and starts on the client thread.
        for (int wait = 0; wait < 500 && !BedrockEmotePlayback.playing(remote); wait++) {
            Thread.sleep(10);
            minecraft.runAllTasks();
        }
        assertTrue(BedrockEmotePlayback.playing(remote));
        final List<String> chat = minecraft.gui.chatListener().messages().stream().map(message -> message.getString()).toList();
        // Exactly one line is expected, so an announcement posted twice or not at all fails the
        // test.
        assertEquals(List.of("Alex waves"), chat);
        // Closes the connection opened above.
        ClientNetworking.disconnect();
    }
}
