/*
 * Resolves the actor resource layers for a server's accepted resource-pack stack in the background
 * and caches one result for the latest stack. get compares the given storage by identity; a
 * different storage cancels and drops the cached future through clear, then starts a supplyAsync
 * task. That task loads the built-in assets, picks the built-in library for the server's base game
 * version, and builds layers from only the server packs not already in that library. merge then
 * places the built-in actor layers ahead of the server layers. The static source and future are
 * read and written only inside synchronized methods.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

final class BedrockActorDependencies {
    private static ResourcePackStorage source;
    private static CompletableFuture<Resolved> dependencies;

    private BedrockActorDependencies() {
    }

    static synchronized CompletableFuture<Resolved> get(final ResourcePackStorage accepted) {
        // Storages are compared by identity, so repeated calls with the same storage share one
        // future.
        if (source != accepted) {
            clear();
            source = accepted;
            dependencies = CompletableFuture.supplyAsync(() -> {
                try {
                    return resolve(BedrockBuiltinAssets.load().library(), accepted);
                } catch (IOException e) {
                    // Wrapping the IOException makes the future complete exceptionally instead of
                    // letting a checked exception escape the supplier.
                    throw new CompletionException(e);
                }
            });
        }
        return dependencies;
    }

    static Resolved resolve(final BedrockResourceLibrary builtin, final ResourcePackStorage accepted) throws IOException {
        final var selected = builtin.forVersion(accepted.getBaseGameVersion());
        final List<ResourcePack> packs = selected.resourcePacks();
        // Packs already in the selected built-in set are dropped, so they are not layered twice;
        // the stack's bottom-to-top order is kept.
        final var serverPacks = accepted.getPackStackBottomToTop().stream()
                .filter(pack -> !packs.contains(pack))
                .toList();
        return merge(selected, NativeActorLibrary.resources(serverPacks, accepted::isServerPack));
    }

    static Resolved merge(BedrockResourceLibrary builtin, List<NativeActorLibrary.Layer> accepted) throws IOException {
        // The result list holds the built-in layers first, followed by the server layers in their
        // given order.
        final var layers = new ArrayList<NativeActorLibrary.Layer>(builtin.actorLayers());
        layers.addAll(accepted);
        final var library = BedrockResourceLibrary.withServerPacks(builtin, accepted.stream()
                .map(NativeActorLibrary.Layer::resources).toList());
        return new Resolved(library, List.copyOf(layers));
    }

    static synchronized void clear() {
        if (dependencies != null) {
            // cancel(false) does not interrupt a task that is already running; it only completes
            // the future as cancelled.
            dependencies.cancel(false);
        }
        source = null;
        dependencies = null;
    }

    record Resolved(BedrockResourceLibrary library, List<NativeActorLibrary.Layer> layers) {
    }
}
