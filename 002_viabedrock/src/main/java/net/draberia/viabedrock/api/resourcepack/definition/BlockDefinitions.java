/*
 * Reads blocks.json from each pack that has it, bottom to top, and stores every object-valued
 * top-level member under its key. A higher pack therefore replaces a block's whole entry instead
 * of merging fields into it.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The entries of blocks.json (textures, sound, culling rules per block), keyed by block name.
 */
public class BlockDefinitions {

    private final Map<String, JsonObject> blocks = new HashMap<>();

    public BlockDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.file(storage, "blocks.json", json -> {
            for (final Map.Entry<String, JsonElement> entry : json.entrySet()) {
                // Primitive members, such as a format version, are not blocks and are skipped.
                if (entry.getValue().isJsonObject()) this.blocks.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        });
    }

    public Map<String, JsonObject> blocks() {
        return this.blocks;
    }

}
