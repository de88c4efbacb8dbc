/*
 * Rewrites a legacy geometry entry into the newer layout. It finds the key for the requested name,
 * resolves the parent named after a colon through the Resolver (recursively), and layers the
 * child's description fields and bones over the parent's. Parent bones go first into an
 * insertion-ordered map, so the result keeps the parent order, with overridden bones in place and
 * new child bones appended. Recursion is capped at MAX_DEPTH, and any JSON shape error becomes an
 * IOException naming the geometry.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts a geometry of the older "geometry.name[:parent]" form into one entry of the
 * "minecraft:geometry" array, with the bones of its parents merged in.
 */
final class BedrockLegacyGeometry {
    /**
     * Depth 0 is the requested geometry, so up to 17 levels are read before a chain is refused. A
     * cycle of parents also ends here instead of recursing forever.
     */
    private static final int MAX_DEPTH = 16;

    private BedrockLegacyGeometry() {
    }

    @FunctionalInterface
    interface Resolver {
        /**
         * @return the document holding the named geometry, or null
         */
        JsonObject model(String identifier) throws IOException;
    }

    static JsonElement read(final JsonObject document, final String name, final Resolver resolver) throws IOException {
        try {
            return read(document, name, resolver, 0);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid legacy geometry " + name, invalid);
        }
    }

    private static JsonObject read(final JsonObject document, final String name, final Resolver resolver, final int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Legacy geometry inherits too deeply: " + name);
        String key = null;
        // A key matches either the bare name or the name followed by ':parent', so
        // 'geometry.cow:geometry.base' matches 'geometry.cow'. With several matches, the last one
        // iterated is used.
        for (final String candidate : document.keySet()) {
            if (candidate.equals(name) || candidate.startsWith(name + ":")) key = candidate;
        }
        if (key == null) throw new IOException("Missing legacy geometry " + name);
        final JsonObject source = document.getAsJsonObject(key);
        final Map<String, JsonObject> bones = new LinkedHashMap<>();
        final JsonObject description = new JsonObject();
        // The identifier is the bare requested name, without any parent suffix.
        description.addProperty("identifier", name);
        final int colon = key.indexOf(':');
        if (colon >= 0) {
            // Everything after the first colon names the parent, which the resolver must find in
            // some document.
            final String parentName = key.substring(colon + 1);
            final JsonObject parentDocument = resolver.model(parentName);
            if (parentDocument == null) throw new IOException("Missing parent geometry " + parentName);
            final JsonObject parent = read(parentDocument, parentName, resolver, depth + 1);
            // All parent description fields except the identifier are inherited. The child's own
            // values, added below, replace them.
            parent.getAsJsonObject("description").entrySet().forEach(entry -> {
                if (!entry.getKey().equals("identifier")) description.add(entry.getKey(), entry.getValue());
            });
            parent.getAsJsonArray("bones").forEach(bone -> bones.put(bone.getAsJsonObject().get("name").getAsString(), bone.getAsJsonObject()));
        }
        // Each pair maps a legacy description key to its new name. Values are deep-copied so the
        // result shares no elements with the source document.
        for (final String[] names : new String[][]{{"texturewidth", "texture_width"}, {"textureheight", "texture_height"},
                {"visible_bounds_width", "visible_bounds_width"}, {"visible_bounds_height", "visible_bounds_height"}, {"visible_bounds_offset", "visible_bounds_offset"}}) {
            if (source.has(names[0])) description.add(names[1], source.get(names[0]).deepCopy());
        }
        // The default of 64 applies only when neither the child nor any parent gave a texture
        // size.
        if (!description.has("texture_width")) description.addProperty("texture_width", 64);
        if (!description.has("texture_height")) description.addProperty("texture_height", 64);
        if (source.has("bones")) {
            for (final JsonElement element : source.getAsJsonArray("bones")) {
                final JsonObject bone = element.getAsJsonObject().deepCopy();
                // A bone-level mirror applies to each of its cubes that does not set its own.
                if (bone.has("mirror") && bone.has("cubes")) {
                    for (final JsonElement cube : bone.getAsJsonArray("cubes")) {
                        if (!cube.getAsJsonObject().has("mirror")) cube.getAsJsonObject().add("mirror", bone.get("mirror"));
                    }
                }
                // A child bone of the same name replaces the parent's, keeping its place.
                bones.put(bone.get("name").getAsString(), bone);
            }
        }
        final JsonArray array = new JsonArray();
        bones.values().forEach(array::add);
        final JsonObject geometry = new JsonObject();
        geometry.add("description", description);
        geometry.add("bones", array);
        return geometry;
    }
}
