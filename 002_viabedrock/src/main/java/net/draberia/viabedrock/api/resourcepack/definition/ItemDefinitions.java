/*
 * Stores the "minecraft:item" object of every JSON file under items/, bottom pack first, under its
 * description identifier. A later pack's file replaces the earlier object whole, and a file
 * lacking those keys is skipped by DefinitionFiles.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The client item files of items/, keyed by item identifier.
 */
public class ItemDefinitions {

    private final Map<String, JsonObject> items = new HashMap<>();

    public ItemDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "items/", json -> {
            final JsonObject item = json.getAsJsonObject("minecraft:item");
            this.items.put(item.getAsJsonObject("description").get("identifier").getAsString(), item);
        });
    }

    public Map<String, JsonObject> items() {
        return this.items;
    }

}
