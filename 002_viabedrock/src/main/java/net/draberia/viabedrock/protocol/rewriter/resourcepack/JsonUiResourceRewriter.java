/*
 * Submits one task whose supplier calls convert, which fills a fresh in-memory content from the
 * JSON UI program's font resources. Because the storage is read only when the supplier runs, the
 * fonts reflect the program as it stands at that moment.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/** Writes the font resources of the JSON UI program into the resource pack. */
public final class JsonUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        submitter.accept(() -> convert(storage));
    }

    /**
     * Public and static so callers can build the font content directly, without going through
     * submitTasks; each call returns a new content.
     */
    public static Content convert(final ResourcePackStorage storage) {
        final Content result = new InMemoryContent();
        storage.getJsonUiProgram().fontResources().forEach(result::put);
        return result;
    }
}
