/*
 * Checks that a custom UI node with the live_horse_renderer property draws its horse through the
 * Bedrock GUI actor renderer. The test starts the client, loads a server pack that defines a
 * minecraft:horse client entity, puts the player on a horse and receives an actor snapshot for it.
 * It then waits for the horse's entity resources to load. It records every entity draw through an
 * overridden GuiGraphicsExtractor, together with the BedrockGuiActorContext that was current at
 * that moment. Preparing and drawing the portrait must produce one Bedrock actor state, and that
 * state must be tied to the context it was drawn under.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viafabricplus.bedrock.ServerPacks;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorResources;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.level.Level;

import org.joml.Quaternionfc;
import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeUiActorPortraitsTest {

    @Test
    void horsePortraitIsDrawnByTheBedrockGuiActorRendererUnderItsContext() throws Exception {
        // The client is started before anything else, because the steps below rely on the
        // Minecraft instance and its resource manager.
        ClientStart.client();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        // The level is shared by the client and the new player, so the horse created below belongs
        // to the same world.
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        // A bare client entity definition is enough to give minecraft:horse Bedrock entity
        // resources to find later.
        pack.putString("entity/horse.entity.json", """
            {"format_version": "1.10.0", "minecraft:client_entity": {"description": {"identifier": "minecraft:horse"}}}""");
        ServerPacks.load(pack);
        // One client tick is run after loading the pack and before the renderer context is set up.
        minecraft.tick();
        // Only the resource manager and an empty model set are supplied; every other field of the
        // context is null.
        NativeUiActorPortraits.rendererContext(new EntityRendererProvider.Context(null, null, null, null, minecraft.getResourceManager(), new EntityModelSet(Map.of()),
            null, null, null, null, null));
        // AbstractHorse is abstract, so an empty anonymous subclass is made to create a horse in
        // the test level.
        final AbstractHorse horse = new AbstractHorse(new EntityType<>("minecraft:horse", 1.4F, 1.6F), level) {
        };
        // The player is put on the horse before drawing, so a ridden horse exists when the
        // portrait is drawn.
        minecraft.player.startRiding(horse, true, false);
        final ByteBuf buffer = Unpooled.buffer();
        NativeActorMessage.COLOR_TYPE.write(buffer, new NativeActorMessage.Snapshot(horse.getUUID(), UUID.randomUUID(), false, 2L, "minecraft:horse", "", 1.0F,
            Set.of(), 0, 0, null, Map.of(), 2L, 0L, Map.of(), new NativeActorMessage.Colors(0, 0)));
        // receive must report true, which shows the colour channel handled the snapshot for the
        // horse's UUID.
        assertTrue(ClientNetworking.receive(Identifier.parse(NativeActorMessage.COLOR_CHANNEL), ByteBufUtil.getBytes(buffer)));
        // The horse's resources are not expected to be ready at once, so the loop checks up to 300
        // times, sleeping 10 ms each time (about 3 seconds), and continues either way.
        for (int wait = 0; wait < 300 && BedrockEntityResources.get(BedrockActorResources.get(), "minecraft:horse") == null; wait++) Thread.sleep(10);

        final List<EntityRenderState> pictures = new ArrayList<>();
        final List<BedrockGuiActorContext> contexts = new ArrayList<>();
        // The override records each entity state and the context current at that moment instead of
        // drawing, so the test can inspect both afterwards.
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0) {
            @Override
            public void entity(final EntityRenderState state, final float scale, final Vector3fc translation, final Quaternionfc rotation,
                               final Quaternionfc overrideCameraRotation, final int left, final int top, final int right, final int bottom) {
                pictures.add(state);
                contexts.add(BedrockGuiActorContext.current());
            }
        };
        final JsonObject properties = new JsonObject();
        properties.addProperty("renderer", "live_horse_renderer");
        // The renderer property is what marks this custom node as a horse portrait.
        final NativeUiScene.Node node = new NativeUiScene.Node("horse", "custom", properties, List.of(), 0);
        final NativeUiLayout.Rect bounds = new NativeUiLayout.Rect(10.0F, 10.0F, 40.0F, 60.0F);
        final NativeUiActorPortraits portraits = new NativeUiActorPortraits();
        // prepare is called on the node before draw, in the order the test uses.
        portraits.prepare(node);
        // The same 10,10 40x60 rectangle is used for every bounds slot of the box.
        portraits.draw(graphics, new NativeUiLayout.Box(node, bounds, bounds, bounds, bounds, 0.0F, List.of()), 100.0F, 40.0F, 0.0F, 1.0F);

        // Exactly one entity draw must happen, and its state must come from the Bedrock GUI actor
        // renderer.
        assertEquals(1, pictures.size());
        assertInstanceOf(BedrockGuiActorRenderer.State.class, pictures.getFirst());
        // The state was extracted under the portrait's context, which turned it towards the pointer.
        assertNotNull(contexts.getFirst());
        // The context recorded for the state must equal the context that was current while the
        // state was extracted.
        assertEquals(contexts.getFirst(), BedrockGuiActorContext.frame(pictures.getFirst()));
        assertTrue(contexts.getFirst().yaw() < 180.0F, String.valueOf(contexts.getFirst().yaw()));
        ClientNetworking.disconnect();
    }
}
