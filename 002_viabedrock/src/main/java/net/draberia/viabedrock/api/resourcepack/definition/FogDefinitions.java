/*
 * Loads fog settings from every file under fogs/, bottom pack first. Each medium's distance block
 * becomes a FogState.Distance, and each identifier gets an immutable map. Nothing is stored until
 * the end of a file, so a missing fog_start or fog_end, or an unparsable color, drops the whole
 * file through DefinitionFiles. resolve combines a list of identifiers, such as a biome's fog
 * list, into one definition.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The fog settings of fogs/, keyed by identifier; a higher pack replaces a lower one. Only the
 * distance settings per medium (air, water, lava, ...) are read.
 */
public class FogDefinitions {

    /**
     * Filled only by the constructor; get and resolve only read it.
     */
    private final Map<String, FogDefinition> fogs = new HashMap<>();

    public FogDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "fogs/", json -> {
            final JsonObject settings = json.getAsJsonObject("minecraft:fog_settings");
            final String identifier = settings.getAsJsonObject("description").get("identifier").getAsString();
            final Map<String, FogState.Distance> distances = new LinkedHashMap<>();
            // Without a "distance" object the fog is still stored, with no media.
            if (settings.has("distance")) {
                for (final Map.Entry<String, JsonElement> medium : settings.getAsJsonObject("distance").entrySet()) {
                    // Each medium must be an object with numeric fog_start and fog_end; anything
                    // else throws and the file is skipped.
                    final JsonObject distance = medium.getValue().getAsJsonObject();
                    // The fourth value is true when render_distance_type is absent or "render",
                    // and false for any other value.
                    distances.put(medium.getKey(), new FogState.Distance(
                        distance.get("fog_start").getAsFloat(),
                        distance.get("fog_end").getAsFloat(),
                        color(distance.get("fog_color")),
                        !distance.has("render_distance_type") || distance.get("render_distance_type").getAsString().equals("render")
                    ));
                }
            }
            // Map.copyOf makes the stored distances immutable.
            this.fogs.put(identifier, new FogDefinition(identifier, Map.copyOf(distances)));
        });
    }

    /**
     * "#RRGGBB" or an [r, g, b] array of 0..1 floats, as RGB; a missing color is black.
     */
    private static int color(final JsonElement color) {
        if (color == null) return 0;
        if (color.isJsonArray()) {
            final JsonArray parts = color.getAsJsonArray();
            int rgb = 0;
            // Each channel is rounded from 0..1 to 0..255, clamped, and shifted in first-to-last,
            // so [1.0, 0.5, 0.0] gives 255, 128, 0, which is 0xFF8000. An array with fewer than
            // three entries throws.
            for (int i = 0; i < 3; i++) rgb = rgb << 8 | Math.clamp(Math.round(parts.get(i).getAsFloat() * 255), 0, 255);
            return rgb;
        }
        final String text = color.getAsString();
        // The hex string is parsed with or without '#', so "#FF8000" and "FF8000" both give
        // 0xFF8000; the mask keeps the result to 24 bits.
        return Integer.parseInt(text.startsWith("#") ? text.substring(1) : text, 16) & 0xFFFFFF;
    }

    /**
     * Null for an unknown identifier.
     */
    public FogDefinition get(final String identifier) {
        return this.fogs.get(identifier);
    }

    /**
     * Merges the listed fogs in order, a later one replacing the media it sets. Unknown
     * identifiers are skipped; null when none is known. The result is named after the first
     * known fog.
     */
    public FogDefinition resolve(final List<String> identifiers) {
        String identifier = null;
        final Map<String, FogState.Distance> distances = new LinkedHashMap<>();
        // Example: ["a", "missing", "b"], where a sets air and water and b sets water, gives air
        // from a and water from b, named a.
        for (final String candidate : identifiers) {
            final FogDefinition fog = this.fogs.get(candidate);
            if (fog == null) continue;
            // The first known identifier names the result even if later fogs replace all of its
            // media.
            if (identifier == null) identifier = candidate;
            distances.putAll(fog.distances());
        }
        // An empty list also gives null.
        return identifier == null ? null : new FogDefinition(identifier, Map.copyOf(distances));
    }

    public record FogDefinition(String identifier, Map<String, FogState.Distance> distances) {
    }

}
