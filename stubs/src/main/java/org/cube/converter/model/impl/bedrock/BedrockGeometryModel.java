// Stand-in for the entity-model converter's Bedrock geometry model (org.cube.converter.model.impl.bedrock.BedrockGeometryModel).
package org.cube.converter.model.impl.bedrock;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cube.converter.model.element.Parent;
import org.cube.converter.util.element.Position2V;

public final class BedrockGeometryModel {
    private final String identifier;
    private final Position2V textureSize;
    private final List<Parent> parents;

    public BedrockGeometryModel(final String identifier, final Position2V textureSize, final List<Parent> parents) {
        this.identifier = identifier;
        this.textureSize = textureSize;
        this.parents = List.copyOf(parents);
    }

    /**
     * Reads every model of a geometry file, in file order: the "minecraft:geometry" array, or the
     * older form with one entry per "name" or "name:base" key, where a derived model starts from
     * its base's bones and replaces those it names again.
     */
    public static List<BedrockGeometryModel> fromJson(final JsonObject json) {
        final List<BedrockGeometryModel> models = new ArrayList<>();
        if (json.has("minecraft:geometry")) {
            for (final JsonElement element : json.getAsJsonArray("minecraft:geometry")) {
                final JsonObject geometry = element.getAsJsonObject();
                final JsonObject description = geometry.getAsJsonObject("description");
                models.add(new BedrockGeometryModel(description.get("identifier").getAsString(), new Position2V(
                        number(description, "texture_width", 64), number(description, "texture_height", 64)
                ), bones(geometry)));
            }
            return models;
        }
        final Map<String, Map.Entry<String, JsonObject>> legacy = new LinkedHashMap<>();
        for (final Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!(entry.getValue() instanceof final JsonObject object)) continue;
            final int colon = entry.getKey().indexOf(':');
            legacy.put(colon < 0 ? entry.getKey() : entry.getKey().substring(0, colon), Map.entry(colon < 0 ? "" : entry.getKey().substring(colon + 1), object));
        }
        final Map<String, BedrockGeometryModel> resolved = new HashMap<>();
        for (final String name : legacy.keySet()) {
            final BedrockGeometryModel model = legacy(name, legacy, resolved, new HashSet<>());
            if (model != null) models.add(model);
        }
        return models;
    }

    /**
     * A base that is missing or part of a cycle counts as none.
     */
    private static BedrockGeometryModel legacy(final String name, final Map<String, Map.Entry<String, JsonObject>> legacy,
                                               final Map<String, BedrockGeometryModel> resolved, final Set<String> visiting) {
        final BedrockGeometryModel done = resolved.get(name);
        final Map.Entry<String, JsonObject> definition = legacy.get(name);
        if (done != null || definition == null || !visiting.add(name)) return done;
        final BedrockGeometryModel base = definition.getKey().isEmpty() ? null : legacy(definition.getKey(), legacy, resolved, visiting);
        final Map<String, Parent> bones = new LinkedHashMap<>();
        if (base != null) base.parents.forEach(bone -> bones.put(bone.getName(), bone));
        bones(definition.getValue()).forEach(bone -> bones.put(bone.getName(), bone));
        final BedrockGeometryModel model = new BedrockGeometryModel(name, new Position2V(
                number(definition.getValue(), "texturewidth", base == null ? 64 : base.textureSize.getX()),
                number(definition.getValue(), "textureheight", base == null ? 64 : base.textureSize.getY())
        ), List.copyOf(bones.values()));
        resolved.put(name, model);
        return model;
    }

    private static List<Parent> bones(final JsonObject geometry) {
        final List<Parent> bones = new ArrayList<>();
        if (geometry.has("bones")) {
            for (final JsonElement bone : geometry.getAsJsonArray("bones")) bones.add(Parent.fromJson(bone.getAsJsonObject()));
        }
        return bones;
    }

    private static float number(final JsonObject object, final String key, final float fallback) {
        return object.has(key) ? object.get(key).getAsFloat() : fallback;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public Position2V getTextureSize() {
        return this.textureSize;
    }

    public List<Parent> getParents() {
        return this.parents;
    }
}
