/*
 * Checks that an NPC dialogue sent over the client network channel opens a native UI scene and
 * that clicking one of its buttons answers with that button's id. The test builds a resource pack
 * holding an NPC screen layout and publishes its UI program to get a context number. It then wires
 * a fake client, player and connection, and feeds the encoded dialogue message in as raw payload
 * bytes. The expected result is exactly one custom click packet on the session's response id,
 * after which the screen is closed.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;
import com.viaversion.viaversion.libs.gson.JsonObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;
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

class BedrockNativeNpcsTest {

    @Test
    void dialogueButtonAnswersWithItsAction() {
        // The entry point is built only when impl() reports none, because tests in the same JVM
        // share this state and may already have made one.
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        // Registration is skipped when the dialogue payload type is already known, because another
        // test in the same run may have registered it first.
        if (PayloadTypeRegistry.clientboundPlay().get(NativeNpcDialoguePayload.TYPE.id()) == null) BedrockNativeNpcs.register();
        final InMemoryContent content = new InMemoryContent();
        content.putString("manifest.json", "{\"header\": {\"uuid\": \"npc\"}}");
        // The layout is a grid of buttons cloned from student_button, and each caption reads its
        // text from the student_buttons_collection entry at its own position.
        content.putString("ui/npc_interact_screen.json", """
            {"namespace": "npc_interact",
             "npc_screen_contents": {"type": "panel", "controls": [
               {"buttons": {"type": "grid", "grid_item_template": "npc_interact.student_button", "collection_name": "student_buttons_collection",
                            "grid_dimension_binding": "#student_button_grid_dimensions", "size": [300, 30],
                            "bindings": [{"binding_name": "#student_button_grid_dimensions"}]}}]},
             "student_button": {"type": "button", "size": [100, 30], "$pressed_button_name": "button.student_button", "controls": [
               {"caption": {"type": "label", "text": "#student_button_text", "bindings": [{"binding_name": "#student_button_text", "binding_type": "collection", "binding_collection_name": "student_buttons_collection"}]}}]}}""");
        // The returned context number travels inside the dialogue message so that the receiving
        // side can find this pack's UI program again.
        final int context = BedrockUiContext.publish("npc", new ResourcePackStorage(List.of(new ResourcePack(content))).getJsonUiProgram());
        // The button ids 0 and 2 are not consecutive. Leave sits at list position 1 but has id 2,
        // so the expected answer shows that the id is sent and not the position.
        final JsonObject inputs = NpcDialogueUi.dialogueInputs(new NpcDialogueStorage.Session(5L, 6L, "scene", "viabedrock:npc/5",
            List.of(new NpcDialogueStorage.Button(0, "Trade", null), new NpcDialogueStorage.Button(2, "Leave", null)), false), "Villager", "Hello", 0, new JsonObject());

        final Minecraft minecraft = Minecraft.getInstance();
        // The test keeps this connection because its sent list is what the final assertion
        // inspects.
        final Connection connection = new Connection();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, connection, new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);
        final ByteBuf buffer = Unpooled.buffer();
        // The message is encoded exactly as it would arrive on the wire and then handed to receive
        // as a plain byte array.
        NativeNpcDialogueMessage.TYPE.write(buffer, new NativeNpcDialogueMessage(context, "viabedrock:npc/5", inputs.toString()));
        ClientNetworking.receive(NativeNpcDialoguePayload.TYPE.id(), ByteBufUtil.getBytes(buffer));

        final NativeUiSceneScreen screen = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
        // Every child is cast to AbstractWidget, so a child of any other type would fail the cast.
        // The button is found by its visible caption, which the collection binding filled in.
        final AbstractWidget leave = screen.children().stream().map(AbstractWidget.class::cast)
            .filter(widget -> widget.getMessage().getString().equals("Leave")).findFirst().orElseThrow();
        // The click lands 5 pixels inside the widget's top-left corner so that it falls within the
        // widget's bounds.
        screen.mouseClicked(new MouseButtonEvent(leave.getX() + 5, leave.getY() + 5, 1), false);
        final CompoundTag answer = new CompoundTag();
        answer.putInt("button_id", 2);
        // The list must hold this one packet and nothing else: button_id 2 on the session's
        // response id viabedrock:npc/5.
        assertEquals(List.of(new ServerboundCustomClickActionPacket(Identifier.parse("viabedrock:npc/5"), Optional.of(answer))), List.copyOf(connection.sent));
        assertNull(minecraft.gui.screen());
        // Disconnecting resets the shared client networking state so that later tests start
        // without this listener.
        ClientNetworking.disconnect();
    }
}
