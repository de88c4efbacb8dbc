/*
 * Produces, for one accepted storage, a ResourcePackStorage that keeps only attachable
 * definitions, the shared definition files and the textures and geometry the attachables
 * reference. A first pass over all layers gathers texture paths and geometry names from every
 * attachable file; a second pass filters each layer and rewrites its model files to hold only the
 * referenced geometries in the 1.12.0 array format. get runs this once per accepted storage on a
 * background task, prepares equipment animations on the result, and reports a failure as an
 * IOException just once.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/** Narrows the native actor layers to attachables and the resources they use. */
public final class BedrockEquipmentResources {
    private static ResourcePackStorage source;
    /**
     * The background build for the current source; null until the first get or after clear.
     */
    private static CompletableFuture<ResourcePackStorage> equipment;
    /**
     * Set after a failed build has been reported, so later calls return null instead of throwing
     * again until the storage changes or clear runs.
     */
    private static boolean failed;

    private BedrockEquipmentResources() {
    }

    public static synchronized ResourcePackStorage get(ResourcePackStorage accepted) throws IOException {
        if (accepted == null) return null;
        // Identity check: a different storage object cancels the old build and starts a new one,
        // resetting the failure flag.
        if (source != accepted) {
            if (equipment != null) equipment.cancel(false);
            source = accepted;
            failed = false;
            equipment = BedrockActorDependencies.get(accepted).thenApplyAsync(dependencies -> {
                try {
                    var prepared = merge(dependencies);
                    BedrockActorAnimation.prepareEquipment(prepared);
                    return prepared;
                } catch (IOException invalid) {
                    throw new CompletionException(invalid);
                }
            });
        }
        if (failed) return null;
        try {
            // getNow returns null while the build is still running; a failed build throws a
            // CompletionException whose cause is the original error.
            return equipment.getNow(null);
        } catch (CompletionException invalid) {
            failed = true;
            throw new IOException("Could not prepare native equipment", invalid.getCause());
        }
    }

    static ResourcePackStorage merge(BedrockResourceLibrary builtin, List<NativeActorLibrary.Layer> accepted) throws IOException {
        return merge(BedrockActorDependencies.merge(builtin, accepted));
    }

    private static ResourcePackStorage merge(BedrockActorDependencies.Resolved dependencies) throws IOException {
        var layers = dependencies.layers();
        var library = dependencies.library();
        var equippedModels = new HashSet<String>();
        var equippedTextures = new HashSet<String>();
        for (var layer : layers) {
            for (var entry : layer.resources().entrySet()) {
                // Only JSON files under attachables/ are read; files without a
                // minecraft:attachable object are skipped.
                if (!entry.getKey().startsWith("attachables/") || !entry.getKey().endsWith(".json")) continue;
                var document = JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                var attachable = document.getAsJsonObject("minecraft:attachable");
                if (attachable == null) continue;
                // Texture and geometry references from all layers are collected together, so a
                // reference in one layer keeps matching files in any layer.
                var textures = attachable.getAsJsonObject("description").getAsJsonObject("textures");
                if (textures != null) textures.entrySet()
                        .forEach(texture -> equippedTextures.add(texture.getValue().getAsString()));
                var geometries = attachable.getAsJsonObject("description").getAsJsonObject("geometry");
                if (geometries != null) geometries.entrySet()
                        .forEach(geometry -> equippedModels.add(geometry.getValue().getAsString()));
            }
        }

        var resolved = new ArrayList<NativeActorLibrary.Layer>();
        for (var layer : layers) {
            var resources = new LinkedHashMap<String, byte[]>();
            layer.resources().forEach((path, bytes) -> {
                // Since && binds tighter than ||, a textures/ file is kept only when its path
                // minus the last four characters is referenced, e.g. "textures/entity/x.png"
                // becomes "textures/entity/x"; every shield pattern texture is kept when
                // "atlas.shield" is referenced.
                if (path.equals("manifest.json") || path.startsWith("attachables/") || path.startsWith("animations/")
                        || path.startsWith("animation_controllers/") || path.startsWith("render_controllers/")
                        || path.startsWith("materials/") || path.startsWith("textures/") && path.length() > 4
                        && (equippedTextures.contains(path.substring(0, path.length() - 4))
                        || equippedTextures.contains("atlas.shield") && path.startsWith("textures/entity/shield_patterns/"))) resources.put(path, bytes);
            });
            for (var entry : layer.resources().entrySet()) {
                if (!entry.getKey().startsWith("models/") || !entry.getKey().endsWith(".json")) continue;
                var document = JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                var geometries = new JsonArray();
                if (document.has("minecraft:geometry")) {
                    for (var definition : document.getAsJsonArray("minecraft:geometry")) {
                        var identifier = definition.getAsJsonObject().getAsJsonObject("description").get("identifier")
                                .getAsString();
                        // deepCopy keeps the output from sharing JSON objects with the parsed
                        // source document.
                        if (equippedModels.contains(identifier)) geometries.add(definition.deepCopy());
                    }
                } else {
                    for (var definition : document.entrySet()) {
                        if (!definition.getKey().startsWith("geometry.")
                                || !equippedModels.contains(definition.getKey().split(":", -1)[0])) continue;
                        var selected = new JsonObject();
                        // Each selected legacy entry is converted on its own, carrying the file's
                        // format_version so it is read the same way as the whole document.
                        if (document.has("format_version")) selected.add("format_version", document.get("format_version"));
                        selected.add(definition.getKey(), definition.getValue());
                        geometries.add(BedrockLegacyGeometry.read(selected, definition.getKey().split(":", -1)[0], library::model));
                    }
                }
                // A model file with no referenced geometry is left out of the layer entirely.
                if (geometries.isEmpty()) continue;
                var normalized = new JsonObject();
                normalized.addProperty("format_version", "1.12.0");
                normalized.add("minecraft:geometry", geometries);
                // The rewritten model replaces the file under its original path.
                resources.put(entry.getKey(), normalized.toString().getBytes(StandardCharsets.UTF_8));
            }
            resolved.add(new NativeActorLibrary.Layer(layer.server(), resources));
        }
        return ResourcePackStorage.nativeActors(resolved, library.baseGameVersion());
    }

    public static synchronized void clear() {
        source = null;
        if (equipment != null) equipment.cancel(false);
        equipment = null;
        failed = false;
    }
}
