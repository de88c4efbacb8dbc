/*
 * Reads locators from Bedrock geometry JSON and turns them into per-bone offsets for posing. find
 * picks a geometry object out of a file in either layout, and forEach walks its bones and hands
 * each locator to a Visitor. model and nativeOffsets collect what the visitor sees: the first
 * converts it to part space, the second keeps it raw. transform then places a converted locator
 * under its bone's matrix at draw time.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The locators of Bedrock geometry: named points on bones, written as [x, y, z] or as
 * {"offset": [x, y, z], "rotation": [x, y, z]} in model space.
 */
final class BedrockModelLocators {
    private BedrockModelLocators() {
    }

    /// The locators of the named geometry in a geometry file, empty when it is not there.
    static Map<String, Locator> read(final JsonObject definitions, final String geometry) {
        final JsonObject model = find(definitions, geometry);
        return model == null ? Map.of() : model(model);
    }

    /// The locators of one geometry object, each relative to its bone's pivot in part space.
    static Map<String, Locator> model(final JsonObject model) {
        final Map<String, Locator> locators = new LinkedHashMap<>();
        // The offset becomes relative to the bone pivot with Y negated, so pivot [0, 24, 0] and
        // offset [2, 26, 1] give (2, -2, 1). Degrees become radians. A later bone's locator with
        // the same name replaces an earlier one.
        forEach(model, (bone, pivot, name, offset, rotation) -> locators.put(name, new Locator(bone,
            new Vector3f(offset.x - pivot.x, pivot.y - offset.y, offset.z - pivot.z),
            new Vector3f((float) Math.toRadians(rotation.x), (float) Math.toRadians(rotation.y), (float) Math.toRadians(rotation.z)))));
        return Map.copyOf(locators);
    }

    /// The locator offsets of the named geometry as written, in Bedrock model space.
    static Map<String, Vector3f> nativeOffsets(final JsonObject definitions, final String geometry) {
        final JsonObject model = find(definitions, geometry);
        return model == null ? Map.of() : nativeOffsets(model);
    }

    static Map<String, Vector3f> nativeOffsets(final JsonObject model) {
        final Map<String, Vector3f> offsets = new LinkedHashMap<>();
        // The offset vector is stored as read, without the pivot subtraction, in the
        // name-to-vector shape that BedrockGeometryQueries.of takes.
        forEach(model, (bone, pivot, name, offset, rotation) -> offsets.put(name, offset));
        return Map.copyOf(offsets);
    }

    /// The locator's transform in model space, given its bone's current matrix.
    static Matrix4f transform(final Matrix4f bone, final Locator locator) {
        // The bone matrix is copied, so the caller's matrix is unchanged. The offset is applied
        // first, then the rotation in Z, Y, X order about the locator point.
        return new Matrix4f(bone).translate(locator.offset())
            .rotateZYX(locator.rotation().z, locator.rotation().y, locator.rotation().x);
    }

    /// The geometry object with the identifier, from the "minecraft:geometry" array or from the
    /// older layout keyed by "identifier" or "identifier:base".
    static JsonObject find(final JsonObject definitions, final String geometry) {
        // When the array is present, the older keys are not searched. A match needs a description
        // whose identifier equals the name.
        if (definitions.has("minecraft:geometry")) {
            for (final JsonElement element : definitions.getAsJsonArray("minecraft:geometry")) {
                final JsonObject model = element.getAsJsonObject();
                final JsonObject description = model.getAsJsonObject("description");
                if (description != null && geometry.equals(description.get("identifier").getAsString())) return model;
            }
            return null;
        }
        // The first key whose part before any colon equals the name wins, provided its value is an
        // object.
        for (final Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
            final int colon = entry.getKey().indexOf(':');
            final String name = colon < 0 ? entry.getKey() : entry.getKey().substring(0, colon);
            if (name.equals(geometry) && entry.getValue().isJsonObject()) return entry.getValue().getAsJsonObject();
        }
        return null;
    }

    private static void forEach(final JsonObject model, final Visitor visitor) {
        if (!model.has("bones")) return;
        for (final JsonElement element : model.getAsJsonArray("bones")) {
            final JsonObject bone = element.getAsJsonObject();
            // Bones without locators are skipped. A bone without a pivot uses the origin.
            if (!bone.has("locators")) continue;
            final Vector3f pivot = vector(bone.get("pivot"));
            for (final Map.Entry<String, JsonElement> locator : bone.getAsJsonObject("locators").entrySet()) {
                final JsonElement value = locator.getValue();
                // An object value supplies the offset and rotation, each zero when absent. A bare
                // array is the offset, with no rotation.
                final boolean detailed = value.isJsonObject();
                visitor.accept(bone.get("name").getAsString(), pivot, locator.getKey(),
                    vector(detailed ? value.getAsJsonObject().get("offset") : value),
                    detailed ? vector(value.getAsJsonObject().get("rotation")) : new Vector3f());
            }
        }
    }

    private static Vector3f vector(final JsonElement element) {
        // An absent or non-array value gives a zero vector. An array with fewer than three items
        // throws.
        if (element == null || !element.isJsonArray()) return new Vector3f();
        final JsonArray array = element.getAsJsonArray();
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    @FunctionalInterface
    private interface Visitor {
        void accept(String bone, Vector3f pivot, String name, Vector3f offset, Vector3f rotation);
    }

    /// A locator on a bone: its offset from the bone pivot in part space, rotation in radians.
    record Locator(String bone, Vector3f offset, Vector3f rotation) {
    }
}
