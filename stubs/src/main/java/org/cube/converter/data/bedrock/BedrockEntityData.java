// Stand-in for the entity-model converter's Bedrock client-entity description (org.cube.converter.data.bedrock.BedrockEntityData).
package org.cube.converter.data.bedrock;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The description of a client entity: aliases of its geometries, textures and materials, its
 * render controllers with their conditions, and its scripts.
 */
public class BedrockEntityData {
    private final Map<String, String> geometries;
    private final Map<String, String> textures;
    private final Map<String, String> materials;
    private final List<RenderController> controllers;
    private final Scripts scripts;

    /**
     * Takes a whole file ({"minecraft:client_entity": {"description": ...}}), the object holding
     * "description", or the description itself.
     */
    protected BedrockEntityData(final JsonObject json, final String root) {
        JsonObject description = json.has(root) ? json.getAsJsonObject(root) : json;
        if (description.has("description")) description = description.getAsJsonObject("description");
        this.geometries = aliases(description, "geometry");
        this.textures = aliases(description, "textures");
        this.materials = aliases(description, "materials");
        final List<RenderController> controllers = new ArrayList<>();
        if (description.has("render_controllers")) {
            for (final JsonElement controller : description.getAsJsonArray("render_controllers")) {
                if (controller.isJsonPrimitive()) {
                    controllers.add(new RenderController(controller.getAsString(), ""));
                } else {
                    controller.getAsJsonObject().entrySet().forEach(entry -> controllers.add(new RenderController(entry.getKey(), entry.getValue().getAsString())));
                }
            }
        }
        this.controllers = List.copyOf(controllers);
        final JsonObject scripts = description.has("scripts") ? description.getAsJsonObject("scripts") : new JsonObject();
        this.scripts = new Scripts(lines(scripts.get("initialize")), lines(scripts.get("pre_animation")), lines(scripts.get("parent_setup")));
    }

    public static BedrockEntityData fromJson(final JsonObject json) {
        return new BedrockEntityData(json, "minecraft:client_entity");
    }

    private static Map<String, String> aliases(final JsonObject description, final String key) {
        final Map<String, String> aliases = new LinkedHashMap<>();
        if (description.has(key)) description.getAsJsonObject(key).entrySet().forEach(entry -> aliases.put(entry.getKey(), entry.getValue().getAsString()));
        return Collections.unmodifiableMap(aliases);
    }

    /**
     * A script is one expression or a list of them.
     */
    private static List<String> lines(final JsonElement script) {
        if (script == null || script.isJsonNull()) return List.of();
        if (script.isJsonPrimitive()) return List.of(script.getAsString());
        final List<String> lines = new ArrayList<>();
        script.getAsJsonArray().forEach(line -> lines.add(line.getAsString()));
        return List.copyOf(lines);
    }

    public Map<String, String> getGeometries() {
        return this.geometries;
    }

    public Map<String, String> getTextures() {
        return this.textures;
    }

    public Map<String, String> getMaterials() {
        return this.materials;
    }

    public List<RenderController> getControllers() {
        return this.controllers;
    }

    public Scripts getScripts() {
        return this.scripts;
    }

    /**
     * A render controller reference; a blank condition always applies.
     */
    public record RenderController(String identifier, String condition) {
    }

    public record Scripts(List<String> initialize, List<String> pre_animation, List<String> parentSetup) {
    }
}
