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

class BedrockHudOverlaysTest {

    @Test
    void nativeTitleReplacesTheVanillaOne() {
        if (ViaFabricPlusBedrock.impl() == null) new ViaFabricPlusBedrock();
        if (PayloadTypeRegistry.clientboundPlay().get(NativeHudPayload.TYPE.id()) == null) BedrockHudOverlays.register();
        final InMemoryContent content = new InMemoryContent();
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
        minecraft.gui.hud.setTitle(Component.literal("Vanilla"));
        final ByteBuf buffer = Unpooled.buffer();
        NativeHudInputs.TYPE.write(buffer, new NativeHudInputs(context, NativeHudInputs.Kind.TITLE,
            NativeHudInputs.title("Hello", "", 10, 70, 20).toString(), true, 100));
        ClientNetworking.receive(NativeHudPayload.TYPE.id(), ByteBufUtil.getBytes(buffer));
        assertNull(minecraft.gui.hud.title());
        ClientNetworking.disconnect();
    }
}
