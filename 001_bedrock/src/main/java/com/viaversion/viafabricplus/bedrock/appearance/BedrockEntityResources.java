/*
 * Builds, for each actor identifier, a ResourcePackStorage that holds only the files that actor
 * needs plus one generated pack carrying its client entity and all its geometry in a single model.
 * get caches one asynchronous build per identifier for the accepted storage and cancels every
 * cached build when a different storage object arrives. Each build starts from the library and
 * layers resolved by BedrockActorDependencies, filters every layer's files, and appends the
 * generated layer last. Definition wraps the result with an occlusion flag computed once and reads
 * animations while holding a lock on the library.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorOcclusion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/** Merges each actor's native dependency layers. */
public final class BedrockEntityResources {
    /**
     * The storage the cached futures were built for; compared by identity, so a new object with
     * equal content still discards the cache.
     */
    private static ResourcePackStorage source;
    private static final Map<String, CompletableFuture<Definition>> ACTORS = new HashMap<>();

    private BedrockEntityResources() {
    }

    /** @return a self-contained actor definition, or null before it can be used */
    public static synchronized Definition get(ResourcePackStorage accepted, String identifier) {
        if (accepted == null) return null;
        if (source != accepted) {
            ACTORS.values().forEach(future -> future.cancel(false));
            ACTORS.clear();
            source = accepted;
        }
        // A failed future stays in the map, so later calls for that identifier keep returning null
        // without retrying until the storage changes or clear runs.
        var result = ACTORS.computeIfAbsent(identifier, key -> BedrockActorDependencies.get(accepted).thenApplyAsync(dependencies -> {
            try {
                return merge(dependencies, identifier);
            } catch (IOException invalid) {
                throw new CompletionException(invalid);
            }
        }));
        // Returns null while the build is running, after a failure or cancellation, and when merge
        // produced no definition.
        return result.isCompletedExceptionally() ? null : result.getNow(null);
    }

    static Definition merge(BedrockResourceLibrary builtin, List<NativeActorLibrary.Layer> accepted, String identifier) throws IOException {
        return merge(BedrockActorDependencies.merge(builtin, accepted), identifier);
    }

    private static Definition merge(BedrockActorDependencies.Resolved dependencies, String identifier) throws IOException {
        var library = dependencies.library();
        var entity = library.entity(identifier);
        // An identifier missing from the library yields a null definition, which the future stores
        // as a normal result.
        if (entity == null) return null;

        var description = entity.getAsJsonObject("description");
        var textures = new HashSet<String>();
        // Texture values are paths without an extension; they are matched below by prefix plus a
        // dot, so "textures/entity/x" selects "textures/entity/x.png".
        if (description.has("textures")) {
            description.getAsJsonObject("textures").entrySet()
                    .forEach(entry -> textures.add(entry.getValue().getAsString()));
        }

        var layers = dependencies.layers();
        var selected = new ArrayList<NativeActorLibrary.Layer>();
        for (var layer : layers) {
            Map<String, byte[]> files = new LinkedHashMap<>();
            for (var entry : layer.resources().entrySet()) {
                var path = entry.getKey();
                // Entity files are kept only when their description identifier equals the
                // requested one; malformed JSON throws out of merge and fails the future.
                if (path.startsWith("entity/") && path.endsWith(".json")) {
                    var nativeEntity = JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("minecraft:client_entity");
                    if (nativeEntity != null && identifier.equals(nativeEntity.getAsJsonObject("description").get("identifier").getAsString())) {
                        files.put(path, entry.getValue());
                    }
                }
                // Manifests, materials, animations and controllers are kept whole, because they
                // cannot be narrowed to one actor by path alone.
                if (path.equals("manifest.json") || path.startsWith("materials/") || path.startsWith("animations/")
                        || path.startsWith("animation_controllers/") || path.startsWith("render_controllers/")
                        || textures.stream().anyMatch(texture -> path.startsWith(texture + "."))) {
                    files.put(path, entry.getValue());
                }
            }
            // Every layer is kept in its original order with its server flag, even when none of
            // its files were selected.
            selected.add(new NativeActorLibrary.Layer(layer.server(), files));
        }

        var geometries = new JsonArray();
        if (description.has("geometry")) {
            for (var entry : description.getAsJsonObject("geometry").entrySet()) {
                var name = entry.getValue().getAsString();
                var document = library.model(name);
                // Geometry names the library cannot resolve are skipped rather than failing the
                // build.
                if (document == null) continue;
                if (document.has("minecraft:geometry")) {
                    document.getAsJsonArray("minecraft:geometry").forEach(geometries::add);
                } else {
                    // A document without a minecraft:geometry array is read as the legacy format
                    // and converted, with library::model passed in to look up other models by
                    // name.
                    geometries.add(BedrockLegacyGeometry.read(document, name, library::model));
                }
            }
        }
        var model = new JsonObject();
        model.addProperty("format_version", "1.12.0");
        model.add("minecraft:geometry", geometries);

        var definition = new JsonObject();
        var manifest = new JsonObject();
        definition.addProperty("format_version", "1.10.0");
        definition.add("minecraft:client_entity", entity);
        manifest.addProperty("format_version", 2);
        var header = new JsonObject();
        header.addProperty("name", "Resolved native actor");
        // A name-based UUID derived from the identifier, so the same actor always gets the same
        // pack UUID across rebuilds.
        header.addProperty("uuid", UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)).toString());
        var version = new JsonArray();
        version.add(1);
        version.add(0);
        version.add(0);
        header.add("version", version);
        manifest.add("header", header);
        // The generated layer is appended after all filtered layers and marked as not from the
        // server; it holds the manifest, the entity and one model with every collected geometry.
        selected.add(new NativeActorLibrary.Layer(false, Map.of(
                "manifest.json", bytes(manifest),
                "entity/resolved.json", bytes(definition),
                "models/entity/resolved.json", bytes(model))));
        return new Definition(ResourcePackStorage.nativeActors(selected, library.baseGameVersion()), library, identifier);
    }

    /** One resolved actor definition. */
    public static final class Definition {
        private final ResourcePackStorage packs;
        private final BedrockResourceLibrary library;
        private final String identifier;
        private final boolean ignoresOcclusion;

        private Definition(ResourcePackStorage packs, BedrockResourceLibrary library, String identifier) {
            this.packs = packs;
            this.library = library;
            this.identifier = identifier;
            // Computed once from the entity's materials as stored in the built packs, so
            // ignoresOcclusion does not repeat the lookup.
            this.ignoresOcclusion = BedrockActorOcclusion.ignoresOcclusion(
                    packs.getEntities().get(identifier).entityData().getMaterials().values(),
                    BedrockActorMaterialDefinitions.load(packs));
        }

        public ResourcePackStorage packs() {
            return packs;
        }

        public boolean ignoresOcclusion() {
            return ignoresOcclusion;
        }

        /** Reads the actor's animations with the default options. */
        public BedrockActorAnimation animation() throws IOException {
            return animation(BedrockClassicOptions.EMPTY);
        }

        /** Reads the actor's animations with the given options. */
        public BedrockActorAnimation animation(BedrockClassicOptions options) throws IOException {
            // Holding the library's monitor makes concurrent animation reads through the same
            // library object run one at a time.
            synchronized (library) {
                return BedrockActorAnimation.read(library.entity(identifier)
                        .getAsJsonObject("description"), options.animations(), library);
            }
        }
    }

    private static byte[] bytes(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Cancels and drops all actor definitions and their dependencies. */
    public static synchronized void clear() {
        // The dependency cache is cleared too, so the next get rebuilds everything from the
        // accepted storage.
        source = null;
        ACTORS.values().forEach(result -> result.cancel(false));
        ACTORS.clear();
        BedrockActorDependencies.clear();
    }
}
