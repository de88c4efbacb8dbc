/*
 * Tracks, as a global flag, whether the Bedrock rendering metadata found through
 * BedrockAcceptedResources has the one supported format and protocol. prepare keeps the current
 * flag visible but swaps in a fresh State as an identity token. apply then publishes the new flag
 * only if that token is still current, so a clear() made during a reload wins. Read or parse
 * failures are logged at debug level and count as unsupported.
 */
package com.viaversion.viafabricplus.bedrock.render.light;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;
import com.viaversion.viaversion.libs.gson.JsonElement;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class BedrockRenderingMetadata extends SimplePreparableReloadListener<BedrockRenderingMetadata.Prepared> {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock rendering metadata");
    private static final AtomicReference<State> STATE = new AtomicReference<>(new State(false));

    public static boolean active() {
        return STATE.get().active;
    }

    public static void clear() {
        STATE.set(new State(false));
    }

    @Override
    protected Prepared prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        // Copies the current flag into a new object, so readers see no change mid-reload, yet
        // apply can detect a clear() or a newer reload by identity.
        final State pending = STATE.updateAndGet(previous -> new State(previous.active));
        try {
            final var source = BedrockAcceptedResources.source(resources);
            return new Prepared(pending, source != null && supported(source.index()));
        } catch (final IOException | RuntimeException error) {
            LOGGER.debug("Ignoring invalid Bedrock rendering metadata", error);
            return new Prepared(pending, false);
        }
    }

    @Override
    protected void apply(final Prepared prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        STATE.compareAndSet(prepared.pending, new State(prepared.supported));
    }

    record State(boolean active) {
    }

    record Prepared(State pending, boolean supported) {
    }

    // Accepts only metadata with format 1 for Bedrock protocol 2225.
    static boolean supported(final JsonElement metadata) {
        return metadata.isJsonObject()
            && numberMatches(metadata.getAsJsonObject().get("format"), 1)
            && numberMatches(metadata.getAsJsonObject().get("bedrock_protocol"), 2225);
    }

    private static boolean numberMatches(final JsonElement value, final int expected) {
        // compareTo ignores scale, so 1.0 or 1.00 match 1, which BigDecimal.equals would not.
        // Non-numbers and missing values give false.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
            && value.getAsBigDecimal().compareTo(BigDecimal.valueOf(expected)) == 0;
    }
}
