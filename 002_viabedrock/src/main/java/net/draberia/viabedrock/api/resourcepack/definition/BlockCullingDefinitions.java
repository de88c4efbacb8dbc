/*
 * Fills the rule map once from every JSON file under block_culling/, bottom pack first. A later
 * pack's file with the same identifier replaces the earlier object.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The culling rule files of block_culling/, keyed by their identifier.
 */
public class BlockCullingDefinitions {

    private final Map<String, JsonObject> rules = new HashMap<>();

    public BlockCullingDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "block_culling/", json -> {
            // The stored value is the whole rules object, description included. A file missing
            // either key throws and is skipped by DefinitionFiles.
            final JsonObject rules = json.getAsJsonObject("minecraft:block_culling_rules");
            this.rules.put(rules.getAsJsonObject("description").get("identifier").getAsString(), rules);
        });
    }

    public Map<String, JsonObject> rules() {
        return this.rules;
    }

}
