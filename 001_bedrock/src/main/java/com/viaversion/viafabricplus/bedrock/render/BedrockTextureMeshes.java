/*
 * Turns texture meshes in Bedrock geometry JSON into ordinary cubes so the geometry parser can
 * build them. materialize checks the image and narrows every failure to IllegalArgumentException.
 * build edits a copy of the JSON, appending one cube per opaque pixel to each bone whose mesh
 * draws the requested texture. It then parses the copy as a one-geometry file.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Map;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * Builds the cubes of Bedrock texture meshes: a bone's "texture_meshes" entry naming the drawn
 * texture becomes one pixel-deep cube per visible pixel, the image standing upright in the XY
 * plane with its bottom left pixel at the mesh position, then scaled and rotated about
 * position + local_pivot.
 */
final class BedrockTextureMeshes {
    /**
     * Caps each side, so one mesh makes at most 65,536 cubes.
     */
    private static final int MAX_SIZE = 256;

    private BedrockTextureMeshes() {
    }

    static BedrockGeometryModel materialize(final JsonObject geometry, final BufferedImage pixels, final String texture, final Map<String, String> textures) {
        if (pixels == null || pixels.getWidth() > MAX_SIZE || pixels.getHeight() > MAX_SIZE) {
            throw new IllegalArgumentException("Unsupported texture mesh image");
        }
        try {
            return build(geometry, pixels, texture, textures);
        } catch (final IllegalArgumentException e) {
            throw e;
        } catch (final RuntimeException e) {
            throw new IllegalArgumentException("Invalid texture mesh geometry", e);
        }
    }

    private static BedrockGeometryModel build(final JsonObject geometry, final BufferedImage pixels, final String texture, final Map<String, String> textures) {
        // The caller's JSON is never changed.
        final JsonObject copy = geometry.deepCopy();
        final JsonObject description = copy.getAsJsonObject("description");
        // The texture size becomes the image size, so each cube's UVs are plain pixel coordinates.
        description.addProperty("texture_width", pixels.getWidth());
        description.addProperty("texture_height", pixels.getHeight());
        for (final JsonElement element : copy.getAsJsonArray("bones")) {
            final JsonObject bone = element.getAsJsonObject();
            if (!bone.has("texture_meshes")) continue;
            final JsonArray cubes = bone.has("cubes") ? bone.getAsJsonArray("cubes") : new JsonArray();
            for (final JsonElement entry : bone.getAsJsonArray("texture_meshes")) {
                final JsonObject mesh = entry.getAsJsonObject();
                final String name = mesh.has("texture") ? mesh.get("texture").getAsString() : "default";
                // A mesh without a texture key uses "default". It adds cubes only when the
                // textures map sends that key to the texture being built.
                if (!texture.equals(textures.get(name))) continue;
                final float[] position = vector(mesh, "position", 0.0F);
                final float[] rotation = vector(mesh, "rotation", 0.0F);
                final float[] scale = vector(mesh, "scale", 1.0F);
                final float[] local = vector(mesh, "local_pivot", 0.0F);
                final JsonArray pivot = array(position[0] + local[0], position[1] + local[1], position[2] + local[2]);
                for (int y = 0; y < pixels.getHeight(); y++) {
                    for (int x = 0; x < pixels.getWidth(); x++) {
                        // Only fully transparent pixels are skipped; any other alpha makes a cube.
                        if (pixels.getRGB(x, y) >>> 24 == 0) continue;
                        // Image rows count down from the top while Y counts up, so row 0 of a
                        // 16-high image sits at height 15.
                        final int row = pixels.getHeight() - 1 - y;
                        final JsonObject cube = new JsonObject();
                        // For pixel (3, 0) of a 16 by 16 image at position [1, 2, 0] with scale 1,
                        // the origin is [4, 17, -0.5]. The cube is centred on the mesh plane in Z.
                        cube.add("origin", array(position[0] + x * scale[0], position[1] + row * scale[1], position[2] - 0.5F * scale[2]));
                        cube.add("size", array(scale[0], scale[1], scale[2]));
                        // Each cube gets its own copy of the shared pivot array.
                        cube.add("pivot", pivot.deepCopy());
                        cube.add("rotation", array(rotation[0], rotation[1], rotation[2]));
                        final JsonObject faces = new JsonObject();
                        for (final String face : new String[]{"north", "east", "south", "west", "up", "down"}) {
                            final JsonObject uv = new JsonObject();
                            // Every face samples the same single pixel.
                            uv.add("uv", array(x, y));
                            uv.add("uv_size", array(1, 1));
                            faces.add(face, uv);
                        }
                        cube.add("uv", faces);
                        cubes.add(cube);
                    }
                }
            }
            // A bone with texture meshes always ends up with a cubes array, which is empty if
            // nothing matched.
            bone.add("cubes", cubes);
        }
        final JsonObject file = new JsonObject();
        final JsonArray models = new JsonArray();
        models.add(copy);
        file.add("minecraft:geometry", models);
        return BedrockGeometryModel.fromJson(file).getFirst();
    }

    private static float[] vector(final JsonObject object, final String key, final float fallback) {
        // Missing or short arrays fall back per key: scale to 1, the others to 0.
        if (!(object.get(key) instanceof final JsonArray array) || array.size() < 3) return new float[]{fallback, fallback, fallback};
        return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat()};
    }

    private static JsonArray array(final float... values) {
        final JsonArray array = new JsonArray();
        for (final float value : values) array.add(value);
        return array;
    }
}
