/*
 * Drives the emote wheel screen from a connected client and checks which emote play actions it
 * sends. The test registers the emote action channel, delivers a policy payload, then ticks the
 * client until the first two default-wheel emotes report ready. Before each interaction the
 * recorded packets are cleared. A number key or a click on a slot widget must then send exactly
 * one play action for that slot's default emote and close the screen.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.NativeEmoteActionPayload;
import com.viaversion.viafabricplus.bedrock.appearance.NativeEmotePolicyPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.EmoteAction;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockEmoteWheelScreenTest {

    @Test
    void keyAndClickPlayTheirSlotsEmote() throws Exception {
        ClientStart.client();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        // The emote action channel is registered with the networking stub before anything is sent
        // on it.
        ClientNetworking.channels(List.of(NativeEmoteActionPayload.TYPE.id()), true);
        final ByteBuf policy = Unpooled.buffer();
        EmoteAction.Policy.TYPE.write(policy, new EmoteAction.Policy(true, UUID.randomUUID(), ""));
        ClientNetworking.receive(NativeEmotePolicyPayload.TYPE.id(), ByteBufUtil.getBytes(policy));
        // Client ticks load the built-in emotes of the default wheel.
        for (int wait = 0; wait < 500 && !(BedrockEmotePlayback.ready(0) && BedrockEmotePlayback.ready(1)); wait++) {
            Thread.sleep(10);
            minecraft.tick();
        }

        minecraft.gui.setScreen(new BedrockEmoteWheelScreen());
        // Clearing the record leaves plays() with only what the key press sends.
        ClientNetworking.SENT.clear();
        minecraft.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_1, 0));
        // The ticks value is copied from the recorded play, so the check pins down one action with
        // the slot's emote id.
        assertEquals(List.of(new EmoteAction.Play(wheelId(0), plays().getFirst().ticks())), plays());
        assertNull(minecraft.gui.screen());

        minecraft.gui.setScreen(new BedrockEmoteWheelScreen());
        ClientNetworking.SENT.clear();
        // The slots come first among the widgets; the second sits right of the centre.
        final AbstractWidget right = (AbstractWidget) minecraft.gui.screen().children().get(1);
        assertTrue(right.active);
        // The click lands two pixels inside the widget's corner, so it hits that slot.
        minecraft.gui.screen().mouseClicked(new MouseButtonEvent(right.getX() + 2, right.getY() + 2, 1), false);
        assertEquals(List.of(wheelId(1)), plays().stream().map(EmoteAction.Play::emote).toList());
        assertNull(minecraft.gui.screen());
        ClientNetworking.disconnect();
    }

    private static UUID wheelId(final int slot) {
        // A default emote entry is a UUID, optionally followed by a slash and more text; only the
        // part before the first slash is parsed.
        return UUID.fromString(BedrockCharacterProfiles.defaultEmoteIds().get(slot).split("/", 2)[0]);
    }

    private static List<EmoteAction.Play> plays() {
        final List<EmoteAction.Play> plays = new ArrayList<>();
        for (final ClientNetworking.Sent sent : ClientNetworking.SENT) {
            if (!sent.channel().equals(NativeEmoteActionPayload.TYPE.id())) continue;
            // Bodies on the action channel that decode to something other than a play are ignored.
            if (EmoteAction.TYPE.read(Unpooled.wrappedBuffer(sent.body())) instanceof final EmoteAction.Play play) plays.add(play);
        }
        return plays;
    }
}
