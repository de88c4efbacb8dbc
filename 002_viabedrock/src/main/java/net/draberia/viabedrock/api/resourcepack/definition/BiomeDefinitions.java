/*
 * Reads biomes_client.json from every pack that has one, bottom to top, and turns each biome
 * object's fog references into an immutable list through fogs(). Entries are put one biome at a
 * time, so a higher pack overrides only the biomes it names. Both results are filled only by the
 * constructor.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The fog of each biome from biomes_client.json; a higher pack replaces a lower one's biome. The
 * "default" entry gives the fog of biomes without their own.
 */
public class BiomeDefinitions {

    /**
     * Keeps the order in which biomes were first seen, because replacing an existing key in a
     * LinkedHashMap does not move it.
     */
    private final Map<String, List<String>> fogBindings = new LinkedHashMap<>();
    /**
     * Stays empty until some pack's "default" biome names a fog; a later pack with a non-empty
     * default replaces it.
     */
    private List<String> defaultFog = List.of();

    public BiomeDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.file(storage, "biomes_client.json", json -> {
            // A file without a "biomes" object throws here and DefinitionFiles skips the whole
            // file. If a later biome throws once the loop has started, the biomes already stored
            // are kept.
            for (final Map.Entry<String, JsonElement> biome : json.getAsJsonObject("biomes").entrySet()) {
                // Non-object entries are ignored instead of failing the file.
                if (!biome.getValue().isJsonObject()) continue;
                final List<String> fogs = fogs(biome.getValue().getAsJsonObject());
                // Skipping empty lists means a biome that sets neither key cannot clear a lower
                // pack's binding.
                if (fogs.isEmpty()) continue;
                if (biome.getKey().equals("default")) {
                    this.defaultFog = fogs;
                } else {
                    this.fogBindings.put(biome.getKey(), fogs);
                }
            }
        });
    }

    /**
     * "fog_ids_to_merge" in order, or else the single "fog_identifier".
     */
    private static List<String> fogs(final JsonObject biome) {
        final List<String> fogs = new ArrayList<>();
        if (biome.has("fog_ids_to_merge")) {
            // The merge list wins even when "fog_identifier" is also present: {"fog_ids_to_merge":
            // ["a", "b"], "fog_identifier": "c"} gives [a, b]. An empty merge list gives an empty
            // result, with no fallback to the single identifier.
            biome.getAsJsonArray("fog_ids_to_merge").forEach(fog -> fogs.add(fog.getAsString()));
        } else if (biome.has("fog_identifier")) {
            fogs.add(biome.get("fog_identifier").getAsString());
        }
        // Immutable copy, so callers cannot change a stored binding.
        return List.copyOf(fogs);
    }

    public Map<String, List<String>> fogBindings() {
        return this.fogBindings;
    }

    public List<String> defaultFog() {
        return this.defaultFog;
    }

}
