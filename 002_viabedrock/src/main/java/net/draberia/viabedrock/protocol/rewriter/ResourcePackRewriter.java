/*
 * Collects conversion tasks from a fixed list of rewriters, runs them on a bounded worker pool and
 * folds their outputs into one in-memory Java pack. Each rewriter only submits suppliers, and
 * nothing runs until every task has been collected and handed to the executor. Results are then
 * joined strictly in submission order, so rewriter order decides which file wins when two paths
 * clash. The executor lives for one call only and is stopped even when a task fails.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePackExecutor;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CartographyUiResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CustomBlockResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.GlyphSheetResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.JsonUiResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.NativeEffectsResourceRewriter;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.ScoreboardUiResourceRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Builds the Java resource pack from a connection's Bedrock pack stack once the server's packs
 * are in. The result goes to the Java client as its server resource pack.
 */
public final class ResourcePackRewriter {

    /**
     * Order matters here. Tasks are joined in this order, so a file from a later rewriter
     * overwrites one from an earlier rewriter at the same path, and a later pack.mcmeta section
     * replaces an earlier one with the same key.
     */
    private static final List<Rewriter> REWRITERS = List.of(
        new CartographyUiResourceRewriter(),
        new CustomBlockResourceRewriter(),
        new GlyphSheetResourceRewriter(),
        new JsonUiResourceRewriter(),
        new NativeEffectsResourceRewriter(),
        new ScoreboardUiResourceRewriter()
    );

    private ResourcePackRewriter() {
    }

    /**
     * Runs every rewriter's tasks on worker threads and merges their files in submission order; a
     * later task's file replaces an earlier one at the same path. The pack.mcmeta sections of all
     * tasks are merged into one file. A failing task fails the whole conversion.
     */
    public static Content convert(final ResourcePackStorage storage) {
        // Tasks are gathered first so that all of them can be submitted together below and run in
        // parallel rather than one after another.
        final List<Supplier<Content>> tasks = new ArrayList<>();
        for (final Rewriter rewriter : REWRITERS) {
            rewriter.submitTasks(storage, tasks::add);
        }
        // This is the seed of the merged pack.mcmeta; a task's own "pack" section, if it has one,
        // replaces this one during the merge below.
        final JsonObject metadata = new JsonObject();
        final JsonObject pack = new JsonObject();
        pack.addProperty("description", "Converted Bedrock resources");
        // Any Java pack format from 75 up.
        pack.addProperty("pack_format", 75);
        pack.addProperty("min_format", 75);
        pack.addProperty("max_format", Integer.MAX_VALUE);
        metadata.add("pack", pack);

        final Content result = new InMemoryContent();
        final ResourcePackExecutor workers = new ResourcePackExecutor(2, 4, "ViaBedrock Resource Pack Conversion");
        try {
            // Every task is submitted before the first join, so the workers run them concurrently
            // while this thread waits on the earliest one.
            final List<CompletableFuture<Content>> outputs = tasks.stream().map(workers::submit).toList();
            for (final CompletableFuture<Content> output : outputs) {
                // join blocks until this task finishes and throws CompletionException if it
                // failed; once one fails, no later output is read.
                final Content content = output.join();
                for (final String path : content.getFilesDeep("", "")) {
                    if (path.equals("pack.mcmeta")) {
                        // Sections are copied key by key, so different top-level keys from two
                        // tasks both survive, while for the same key the last task's value is
                        // kept.
                        for (final Map.Entry<String, JsonElement> section : content.getJson(path).entrySet()) {
                            metadata.add(section.getKey(), section.getValue());
                        }
                    } else if (path.endsWith(".mcpack")) {
                        // Archives are stored as they are; compressing them again gains nothing.
                        result.putStored(path, content.get(path));
                    } else {
                        // Every other path is copied with default handling, replacing any earlier
                        // task's file at the same path.
                        result.put(path, content.get(path));
                    }
                }
            }
        } catch (final CompletionException failed) {
            // The task's own RuntimeException is unwrapped so callers see the original error;
            // checked exceptions and errors stay wrapped in the CompletionException.
            throw failed.getCause() instanceof RuntimeException runtime ? runtime : failed;
        } finally {
            // Runs on success and on failure alike, so no worker pool outlives the call.
            workers.stop();
        }
        // Written only after all tasks have been merged, since the loop never copies a task's
        // pack.mcmeta into the result directly.
        result.putJson("pack.mcmeta", metadata);
        return result;
    }

    public interface Rewriter {

        /**
         * Hands each conversion task to the submitter. A task may run on another thread, and
         * returns the Java pack files it makes.
         */
        void submitTasks(ResourcePackStorage storage, Consumer<Supplier<Content>> submitter);

    }

}
