/*
 * Caches the resource library that merges the built-in assets for the accepted archive's version
 * with the server's effect packs. A global generation counter, raised by clear, invalidates the
 * cache and lets asynchronous callers detect a reset that happened while they worked.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.render.BedrockAcceptedResources;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.resources.ResourceManager;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;

final class BedrockServerResources {
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Volatile, so a reset made by clear on another thread is seen by the next lookup.
     */
    private static volatile Snapshot snapshot;

    private BedrockServerResources() {
    }

    static long generation() {
        return GENERATION.get();
    }

    static void clear() {
        GENERATION.incrementAndGet();
        snapshot = null;
        BedrockAcceptedResources.clear();
    }

    static BedrockResourceLibrary library() throws IOException {
        return library(Minecraft.getInstance().getResourceManager(), BedrockBuiltinAssets.load());
    }

    /**
     * A cache hit needs the same generation and the very same archive and builtin objects. When
     * only builtin differs, the extracted server packs are reused.
     */
    static synchronized BedrockResourceLibrary library(ResourceManager resources, BedrockBuiltinAssets.Contents builtin) throws IOException {
        final var generation = GENERATION.get();
        final var archive = BedrockAcceptedResources.archive(resources)
                .orElseThrow(() -> new IOException("No accepted native world resource context"));
        final var layers = archive.layers();
        final var cached = snapshot;
        if (cached != null && cached.generation == generation && cached.archive == archive && cached.builtin == builtin) {
            return cached.library;
        }
        final var packs = cached == null || cached.generation != generation || cached.archive != archive
                ? NativeActorLibrary.effects(layers)
                : cached.packs;
        final var vanilla = builtin == null ? BedrockResourceLibrary.empty(archive.version()) : builtin.library().forVersion(archive.version());
        final var library = BedrockResourceLibrary.withServerPacks(vanilla, packs);
        // The snapshot is cached only if no clear happened during the build; the library is still
        // returned to the caller.
        if (GENERATION.get() == generation) snapshot = new Snapshot(generation, archive, builtin, packs, library);
        return library;
    }

    private record Snapshot(long generation, NativeActorLibrary.Archive archive, BedrockBuiltinAssets.Contents builtin, List<Map<String, byte[]>> packs, BedrockResourceLibrary library) {
    }
}
