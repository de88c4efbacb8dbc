/*
 * Fills two independent maps, terrain first, each from its own file in every pack that has it,
 * bottom to top, so a higher pack overrides individual names. read reduces each texture_data entry
 * to one path string.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Texture names of textures/terrain_texture.json and textures/item_texture.json mapped to their
 * image paths (without extension).
 */
public class TextureDefinitions {

    private final Map<String, String> terrainTextures = new HashMap<>();
    private final Map<String, String> itemTextures = new HashMap<>();

    public TextureDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.file(storage, "textures/terrain_texture.json", json -> read(json, this.terrainTextures));
        DefinitionFiles.file(storage, "textures/item_texture.json", json -> read(json, this.itemTextures));
    }

    /**
     * An entry's "textures" is a path, an object with "path", or a list of either; the first
     * variant is taken.
     */
    private static void read(final JsonObject json, final Map<String, String> target) {
        // A file without a "texture_data" object throws here, and DefinitionFiles skips it.
        for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject("texture_data").entrySet()) {
            if (!entry.getValue().isJsonObject() || !entry.getValue().getAsJsonObject().has("textures")) continue;
            JsonElement texture = entry.getValue().getAsJsonObject().get("textures");
            // Example: ["textures/blocks/a", "textures/blocks/b"] gives "textures/blocks/a",
            // [{"path": "textures/x"}] gives "textures/x", and an empty list gives nothing.
            if (texture.isJsonArray()) texture = texture.getAsJsonArray().isEmpty() ? null : texture.getAsJsonArray().get(0);
            if (texture != null && texture.isJsonObject()) texture = texture.getAsJsonObject().get("path");
            // Entries that reduce to nothing, such as an object without "path", are skipped and
            // leave any lower pack's value in place.
            if (texture != null && texture.isJsonPrimitive()) target.put(entry.getKey(), texture.getAsString());
        }
    }

    public Map<String, String> terrainTextures() {
        return this.terrainTextures;
    }

    public Map<String, String> itemTextures() {
        return this.itemTextures;
    }

}
