/*
 * Draws live entities inside native UI boxes and keeps a context per portrait node across frames.
 * prepare runs with each scene root: it rereads the unique id each actor portrait node names and
 * closes the contexts of nodes that left the tree. draw then finds the node's entity, reuses or
 * replaces its context, sets opacity and a camera that follows the pointer, and inside the
 * context's scope tries the pack-based renderer before falling back to the inventory entity
 * drawing. rendererContext must run before pack actors can be drawn, and clear closes every
 * context.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockGuiActorAppearance;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorResources;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorRenderer;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Live entity portraits: the local player, the horse it rides, or the actor an NPC portrait names
 * by its unique id. Each is drawn in its box, turned towards the pointer, under its own Bedrock
 * GUI actor context: an actor the server's packs describe is drawn by the Bedrock GUI actor
 * renderer, any other entity by its own renderer (a player's Bedrock skin renderer reads the
 * context).
 */
public final class NativeUiActorPortraits {
    /**
     * Draws the actors the packs describe; built with the entity renderers.
     */
    private static BedrockGuiActorRenderer renderer;

    /**
     * The Bedrock unique id each actor portrait node shows, resolved per scene.
     */
    private final Map<NativeUiScene.Node, Long> actors = new IdentityHashMap<>();
    /**
     * Each portrait node's context; a new actor, or a new lifetime of it, starts a new one.
     */
    private final Map<NativeUiScene.Node, BedrockGuiActorContext> contexts = new IdentityHashMap<>();

    /**
     * Runs with each new entity renderer context; any previous renderer is cleared before the
     * replacement is built, so one renderer is held at a time.
     */
    public static void rendererContext(final EntityRendererProvider.Context context) {
        if (renderer != null) renderer.clear();
        renderer = new BedrockGuiActorRenderer(context);
    }

    /**
     * Null until rendererContext has run; drawNative then returns false and the entity's own
     * renderer is used.
     */
    public static BedrockGuiActorRenderer renderer() {
        return renderer;
    }

    /**
     * The contexts of portraits no longer in the scene are closed; the others keep playing.
     */
    public void prepare(final NativeUiScene.Node root) {
        // Actor ids are rebuilt from scratch, so a node that lost its portrait or unique_id no
        // longer resolves to an entity.
        this.actors.clear();
        // Nodes are matched by identity, like the map keys, so a context survives only if the very
        // same node object is in the new tree.
        final Set<NativeUiScene.Node> nodes = Collections.newSetFromMap(new IdentityHashMap<>());
        this.collect(root, nodes);
        // Each dropped context is closed inside the removal predicate, once, as it leaves the map.
        this.contexts.entrySet().removeIf(entry -> {
            if (nodes.contains(entry.getKey())) return false;
            entry.getValue().close();
            return true;
        });
    }

    private void collect(final NativeUiScene.Node node, final Set<NativeUiScene.Node> nodes) {
        nodes.add(node);
        // Only a JSON object portrait that has a unique_id qualifies; other portrait nodes resolve
        // to no entity.
        if (node.string("renderer", "").equals("actor_portrait_renderer") && node.properties().get("actor_portrait") instanceof final JsonObject portrait
            && portrait.has("unique_id")) {
            this.actors.put(node, portrait.get("unique_id").getAsLong());
        }
        for (final NativeUiScene.Node child : node.children()) this.collect(child, nodes);
    }

    public void draw(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final float mouseX, final float mouseY, final float partialTick, final float alpha) {
        // Zero or negative alpha draws nothing and leaves the node's context untouched.
        if (alpha <= 0.0F) return;
        final LivingEntity entity = this.entity(box.node());
        // No context is created while the entity cannot be found.
        if (entity == null) return;
        // Example for the scale below: an 80-unit box and a 1.8-block entity give round(80 × 0.45
        // / 0.9) = 40; the 0.5 floor scales anything under one block as if it were one block tall.
        final NativeUiLayout.Rect bounds = box.bounds();
        // The entity is scaled to the box height; a 2-block-tall player fills about 90 percent.
        final int scale = Math.max(1, Math.round(bounds.height() * 0.45F / Math.max(0.5F, entity.getBbHeight() / 2.0F)));
        final BedrockGuiActorContext context = this.context(box.node(), entity);
        // Alpha above 1 is capped, and the same capped value goes to drawNative.
        context.opacity(Math.min(1.0F, alpha));
        // Turned towards the pointer as the Java inventory turns its player.
        final float turn = (float) Math.atan((bounds.x() + bounds.width() / 2.0F - mouseX) / 40.0F);
        // atan over a 40-unit divisor keeps turn and tilt within ±π/2 however far the pointer is;
        // a pointer 40 units left of centre gives atan(1) ≈ 0.785.
        final float tilt = (float) Math.atan((bounds.y() + bounds.height() / 2.0F - mouseY) / 40.0F);
        // Pitch is −20 times the tilt and yaw is 180 plus 40 times the turn, so the 0.785 turn
        // above gives a yaw of about 211.4.
        context.camera(-tilt * 20.0F, 180.0F + turn * 40.0F);
        // Both the native attempt and the fallback run inside this portrait's context scope; the
        // null result is not used.
        context.scoped(() -> {
            if (!this.drawNative(graphics, bounds, scale, Math.min(1.0F, alpha), entity, context, tilt)) {
                // The fallback gets the rounded box edges, the same scale and the same 0.0625
                // offset that drawNative adds above half the entity height.
                InventoryScreen.extractEntityInInventoryFollowsMouse(graphics, Math.round(bounds.x()), Math.round(bounds.y()),
                    Math.round(bounds.x() + bounds.width()), Math.round(bounds.y() + bounds.height()), scale, 0.0625F, mouseX, mouseY, entity);
            }
            return null;
        });
    }

    /**
     * An actor other than a player whose definition the server's packs hold. False leaves the
     * entity to its own renderer, also when its resources cannot be drawn.
     */
    private boolean drawNative(final GuiGraphicsExtractor graphics, final NativeUiLayout.Rect bounds, final int scale, final float opacity, final LivingEntity entity,
                               final BedrockGuiActorContext context, final float tilt) {
        // Players (Avatar) are never drawn here; another entity needs a tracked Bedrock state, an
        // existing renderer and a definition for its identifier.
        final NativeActorMessage.Snapshot snapshot = entity instanceof Avatar ? null : BedrockActorState.state(entity.getUUID());
        final BedrockEntityResources.Definition definition = snapshot == null || renderer == null
            ? null
            : BedrockEntityResources.get(BedrockActorResources.get(), snapshot.identifier());
        if (definition == null) return false;
        try {
            // Appearance and playback come from the context with a builder supplier; the
            // constructor's IOException is wrapped so it can leave the supplier and still be
            // caught below.
            final BedrockGuiActorAppearance appearance = context.resource(definition, "appearance", () -> {
                try {
                    return new BedrockGuiActorAppearance(definition, snapshot.identifier());
                } catch (final IOException invalid) {
                    throw new UncheckedIOException(invalid);
                }
            });
            final BedrockGuiActorAppearance.Playback playback = context.resource(definition, "playback", appearance::playback);
            // The sampled queries are copied into a mutable map so is_in_ui can be set to true.
            final Map<String, Object> queries = new HashMap<>(BedrockActorQueries.sample(entity, snapshot, Map.of()));
            queries.put("is_in_ui", true);
            final BedrockGuiActorAppearance.Frame frame = playback.sample(context.seconds(), new BedrockActorAnimation.Frame(queries, Map.of()));
            // The model is turned about Y by the context's yaw, converted from degrees to radians.
            final BedrockGuiActorRenderer.State state = renderer.extract(appearance, frame, new Matrix4f().rotateY((float) Math.toRadians(context.yaw())), opacity);
            // If this check throws a runtime exception, the catch below sends the caller to the
            // fallback renderer.
            context.requireSupportedEffects();
            final Quaternionf camera = new Quaternionf().rotateX((float) Math.toRadians(tilt * 20.0F));
            // The model pivots at half its bounding-box height plus 0.0625 and is rotated by π
            // about Z, then by the camera tilt about X.
            graphics.entity(state, scale, new Vector3f(0.0F, entity.getBbHeight() / 2.0F + 0.0625F, 0.0F), new Quaternionf().rotateZ((float) Math.PI).mul(camera),
                camera, Math.round(bounds.x()), Math.round(bounds.y()), Math.round(bounds.x() + bounds.width()), Math.round(bounds.y() + bounds.height()));
            return true;
        } catch (final IOException | RuntimeException unsupported) {
            // Any IO or runtime failure while building, sampling or extracting gives false, so a
            // pack that cannot be drawn falls back to the default drawing without breaking the
            // frame.
            return false;
        }
    }

    private BedrockGuiActorContext context(final NativeUiScene.Node node, final Entity entity) {
        final BedrockGuiActorContext current = this.contexts.get(node);
        // A context belongs to both the entity UUID and its current lifetime, so a new lifetime
        // reported for the same UUID replaces the context.
        final UUID lifetime = BedrockActorState.lifetime(entity.getUUID());
        if (current != null && current.owns(entity.getUUID(), lifetime)) return current;
        // The old context is closed before the new one takes the node's entry.
        if (current != null) current.close();
        final BedrockGuiActorContext context = new BedrockGuiActorContext(entity.getUUID(), lifetime);
        this.contexts.put(node, context);
        return context;
    }

    private LivingEntity entity(final NativeUiScene.Node node) {
        final Minecraft client = Minecraft.getInstance();
        if (client.player == null) return null;
        return switch (node.string("renderer", "")) {
            case "live_player_renderer" -> client.player;
            // Only a horse-type vehicle is shown; riding anything else, or nothing, draws nothing.
            case "live_horse_renderer" -> client.player.getVehicle() instanceof final AbstractHorse horse ? horse : null;
            case "actor_portrait_renderer" -> {
                final Long uniqueId = this.actors.get(node);
                final UserConnection user = ViaFabricPlus.api().userConnection();
                // Any missing step gives null: no connection, no id for the node, no tracker, an
                // unknown unique id, no level or no Java entity with that id.
                final EntityTracker tracker = user == null || uniqueId == null ? null : user.get(EntityTracker.class);
                final var actor = tracker == null ? null : tracker.getEntityByUid(uniqueId);
                final Entity entity = actor == null || client.level == null ? null : client.level.getEntity(actor.javaId());
                // Entities that are not living are not drawn.
                yield entity instanceof final LivingEntity living ? living : null;
            }
            default -> null;
        };
    }

    /**
     * Closes every portrait context and forgets all actor ids; the static renderer is kept.
     */
    public void clear() {
        this.actors.clear();
        this.contexts.values().forEach(BedrockGuiActorContext::close);
        this.contexts.clear();
    }
}
