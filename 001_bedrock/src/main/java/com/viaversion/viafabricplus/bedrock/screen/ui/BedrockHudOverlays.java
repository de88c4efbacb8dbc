/*
 * Keeps one overlay state for each HUD kind, fills those states from server payloads, and draws
 * them when HUD rendering asks for a kind. The register method sets up three hooks: a payload
 * receiver for each new connection, a disconnect hook that bumps a generation counter and clears
 * everything, and a per-tick advance. A payload is applied on the client thread only if it still
 * belongs to the live connection and to the same generation. Drawing builds the renderer and image
 * cache on first use, and rebuilds them when the client's resource manager instance changes.
 * Whenever the set of active overlays changes, the renderer is told to keep text caches only for
 * the active scene roots.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

import org.jspecify.annotations.Nullable;

public final class BedrockHudOverlays {
    /**
     * Filled for every Kind in the static block, so states.get(kind) never returns null. Only CHAT
     * is built with retainExpired set, so only chat keeps its scene after it expires.
     */
    private static final Map<NativeHudPayload.Kind, NativeHudOverlayState> states = new EnumMap<>(NativeHudPayload.Kind.class);
    private static @Nullable NativeUiImages images;
    private static @Nullable NativeUiRenderer renderer;
    private static @Nullable String reportedMissing;
    private static @Nullable Object resourceManager;
    /**
     * Incremented on each disconnect. accept captures it when a payload arrives, so tasks queued
     * before a disconnect are dropped when they finally run.
     */
    private static long generation;

    static {
        for (NativeHudPayload.Kind kind : NativeHudPayload.Kind.values()) {
            states.put(kind, new NativeHudOverlayState(kind == NativeHudPayload.Kind.CHAT));
        }
    }

    private BedrockHudOverlays() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeHudPayload.TYPE, NativeHudPayload.CODEC);
        // The receiver is registered inside INIT, so each connection gets a receiver bound to its
        // own Connection, which accept later compares against the current one.
        ClientPlayConnectionEvents.INIT.register((listener, client) ->
                ClientPlayNetworking.registerReceiver(NativeHudPayload.TYPE, (payload, context) -> accept(listener.getConnection(), payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            generation++;
            clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> tick());
    }

    private static void accept(final Connection owner, final NativeHudPayload payload) {
        final long received = generation;
        final Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            // Drops the payload if a disconnect happened since receipt, if there is no connection
            // now, or if the current connection is not the sender's or is closed.
            if (received != generation || client.getConnection() == null
                || client.getConnection().getConnection() != owner || !owner.isConnected()) {
                return;
            }
            final NativeHudOverlayState state = states.get(payload.kind());
            // Returns null when the UI context has been republished under a newer generation or
            // cleared since the server sent this payload, and the payload is then ignored.
            final JsonUiProgram program = BedrockUiContext.program(payload.inputs().context());
            if (program == null) return;
            try {
                // False means a non-restart message arrived for an expired overlay that does not
                // retain its scene, so nothing changed and no cleanup is needed.
                if (!state.accept(payload.inputs().resolve(program))) return;
                // Publishing or expiring any HUD changes the union, while ordinary ticking does not.
                retainTextCaches();
                // After a native title or action bar is accepted, the vanilla title or overlay
                // message is cleared.
                switch (payload.kind()) {
                    case TITLE -> client.gui.hud.clearTitles();
                    case ACTIONBAR -> client.gui.hud.setOverlayMessage(Component.empty(), false);
                    default -> {
                    }
                }
            } catch (final RuntimeException invalid) {
                state.clear();
                retainTextCaches();
                ViaFabricPlusBedrock.impl().logger().warn("Could not display native HUD " + payload.kind(), invalid);
            }
        });
    }

    /**
     * Each state's active flag is read before its tick, so only an active-to-inactive change
     * triggers a retain. For example, a title with a 40-tick lifetime expires on its 40th tick and
     * causes one retain.
     */
    public static void tick() {
        boolean retired = false;
        for (NativeHudOverlayState state : states.values()) {
            final boolean active = state.active();
            state.tick();
            retired |= active && !state.active();
        }
        if (retired) retainTextCaches();
    }

    /**
     * Does nothing until draw has built a renderer.
     */
    private static void retainTextCaches() {
        if (renderer != null) renderer.retain(states.values().stream()
            .filter(NativeHudOverlayState::active).map(state -> state.scene().root()).toList());
    }

    /**
     * Returns false when the kind is inactive or rendering failed, and true after the overlay has
     * been drawn.
     */
    public static boolean draw(final NativeHudPayload.Kind kind, final GuiGraphicsExtractor graphics, final DeltaTracker tickCounter) {
        final NativeHudOverlayState state = states.get(kind);
        if (!state.active()) return false;

        final Minecraft client = Minecraft.getInstance();
        try {
            // The resource manager is compared by identity, so a new instance closes the old
            // renderer and images and builds fresh ones.
            if (renderer == null || resourceManager != client.getResourceManager()) {
                closeResources();
                resourceManager = client.getResourceManager();
                images = new NativeUiImages();
                renderer = new NativeUiRenderer(client.font, images);
            }
            final NativeUiViewport viewport = NativeUiViewport.current();
            // Animation time is the elapsed ticks plus the partial tick, converted to nanoseconds.
            final long now = state.time(tickCounter.getGameTimeDeltaPartialTick(false));
            state.animations().advance(state.scene().root(), now);
            // The state caches the layout and reuses it while the renderer, viewport size and
            // image revision stay the same.
            final var layout = state.layout(renderer, viewport.width(), viewport.height(), images.revision());
            final var draws = NativeUiPresentation.draws(layout, box -> false,
                node -> state.animations().opacityAt(node, now));

            // The matrix is popped in a finally block, so a throwing draw still leaves the pose
            // stack balanced.
            graphics.pose().pushMatrix();
            try {
                graphics.pose().scale(viewport.renderScale(), viewport.renderScale());
                for (NativeUiPresentation.Draw draw : draws) {
                    // Fully transparent or zero-area boxes are skipped before any scissor is
                    // enabled.
                    if (draw.alpha() <= 0f || draw.box().visibleBounds().width() <= 0f || draw.box().visibleBounds().height() <= 0f) continue;
                    NativeUiLayout.Rect clip = draw.box().clip();
                    NativeUiScissor.enable(graphics, clip);
                    try {
                        renderer.draw(graphics, draw, state.animations());
                    } finally {
                        graphics.disableScissor();
                    }
                }
            } finally {
                graphics.pose().popMatrix();
            }

            final String missing = images.missing();
            // Logs each distinct missing texture name once; the same name on later frames is not
            // logged again.
            if (missing != null && !missing.equals(reportedMissing)) {
                reportedMissing = missing;
                ViaFabricPlusBedrock.impl().logger().warn("Native HUD " + kind + " drew missing_texture for absent " + missing);
            }
            return true;
        } catch (final RuntimeException invalid) {
            // Clearing the kind after a render failure stops it from failing again on every frame.
            state.clear();
            retainTextCaches();
            ViaFabricPlusBedrock.impl().logger().warn("Could not render native HUD " + kind, invalid);
            return false;
        }
    }

    private static void closeResources() {
        if (renderer != null) renderer.close();
        if (images != null) images.close();
        renderer = null;
        images = null;
        // Nulling resourceManager makes the next draw rebuild the renderer and images.
        resourceManager = null;
    }

    public static void resourcesReloaded() {
        closeResources();
    }

    public static void clear() {
        // Clears every kind, including the retained chat scene.
        for (NativeHudOverlayState state : states.values()) state.clear();
        closeResources();
    }
}
