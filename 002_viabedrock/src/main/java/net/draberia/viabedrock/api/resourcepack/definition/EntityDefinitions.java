/*
 * Builds one EntityDefinition per client entity identifier from every file under entity/, bottom
 * pack first. The descriptions map, local to the constructor, holds the merged description seen so
 * far for each identifier. Each new file is laid over it with mergeDescriptions, wrapped as
 * {"description": ...}, converted with BedrockEntityData.fromJson, and replaces the earlier
 * record. Only the description reaches the converter.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockEntityData;

/**
 * The client entities of entity/, keyed by identifier. A higher pack's description is merged over
 * the lower ones of the same entity.
 */
public class EntityDefinitions {

    private final Map<String, EntityDefinition> entities = new HashMap<>();

    public EntityDefinitions(final ResourcePackStorage storage) {
        final Map<String, JsonObject> descriptions = new HashMap<>();
        DefinitionFiles.each(storage, "entity/", json -> {
            final JsonObject local = json.getAsJsonObject("minecraft:client_entity").getAsJsonObject("description");
            final String identifier = local.get("identifier").getAsString();
            // Example: lower textures {default: a, glow: b} with higher textures {default: c} give
            // {default: c, glow: b}. A higher "geometry" string simply replaces the lower one.
            final JsonObject merged = mergeDescriptions(descriptions.get(identifier), local);
            final JsonObject entity = new JsonObject();
            entity.add("description", merged);
            this.entities.put(identifier, new EntityDefinition(identifier, BedrockEntityData.fromJson(entity)));
            // Stored only after conversion succeeds. If fromJson throws, DefinitionFiles skips the
            // file and the previous merged description remains the base for higher packs.
            descriptions.put(identifier, merged);
        });
    }

    /**
     * A copy of base with local laid over it: object members (geometry, textures, materials,
     * animations, scripts, ...) are merged key by key, everything else is replaced. A null base
     * gives a copy of local.
     */
    public static JsonObject mergeDescriptions(final JsonObject base, final JsonObject local) {
        // The deep copy keeps the previously stored description unchanged while members are added
        // to combined below.
        final JsonObject merged = base == null ? new JsonObject() : base.deepCopy();
        for (final Map.Entry<String, JsonElement> entry : local.entrySet()) {
            final JsonElement lower = merged.get(entry.getKey());
            // Merging goes only one level deep: an object nested inside such a member is replaced
            // whole, not merged.
            if (lower != null && lower.isJsonObject() && entry.getValue().isJsonObject()) {
                final JsonObject combined = lower.getAsJsonObject();
                entry.getValue().getAsJsonObject().entrySet().forEach(member -> combined.add(member.getKey(), member.getValue().deepCopy()));
            } else {
                merged.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return merged;
    }

    /**
     * Null for an unknown identifier.
     */
    public EntityDefinition get(final String identifier) {
        return this.entities.get(identifier);
    }

    public Map<String, EntityDefinition> entities() {
        return this.entities;
    }

    public record EntityDefinition(String identifier, BedrockEntityData entityData) {
    }

}
