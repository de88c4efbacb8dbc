/*
 * Caches the player's built-in animation set for each animation-replacement map. Each set loads
 * asynchronously from the bundled resource library, and the cache holds at most MAX_CACHED
 * entries.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * The built-in player animations, read once per set of animation replacements.
 */
public final class BedrockClassicAssets {
    private static final int MAX_CACHED = 16;
    private static final Map<Map<String, String>, CompletableFuture<BedrockActorAnimation>> ANIMATIONS = new LinkedHashMap<>();

    private BedrockClassicAssets() {
    }

    public static synchronized CompletableFuture<BedrockActorAnimation> animations(final BedrockClassicOptions options) {
        // The replacement map itself is the key, so equal maps share one load. A failed load is
        // replaced by a new attempt, while a load still running is reused.
        final CompletableFuture<BedrockActorAnimation> cached = ANIMATIONS.get(options.animations());
        if (cached != null && !cached.isCompletedExceptionally()) return cached;
        final CompletableFuture<BedrockActorAnimation> loading = CompletableFuture.supplyAsync(() -> {
            try {
                final BedrockResourceLibrary library = BedrockBuiltinAssets.load().library();
                // Reading holds the library's lock, so concurrent loads for different replacement
                // maps never use it at the same time.
                synchronized (library) {
                    return BedrockActorAnimation.read(library.entity("minecraft:player").getAsJsonObject("description"), options.animations(), library);
                }
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
        // Eviction removes the first key in insertion order, the oldest load, because get does not
        // reorder a LinkedHashMap built without access order.
        if (ANIMATIONS.size() >= MAX_CACHED) ANIMATIONS.remove(ANIMATIONS.keySet().iterator().next());
        ANIMATIONS.put(options.animations(), loading);
        return loading;
    }
}
