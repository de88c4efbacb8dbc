package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

/**
 * Live entity portraits: the local player, the horse it rides, or the actor an NPC portrait names
 * by its unique id. Each is drawn in its box, turned towards the pointer.
 */
public final class NativeUiActorPortraits {
    /**
     * The Bedrock unique id each actor portrait node shows, resolved per scene.
     */
    private final Map<NativeUiScene.Node, Long> actors = new IdentityHashMap<>();

    public void prepare(final NativeUiScene.Node root) {
        this.actors.clear();
        this.collect(root);
    }

    private void collect(final NativeUiScene.Node node) {
        if (node.string("renderer", "").equals("actor_portrait_renderer") && node.properties().get("actor_portrait") instanceof final JsonObject portrait
            && portrait.has("unique_id")) {
            this.actors.put(node, portrait.get("unique_id").getAsLong());
        }
        for (final NativeUiScene.Node child : node.children()) this.collect(child);
    }

    public void draw(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float mouseX, final float mouseY, final float partialTick, final float alpha) {
        if (alpha <= 0.0F) return;
        final LivingEntity entity = this.entity(box.node());
        if (entity == null) return;
        final NativeUiLayout.Rect bounds = box.bounds();
        // The entity is scaled to the box height; a 2-block-tall player fills about 90 percent.
        final int scale = Math.max(1, Math.round(bounds.height() * 0.45F / Math.max(0.5F, entity.getBbHeight() / 2.0F)));
        InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, Math.round(bounds.x()), Math.round(bounds.y()),
            Math.round(bounds.x() + bounds.width()), Math.round(bounds.y() + bounds.height()), scale, 0.0625F, mouseX, mouseY, entity);
    }

    private LivingEntity entity(final NativeUiScene.Node node) {
        final Minecraft client = Minecraft.getInstance();
        if (client.player == null) return null;
        return switch (node.string("renderer", "")) {
            case "live_player_renderer" -> client.player;
            case "live_horse_renderer" -> client.player.getVehicle() instanceof final AbstractHorse horse ? horse : null;
            case "actor_portrait_renderer" -> {
                final Long uniqueId = this.actors.get(node);
                final UserConnection user = ViaFabricPlus.api().userConnection();
                final EntityTracker tracker = user == null || uniqueId == null ? null : user.get(EntityTracker.class);
                final var actor = tracker == null ? null : tracker.getEntityByUid(uniqueId);
                final Entity entity = actor == null || client.level == null ? null : client.level.getEntity(actor.javaId());
                yield entity instanceof final LivingEntity living ? living : null;
            }
            default -> null;
        };
    }

    public void clear() {
        this.actors.clear();
    }
}
