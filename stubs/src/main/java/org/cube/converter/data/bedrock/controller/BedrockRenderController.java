// Stand-in for the entity-model converter's Bedrock render controller (org.cube.converter.data.bedrock.controller.BedrockRenderController).
package org.cube.converter.data.bedrock.controller;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A render controller with every value kept as Molang source: the geometry and texture
 * expressions, material and part-visibility rules in file order, the named arrays, the UV
 * animation and the light multiplier.
 */
public record BedrockRenderController(String geometryExpression, List<String> textureExpressions, List<Assignment> materialAssignments,
                                      List<Assignment> partVisibility, List<Array> geometries, List<Array> textures, List<Array> materials,
                                      UvAnimation uvAnimation, String lightColorMultiplierExpression, boolean ignoreLighting) {

    /**
     * Reads every controller of a file's "render_controllers", keyed by identifier.
     */
    public static Map<String, BedrockRenderController> fromJson(final JsonObject json) {
        final Map<String, BedrockRenderController> controllers = new LinkedHashMap<>();
        if (json.has("render_controllers")) {
            json.getAsJsonObject("render_controllers").entrySet().forEach(entry -> controllers.put(entry.getKey(), parse(entry.getValue().getAsJsonObject())));
        }
        return controllers;
    }

    private static BedrockRenderController parse(final JsonObject json) {
        final List<String> textures = new ArrayList<>();
        if (json.has("textures")) json.getAsJsonArray("textures").forEach(texture -> textures.add(expression(texture)));
        final JsonObject arrays = json.has("arrays") ? json.getAsJsonObject("arrays") : new JsonObject();
        final JsonObject uv = json.has("uv_anim") ? json.getAsJsonObject("uv_anim") : new JsonObject();
        final JsonArray offset = uv.getAsJsonArray("offset");
        final JsonArray scale = uv.getAsJsonArray("scale");
        return new BedrockRenderController(
                json.has("geometry") ? expression(json.get("geometry")) : "",
                List.copyOf(textures),
                assignments(json.getAsJsonArray("materials")),
                assignments(json.getAsJsonArray("part_visibility")),
                arrays(arrays, "geometries"),
                arrays(arrays, "textures"),
                arrays(arrays, "materials"),
                new UvAnimation(
                        offset == null ? "0.0" : expression(offset.get(0)), offset == null ? "0.0" : expression(offset.get(1)),
                        scale == null ? "1.0" : expression(scale.get(0)), scale == null ? "1.0" : expression(scale.get(1))
                ),
                json.has("light_color_multiplier") ? expression(json.get("light_color_multiplier")) : "1.0",
                json.has("ignore_lighting") && json.get("ignore_lighting").getAsBoolean()
        );
    }

    /**
     * Each entry is an object of pattern to expression, e.g. [{"*": "Material.default"}].
     */
    private static List<Assignment> assignments(final JsonArray json) {
        final List<Assignment> assignments = new ArrayList<>();
        if (json != null) {
            for (final JsonElement element : json) {
                element.getAsJsonObject().entrySet().forEach(entry -> assignments.add(new Assignment(entry.getKey(), expression(entry.getValue()))));
            }
        }
        return List.copyOf(assignments);
    }

    private static List<Array> arrays(final JsonObject arrays, final String kind) {
        final List<Array> result = new ArrayList<>();
        if (arrays.has(kind)) {
            arrays.getAsJsonObject(kind).entrySet().forEach(entry -> {
                final List<String> values = new ArrayList<>();
                entry.getValue().getAsJsonArray().forEach(value -> values.add(expression(value)));
                result.add(new Array(entry.getKey(), List.copyOf(values)));
            });
        }
        return List.copyOf(result);
    }

    /**
     * Strings stay as written; a boolean becomes 1.0 or 0.0 and a number its decimal form.
     */
    private static String expression(final JsonElement value) {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean() ? "1.0" : "0.0";
        return value.getAsString();
    }

    /**
     * A rule that applies an expression to the bones or materials matching a pattern.
     */
    public record Assignment(String pattern, String expression) {
    }

    /**
     * A named array such as "Array.skins" and its element expressions.
     */
    public record Array(String name, List<String> values) {
    }

    public record UvAnimation(String offsetU, String offsetV, String scaleU, String scaleV) {
    }
}
