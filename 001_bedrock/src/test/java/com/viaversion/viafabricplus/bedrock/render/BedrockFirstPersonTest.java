/*
 * Drives a client through a server resource pack whose player render controller hides the right
 * arm. It then checks that first-person hand rendering follows that controller only while a
 * Bedrock first-person frame is open. The test builds a level, a local player and a connected
 * packet listener, loads the pack, and installs a skin for the local player. It then hands the
 * skin code a renderer context and waits for the player definition before asking for the renderer.
 * Inside submitFirstPerson the callback records the visibility of both hands; outside it the
 * unchanged Java visibility is expected.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viafabricplus.bedrock.ServerPacks;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class BedrockFirstPersonTest {

    @Test
    void firstPersonFrameHidesTheArmTheServerSkinHides() throws Exception {
        // The test client is started before the singleton is read; the level, player and listener
        // below are all attached to that same instance before networking connects.
        ClientStart.client();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        // Kept in a variable because the skin is later delivered through this same connection
        // object.
        final Connection connection = new Connection();
        final ClientPacketListener listener = new ClientPacketListener(minecraft, connection, new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        pack.putString("entity/player.entity.json", """
            {"format_version": "1.10.0", "minecraft:client_entity": {"description": {"identifier": "minecraft:player",
             "materials": {"default": "entity_alphatest"}, "textures": {"default": "textures/entity/steve"},
             "geometry": {"default": "geometry.humanoid.custom"}, "render_controllers": ["controller.render.player.one_armed"]}}}""");
        // The star entry shows every bone and the later rightArm entry hides that one bone, which
        // is why the right hand comes back with its first flag cleared below.
        pack.putString("render_controllers/player.render_controllers.json", """
            {"format_version": "1.8.0", "render_controllers": {"controller.render.player.one_armed": {"geometry": "Geometry.default",
             "materials": [{"*": "Material.default"}], "textures": ["Texture.default"], "part_visibility": [{"*": true}, {"rightArm": false}]}}}""");
        ServerPacks.load(pack);
        minecraft.tick();

        final UUID player = minecraft.player.getUUID();
        // The skin names the same geometry as the pack's player definition and carries a blank 64
        // by 64 image.
        final SkinData skin = new SkinData("skin", "{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB),
            List.of(), null, "", "0.0.0", "", false, false, false, false, "", "skin", "wide", "#0", List.of(), List.of(), false, "", "");
        BedrockPlayerSkins.accept(connection, player, skin);
        // Running the queued client tasks completes the skin's installation before the renderer is
        // looked up.
        minecraft.runAllTasks();
        // Only the resource manager and an empty model set are supplied; the player renderer is
        // built from this context.
        BedrockPlayerSkins.rendererContext(new EntityRendererProvider.Context(null, null, null, null, minecraft.getResourceManager(), new EntityModelSet(Map.of()),
            null, null, null, null, null));
        // The server's player definition loads in the background; the player renderer then takes
        // its animation and render controllers.
        for (int wait = 0; wait < 300 && BedrockEntityResources.get(BedrockActorResources.get(), "minecraft:player") == null; wait++) Thread.sleep(10);
        assertNotNull(BedrockPlayerSkins.renderer(player));

        final AvatarRenderState state = new AvatarRenderState();
        state.skin = BedrockPlayerSkins.skin(player, null);
        final Identifier texture = state.skin.body().texturePath();
        final List<BedrockPlayerSkins.HandVisibility> hands = new ArrayList<>();
        // The callback runs inside the first-person frame. The call passing true gets its first
        // flag cleared by the hidden rightArm, while the call passing false keeps both flags.
        BedrockPlayerSkins.submitFirstPerson(0.0F, state, new FirstPersonHandsAndItemsRenderState(), () -> {
            hands.add(BedrockPlayerSkins.firstPersonHand(texture, true, true));
            hands.add(BedrockPlayerSkins.firstPersonHand(texture, false, true));
        });
        assertEquals(List.of(new BedrockPlayerSkins.HandVisibility(false, true), new BedrockPlayerSkins.HandVisibility(true, true)), hands);
        // Outside the frame the Java visibility stands.
        assertEquals(new BedrockPlayerSkins.HandVisibility(true, true), BedrockPlayerSkins.firstPersonHand(texture, true, true));
        // Ends the session the test opened; the skins test shows that disconnecting also drops
        // installed skins.
        ClientNetworking.disconnect();
    }
}
