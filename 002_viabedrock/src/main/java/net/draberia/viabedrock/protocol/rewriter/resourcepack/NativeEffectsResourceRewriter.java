/*
 * Submits one deferred task that exports payloads from the storage's base game version, its pack
 * stack ordered bottom to top, and its server-pack test. The work runs only when the submitted
 * supplier is invoked.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class NativeEffectsResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> {
            try {
                return BedrockResourcePackPayloads.export(
                    storage.getBaseGameVersion().toString(),
                    storage.getPackStackBottomToTop(),
                    storage::isServerPack
                );
            } catch (IOException e) {
                // Supplier cannot throw checked exceptions, so the IOException is rethrown
                // unchecked.
                throw new UncheckedIOException(e);
            }
        });
    }

}
