/*
 * Checks native form handling end to end. A resource pack's server_form UI is published as a
 * context, and a form message naming that context and form id 7 arrives on the native form
 * channel. The client must then show a NativeUiSceneScreen built from the pack. Clicking a button
 * sends a custom click action with the button's index, while closing a reopened form sends an exit
 * answer instead. drain empties the connection's sent list after each check, so each assertion
 * sees only the packets of its own step.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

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

import net.draberia.viabedrock.api.model.NativeFormMessage;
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

class BedrockNativeFormsTest {

    /**
     * A form with two buttons; their 0-based positions are the button_id values sent back.
     */
    private static final String FORM = "{\"type\": \"form\", \"title\": \"Menu\", \"content\": \"\", \"elements\": ["
        + "{\"type\": \"button\", \"text\": \"First\"}, {\"type\": \"button\", \"text\": \"Second\"}]}";

    @Test
    void formOpensAuthoredScreenAndAnswersClicksAndClose() {
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeFormPayload.TYPE.id()) == null) BedrockNativeForms.register();
        final InMemoryContent content = new InMemoryContent();
        // The manifest uuid forms is the same key passed to publish below.
        content.putString("manifest.json", "{\"header\": {\"uuid\": \"forms\"}}");
        // form_buttons feeds a 1 by 2 grid of form_button templates, each 200 by 30, which fill
        // the grid's 200 by 60 size; each button's label shows #form_button_text.
        content.putString("ui/server_form.json", """
            {"namespace": "server_form",
             "main_screen_content": {"type": "stack_panel", "size": ["100%", "100%c"], "controls": [
               {"buttons": {"type": "grid", "grid_item_template": "server_form.form_button", "collection_name": "form_buttons",
                            "grid_dimensions": [1, 2], "size": [200, 60]}}]},
             "form_button": {"type": "button", "size": [200, 30], "$pressed_button_name": "button.form_button_click", "controls": [
               {"caption": {"type": "label", "text": "#form_button_text"}}]}}""");
        // publish returns the context number written into the form message below.
        final int context = BedrockUiContext.publish("forms", new ResourcePackStorage(List.of(new ResourcePack(content))).getJsonUiProgram());

        final Minecraft minecraft = Minecraft.getInstance();
        final Connection connection = new Connection();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, connection, new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);
        final ByteBuf buffer = Unpooled.buffer();
        // The message carries the context, form id 7 and the form JSON.
        NativeFormMessage.TYPE.write(buffer, new NativeFormMessage(context, 7, FORM));
        ClientNetworking.receive(NativeFormPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));

        final NativeUiSceneScreen screen = assertInstanceOf(NativeUiSceneScreen.class, minecraft.gui.screen());
        final AbstractWidget second = screen.children().stream().map(AbstractWidget.class::cast)
            .filter(widget -> widget.getMessage().getString().equals("Second")).findFirst().orElseThrow();
        // Second is at index 1, so the reply holds button_id 1.
        screen.mouseClicked(new MouseButtonEvent(second.getX() + 5, second.getY() + 5, 1), false);
        assertEquals(List.of(reply(7, "button_id", 1)), drain(connection));
        // Answering a button also closes the form.
        assertNull(minecraft.gui.screen());

        // resetReaderIndex rewinds the already-read buffer, so the same message opens form 7
        // again.
        ClientNetworking.receive(NativeFormPayload.TYPE.id(), ByteBufUtil.getBytes(buffer.resetReaderIndex()));
        minecraft.gui.screen().onClose();
        final CompoundTag exit = new CompoundTag();
        exit.putBoolean("exit", true);
        // Closing without a click sends exit true on the same form identifier.
        assertEquals(List.of(new ServerboundCustomClickActionPacket(Identifier.parse("viabedrock:form/7"), Optional.of(exit))), drain(connection));
        ClientNetworking.disconnect();
    }

    /**
     * Builds the expected answer: a tag with one int entry under key, sent on viabedrock:form/
     * followed by the form id.
     */
    private static ServerboundCustomClickActionPacket reply(final int form, final String key, final int value) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt(key, value);
        return new ServerboundCustomClickActionPacket(Identifier.parse("viabedrock:form/" + form), Optional.of(tag));
    }

    /**
     * The list is copied before clearing, so clearing the connection's list leaves the returned
     * list unchanged.
     */
    private static List<Object> drain(final Connection connection) {
        final List<Object> sent = List.copyOf(connection.sent);
        connection.sent.clear();
        return sent;
    }
}
