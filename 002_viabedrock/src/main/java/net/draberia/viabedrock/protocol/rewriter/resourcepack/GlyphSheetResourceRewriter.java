/*
 * Submits one task that builds a new in-memory content and passes it each entry of the JSON UI
 * program's bitmap font resources through put. The program is read from storage only when the
 * supplier is run, not at submission.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public class GlyphSheetResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage resourcePackStorage, final Consumer<Supplier<Content>> taskConsumer) {
        taskConsumer.accept(() -> {
            final Content output = new InMemoryContent();
            resourcePackStorage.getJsonUiProgram().bitmapFontResources().forEach(output::put);
            return output;
        });
    }

}
