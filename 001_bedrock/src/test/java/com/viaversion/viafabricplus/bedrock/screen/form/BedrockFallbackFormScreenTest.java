/*
 * Checks that a fallback form answers a button click exactly once. Clicking the second button
 * sends one custom click action on viabedrock:form/7 whose tag holds button_id 1, and the click
 * closes the screen. A later close sends nothing more.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.mojang.authlib.GameProfile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class BedrockFallbackFormScreenTest {

    @Test
    void fallbackButtonAnswersOnceWithItsSourceIndex() {
        final Minecraft minecraft = Minecraft.getInstance();
        final Connection connection = new Connection();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, connection, new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        // The fallback object has a title, content and two buttons; the button_id in the answer is
        // the button's position in this list, counted from 0.
        final BedrockFormScene.Fallback form = BedrockFormScene.fallback("""
            {"fallback": {"title": "Menu", "content": "Pick one", "buttons": [{"text": "First"}, {"text": "Second"}]}}""");
        // 7 is the form id, and it becomes the suffix of the answer's identifier.
        final BedrockFallbackFormScreen screen = new BedrockFallbackFormScreen(listener, 7, form);
        minecraft.gui.setScreen(screen);

        final AbstractWidget second = screen.children().stream().map(AbstractWidget.class::cast)
            .filter(widget -> widget.getMessage().getString().equals("Second")).findFirst().orElseThrow();
        // The click lands 5 pixels inside the widget's top-left corner, so it hits the button
        // wherever the layout placed it.
        screen.mouseClicked(new MouseButtonEvent(second.getX() + 5, second.getY() + 5, 1), false);
        final CompoundTag answer = new CompoundTag();
        answer.putInt("button_id", 1);
        assertEquals(List.of(new ServerboundCustomClickActionPacket(Identifier.parse("viabedrock:form/7"), Optional.of(answer))), List.copyOf(connection.sent));
        assertNull(minecraft.gui.screen());
        // A close after the answer sends no exit.
        screen.onClose();
        // The only packet is still the button answer.
        assertEquals(1, connection.sent.size());
    }
}
