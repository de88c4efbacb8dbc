/*
 * Shared loader behind the definition classes, holding no state. each visits every .json file that
 * getFilesDeep lists under a directory, and file visits one fixed path. Both go through packs
 * bottom to top and hand each parsed object to the caller's consumer, so the consumer's later puts
 * overwrite earlier ones.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.function.Consumer;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Reads the JSON files of a pack stack from the bottom up, so a higher pack's entry replaces a
 * lower one. A file that does not parse is skipped, as the game skips it.
 */
final class DefinitionFiles {

    /**
     * Static helpers only; never instantiated.
     */
    private DefinitionFiles() {
    }

    static void each(final ResourcePackStorage storage, final String directory, final Consumer<JsonObject> reader) {
        for (final ResourcePack pack : storage.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep(directory, ".json")) {
                read(pack, path, reader);
            }
        }
    }

    static void file(final ResourcePackStorage storage, final String path, final Consumer<JsonObject> reader) {
        for (final ResourcePack pack : storage.getPackStackBottomToTop()) {
            if (pack.content().contains(path)) read(pack, path, reader);
        }
    }

    private static void read(final ResourcePack pack, final String path, final Consumer<JsonObject> reader) {
        try {
            // The catch also covers exceptions thrown by the consumer. A file missing an expected
            // key is dropped from that point on, but anything the consumer stored before the throw
            // stays.
            reader.accept(pack.content().getJson(path));
        } catch (final RuntimeException invalid) {
            // Malformed files are left out.
        }
    }

}
