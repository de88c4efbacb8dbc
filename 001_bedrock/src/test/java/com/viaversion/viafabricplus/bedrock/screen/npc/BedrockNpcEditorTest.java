/*
 * Checks that the NPC editor, opened from an editor payload, sends an add-action update and then
 * closes one level at a time. The pack defines only an Add button, and the editor message starts
 * with an empty action list. Clicking Add must send a single update and keep the same screen open.
 * The first close must send nothing, and the second must send an exit packet and clear the screen.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class BedrockNpcEditorTest {

    @Test
    void editorAddsAnActionAndBacksOutStepByStep() {
        // Both guards keep the test from building the entry point twice or registering payloads
        // twice when other tests in the same JVM have already done so.
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeNpcEditorPayload.TYPE.id()) == null) BedrockNativeNpcs.register();
        final InMemoryContent content = new InMemoryContent();
        content.putString("manifest.json", "{\"header\": {\"uuid\": \"npc\"}}");
        // The single button's pressed name is button.add_action, and its caption text "Add" is
        // what the widget search below matches.
        content.putString("ui/npc_interact_screen.json", """
            {"namespace": "npc_interact",
             "npc_screen_contents": {"type": "panel", "controls": [
               {"add": {"type": "button", "size": [100, 30], "$pressed_button_name": "button.add_action", "controls": [
                 {"caption": {"type": "label", "text": "Add"}}]}}]}}""");
        final int context = BedrockUiContext.publish("npc", new ResourcePackStorage(List.of(new ResourcePack(content))).getJsonUiProgram());

        final Minecraft minecraft = Minecraft.getInstance();
        final Connection connection = new Connection();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, connection, new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);
        final ByteBuf buffer = Unpooled.buffer();
        // The editor receives the same NativeNpcDialogueMessage encoding as the dialogue does;
        // only the channel id at receive differs. The empty actions list decides where the new
        // action goes.
        NativeNpcDialogueMessage.TYPE.write(buffer, new NativeNpcDialogueMessage(context, "viabedrock:npc/5",
            "{\"response_id\": \"viabedrock:npc/5\", \"name\": \"Villager\", \"text\": \"Hello\", \"actions\": []}"));
        ClientNetworking.receive(NativeNpcEditorPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));

        final NativeUiSceneScreen screen = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
        final AbstractWidget add = screen.children().stream().map(AbstractWidget.class::cast)
            .filter(widget -> widget.getMessage().getString().equals("Add")).findFirst().orElseThrow();
        screen.mouseClicked(new MouseButtonEvent(add.getX() + 5, add.getY() + 5, 1), false);
        // With no existing actions, the new action goes at index 0. The data field carries a JSON
        // array with one action whose button_name and text are empty and whose type is 1.
        final CompoundTag update = new CompoundTag();
        update.putInt("edit_type", 0);
        update.putString("data", "[{\"button_name\":\"\",\"text\":\"\",\"type\":1}]");
        update.putInt("action_index", 0);
        // The packets are compared as a list, so an extra or missing update packet would also fail
        // the test.
        assertEquals(List.of(click(update)), List.copyOf(connection.sent));
        // The editor stays open on its new action page.
        assertSame(screen, minecraft.gui.screen());

        // The add packet is cleared so that the close checks below see only what closing sends.
        connection.sent.clear();
        // Closing first backs out of the action page, then leaves the editor with an exit.
        screen.onClose();
        assertSame(screen, minecraft.gui.screen());
        assertEquals(List.of(), List.copyOf(connection.sent));
        screen.onClose();
        // The exit packet carries only exit=true on the same response id.
        final CompoundTag exit = new CompoundTag();
        exit.putBoolean("exit", true);
        assertEquals(List.of(click(exit)), List.copyOf(connection.sent));
        assertNull(minecraft.gui.screen());
        ClientNetworking.disconnect();
    }

    /**
     * Builds the expected custom click packet on the NPC's response id viabedrock:npc/5, wrapping
     * the given tag as its payload.
     */
    private static ServerboundCustomClickActionPacket click(final CompoundTag tag) {
        return new ServerboundCustomClickActionPacket(Identifier.parse("viabedrock:npc/5"), Optional.of(tag));
    }
}
