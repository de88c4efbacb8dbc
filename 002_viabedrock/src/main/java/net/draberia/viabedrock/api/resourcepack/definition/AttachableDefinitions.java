/*
 * Builds the attachable table once, in the constructor. DefinitionFiles.each hands over every JSON
 * file under attachables/, from the bottom pack to the top. Each file's description identifier
 * becomes the key, so a later pack's put overwrites an earlier record whole. The map is returned
 * as is, without copying.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockAttachableData;

/**
 * The attachables of attachables/, keyed by identifier; a higher pack replaces a lower one.
 */
public class AttachableDefinitions {

    private final Map<String, AttachableDefinition> attachables = new HashMap<>();

    public AttachableDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "attachables/", json -> {
            // A file without "minecraft:attachable", "description" or "identifier" throws here.
            // DefinitionFiles.read catches it, so that file adds nothing and any lower pack's
            // entry stays in place.
            final JsonObject description = json.getAsJsonObject("minecraft:attachable").getAsJsonObject("description");
            final String identifier = description.get("identifier").getAsString();
            // BedrockAttachableData.fromJson gets the whole file, while the record keeps the raw
            // description object next to it.
            this.attachables.put(identifier, new AttachableDefinition(identifier, description, BedrockAttachableData.fromJson(json)));
        });
    }

    public Map<String, AttachableDefinition> attachables() {
        return this.attachables;
    }

    /**
     * The description is kept whole for what the converted data leaves out, such as the item
     * conditions.
     */
    public record AttachableDefinition(String identifier, JsonObject description, BedrockAttachableData attachableData) {
    }

}
