/*
 * A reload listener that builds a JSON UI program from the accepted Bedrock resource sources,
 * publishes it under a rising generation number, and sends a confirmation to the server. HUD
 * payloads name a generation, and program(generation) returns the program only for the current
 * one, so stale references resolve to null. prepare reuses the last build when the source token is
 * unchanged, and apply publishes the result and confirms it, or withdraws when there is nothing to
 * publish. Joining a server resends the confirmation, and disconnecting clears the published
 * state.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;

public final class BedrockUiContext extends SimplePreparableReloadListener<BedrockUiContext.Prepared> {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock UI context");
    /**
     * Holds the published generation, token and program as one reference, replaced as a whole.
     */
    private static final AtomicReference<State> STATE = new AtomicReference<>();
    /**
     * Incremented under the class lock on every publish and never reset, so generation numbers are
     * not reused across reloads or reconnects.
     */
    private static int generations;
    /**
     * The last built program, reused when the token matches; clear leaves it in place.
     */
    private static @Nullable Prepared retained;

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(NativeUiContextPayload.TYPE, NativeUiContextPayload.CODEC);
        // On join, sends the current confirmation, or a withdrawal if nothing is published.
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> confirm());
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> clear());
    }

    public static @Nullable JsonUiProgram program(final int generation) {
        final State state = STATE.get();
        return state != null && state.generation == generation ? state.program : null;
    }

    public static void clear() {
        STATE.set(null);
    }

    @Override
    protected Prepared prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        try {
            final var source = BedrockAcceptedResources.source(resources);
            // With no source or archive, the result is null, which apply treats as a withdrawal.
            if (source == null) return null;
            final String token = NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(source.index()));
            final NativeActorLibrary.Archive archive = BedrockAcceptedResources.archive(source).orElse(null);
            if (archive == null) return null;
            synchronized (BedrockUiContext.class) {
                // A matching token returns the earlier build without rebuilding. The lock is held
                // only around reads and writes of retained, not during the build.
                if (retained != null && retained.token.equals(token)) return retained;
            }
            final Prepared prepared = new Prepared(token, NativeUiContext.program(archive.layers()));
            synchronized (BedrockUiContext.class) {
                retained = prepared;
            }
            return prepared;
        } catch (final Exception | LinkageError unavailable) {
            LOGGER.warn("Could not build the native UI program from accepted sources; native UI stays vanilla", unavailable);
            return null;
        }
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        if (prepared == null) {
            STATE.set(null);
            confirm();
            return;
        }
        // Every reload publishes a new generation, even with the same token. For example, two
        // reloads of the same pack give generations 1 and 2, and after that program(1) returns
        // null.
        publish(prepared.token, prepared.program);
        confirm();
    }

    public static int publish(final String token, final JsonUiProgram program) {
        final int generation;
        synchronized (BedrockUiContext.class) {
            generation = ++generations;
        }
        STATE.set(new State(generation, token, program));
        return generation;
    }

    private static void confirm() {
        final State state = STATE.get();
        final Minecraft client = Minecraft.getInstance();
        // With no connection nothing is sent; the JOIN hook sends the confirmation later.
        if (client == null || client.getConnection() == null) return;
        ClientPlayNetworking.send(new NativeUiContextPayload(state == null
            ? NativeUiContext.Confirmation.withdrawal()
            : new NativeUiContext.Confirmation(state.generation, state.token)));
    }

    record Prepared(String token, JsonUiProgram program) {
    }

    private record State(int generation, String token, JsonUiProgram program) {
    }
}
