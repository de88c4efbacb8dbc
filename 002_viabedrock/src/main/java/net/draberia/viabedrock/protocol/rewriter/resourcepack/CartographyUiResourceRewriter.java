/*
 * Produces one small Java pack holding the cartography table UI images found in the server's
 * Bedrock packs, submitted as a single task of the pack conversion.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Copies the server's cartography table images (textures/ui/&lt;name&gt;) to
 * viabedrock:textures/cartography/&lt;name&gt;.png, one image per table operation.
 */
public final class CartographyUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    /**
     * These names are looked up under textures/ui/ and reused as the output file names; a name
     * that no pack has produces no file.
     */
    public static final List<String> IMAGES = List.of(
        "cartography_empty",
        "cartography_create",
        "cartography_create_locator",
        "cartography_rename",
        "cartography_clone",
        "cartography_extend",
        "cartography_lock",
        "cartography_locator"
    );

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        // The whole lookup is one task, so every image is searched on whichever thread runs that
        // task.
        submitter.accept(() -> convert(storage));
    }

    /**
     * Each image comes from the highest pack that has it; images no pack has are left out.
     */
    public static Content convert(final ResourcePackStorage storage) {
        final Content output = new InMemoryContent();
        for (final String name : IMAGES) {
            // Going from top to bottom, the first pack holding a decodable image wins, and the
            // break stops further lookups for that name.
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                final Content.LazyImage image = pack.content().getShortnameImage("textures/ui/" + name);
                // A missing entry, or an image that does not decode, falls through to the next
                // pack instead of ending the search.
                final BufferedImage decoded = image == null ? null : image.getImage();
                if (decoded != null) {
                    output.putPngImage("assets/viabedrock/textures/cartography/" + name + ".png", decoded);
                    break;
                }
            }
        }
        return output;
    }
}
