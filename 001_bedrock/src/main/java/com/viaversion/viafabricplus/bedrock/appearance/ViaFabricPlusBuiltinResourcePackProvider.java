/*
 * Supplies the bundled Bedrock resource packs for a requested base game version. The bundled
 * library is built once on a one-thread worker and stored as a future. `prepare` starts that work
 * early without blocking, and `load` waits for the same future and then picks the packs matching
 * the version. Load failures are unwrapped so callers see the underlying `IOException` where there
 * is one. `close` stops the worker.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.ResourcePackExecutor;
import net.draberia.viabedrock.protocol.provider.BuiltinResourcePackProvider;

/// Provides the bundled Bedrock resource packs, prepared once on a dedicated
/// worker and selected by the requested base game version.
public final class ViaFabricPlusBuiltinResourcePackProvider extends BuiltinResourcePackProvider implements AutoCloseable {
    private final LibraryLoader library;
    /**
     * One worker thread means only one library build runs here at a time, separate from the
     * caller's threads.
     */
    private final ResourcePackExecutor preparation = new ResourcePackExecutor(1, 1, "Bedrock Builtin Asset Preparation");
    /**
     * Set on the first call to `preparedLibrary`, then reused. A failed build stays stored, so
     * later loads report the same failure.
     */
    private CompletableFuture<BedrockResourceLibrary> prepared;

    public ViaFabricPlusBuiltinResourcePackProvider() {
        // The public constructor loads the bundled assets and takes their library. The
        // package-private one accepts any loader.
        this(() -> BedrockBuiltinAssets.load().library());
    }

    ViaFabricPlusBuiltinResourcePackProvider(final LibraryLoader library) {
        this.library = library;
    }

    /// Begins the one-time preparation on the worker without blocking the caller.
    public void prepare() {
        this.preparedLibrary();
    }

    /**
     * Synchronization ensures concurrent first callers share one submitted build instead of
     * starting two.
     */
    private synchronized CompletableFuture<BedrockResourceLibrary> preparedLibrary() {
        if (this.prepared == null) {
            this.prepared = this.preparation.submit(() -> {
                try {
                    return this.library.load();
                } catch (final IOException error) {
                    // The checked `IOException` is wrapped so it can leave the lambda. `load`
                    // unwraps it again.
                    throw new CompletionException(error);
                }
            });
        }
        return this.prepared;
    }

    @Override
    public List<ResourcePack> load(final UserConnection user, final BaseGameVersion baseGameVersion) throws IOException {
        try {
            // Blocks until preparation finishes, then selects the packs for the requested base
            // version.
            return this.preparedLibrary().get().forVersion(baseGameVersion).resourcePacks();
        } catch (final InterruptedException interrupted) {
            // The interrupt flag is restored before converting to `IOException`, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while preparing bundled Bedrock assets", interrupted);
        } catch (final ExecutionException failed) {
            Throwable cause = failed.getCause();
            // Peels off nested `CompletionException` layers so an `IOException` from the loader is
            // rethrown as itself. Anything else is wrapped in a new `IOException`.
            while (cause instanceof CompletionException && cause.getCause() != null) {
                cause = cause.getCause();
            }
            if (cause instanceof IOException error) {
                throw error;
            }
            throw new IOException("Failed to prepare bundled Bedrock assets", cause);
        }
    }

    @Override
    public void close() {
        // Stops the preparation worker. A build that has not yet been submitted will not start
        // after this.
        this.preparation.stop();
    }

    @FunctionalInterface
    interface LibraryLoader {
        BedrockResourceLibrary load() throws IOException;
    }
}
