// Stand-in for the mod loader's net.fabricmc.loader.api.FabricLoader: knows the mods on the class path by their fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private Set<String> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The folder for mods' config files. The stand-in has no game folder of its own, so it lies in
     * the temporary directory.
     */
    public Path getConfigDir() {
        return Path.of(System.getProperty("java.io.tmpdir"), "fabric-config");
    }

    /** Whether a mod with this id (or one it provides) ships a fabric.mod.json on the class path. */
    public synchronized boolean isModLoaded(final String id) {
        if (this.mods == null) {
            // The mods are found by scanning the class path for fabric.mod.json on the first
            // query, unlike the real loader, which has every mod resolved at launch.
            this.mods = scan();
        }
        return this.mods.contains(id);
    }

    private static Set<String> scan() {
        final Set<String> ids = new HashSet<>();
        try {
            for (final URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    final JsonObject metadata = JsonParser.parseReader(reader).getAsJsonObject();
                    ids.add(metadata.get("id").getAsString());
                    if (metadata.has("provides")) {
                        metadata.getAsJsonArray("provides").forEach(provided -> ids.add(provided.getAsString()));
                    }
                }
            }
        } catch (final IOException failure) {
            throw new UncheckedIOException(failure);
        }
        return ids;
    }
}
