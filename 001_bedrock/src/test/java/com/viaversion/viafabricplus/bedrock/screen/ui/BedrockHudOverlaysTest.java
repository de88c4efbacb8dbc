/*
 * Covers the native HUD overlays in two ways. The first test sends a title through the network
 * payload and checks that it clears the vanilla HUD title already showing. The second drives
 * NativeHudOverlayState directly, without any networking, to check that the first boss-bar root
 * message is accepted and stays active while ticks pass. Both build a hud_screen.json pack in
 * memory and resolve it into a JsonUiProgram.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeHudInputs;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockHudOverlaysTest {

    @Test
    void nativeTitleReplacesTheVanillaOne() {
        // These guards avoid building the entry point twice or registering twice when other tests
        // in the same JVM have already done so.
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeHudPayload.TYPE.id()) == null) BedrockHudOverlays.register();
        final InMemoryContent content = new InMemoryContent();
        // The factory maps the hud_title_text control id to the hud.title_text label, whose text
        // comes from the $title_text variable.
        content.putString("ui/hud_screen.json", """
            {"namespace": "hud",
             "root_panel": {"type": "panel", "controls": [{"title": {"type": "panel",
               "factory": {"name": "hud_title_text_factory", "control_ids": {"hud_title_text": "text@hud.title_text"}}}}]},
             "title_text": {"type": "label", "text": "$title_text"}}""");
        final int context = BedrockUiContext.publish("hud", new ResourcePackStorage(List.of(new ResourcePack(content))).getJsonUiProgram());

        final Minecraft minecraft = Minecraft.getInstance();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false)), listener);
        ClientNetworking.connect(listener, minecraft);
        // A vanilla title is set first so that the null check at the end proves the native title
        // removed it.
        minecraft.gui.hud.setTitle(Component.literal("Vanilla"));
        final ByteBuf buffer = Unpooled.buffer();
        NativeHudInputs.TYPE.write(buffer, new NativeHudInputs(context, NativeHudInputs.Kind.TITLE,
            NativeHudInputs.title("Hello", "", 10, 70, 20).toString(), true, 100));
        ClientNetworking.receive(NativeHudPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));
        // Once the native title payload has been handled, the vanilla HUD is left with no title of
        // its own.
        assertNull(minecraft.gui.hud.title());
        ClientNetworking.disconnect();
    }

    @Test
    void firstBossRootKeepsTheBarsShown() {
        // This test needs no registration or connection, because it calls the overlay state
        // directly.
        final InMemoryContent content = new InMemoryContent();
        // The grid draws one hud.bar label per entry in the boss_bars collection, and each label
        // reads #bossName from its own entry.
        content.putString("ui/hud_screen.json", """
            {"namespace": "hud",
             "root_panel": {"type": "panel", "controls": [{"grid": {"type": "grid", "grid_item_template": "hud.bar", "collection_name": "boss_bars",
               "bindings": [{"binding_name": "#boss_grid_dimension", "binding_name_override": "#grid_dimensions"}]}}]},
             "bar": {"type": "label", "text": "#bossName", "bindings": [{"binding_name": "#bossName", "binding_type": "collection", "binding_collection_name": "boss_bars"}]}}""");
        final JsonUiProgram program = new ResourcePackStorage(List.of(new ResourcePack(content))).getJsonUiProgram();
        // One boss bar is described here, named Wither with progress 0.75.
        final String root = NativeHudInputs.root(List.of("Wither"), List.of(0.75F), "", "", null).toString();
        final NativeHudOverlayState state = new NativeHudOverlayState();

        // As the translator sends the first root: a restart for the longest a message lasts.
        assertTrue(state.accept(new NativeHudInputs(1, NativeHudInputs.Kind.ROOT, root, true, 216_000).resolve(program)));
        // A hundred calls to tick() fall far short of the 216_000 the message carries, so the
        // overlay must still be active afterwards.
        for (int tick = 0; tick < 100; tick++) state.tick();
        assertTrue(state.active());
    }
}
