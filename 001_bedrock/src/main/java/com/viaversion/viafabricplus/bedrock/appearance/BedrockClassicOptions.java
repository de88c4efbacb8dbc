/*
 * Turns a skin resource patch JSON object into two immutable option maps. read rethrows any
 * RuntimeException from an unexpected shape as an IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The options a classic skin's resource patch carries besides its geometry: animation
 * replacements (short name to animation id) and rendering switches such as enable_attachables.
 */
public record BedrockClassicOptions(Map<String, String> animations, Map<String, Object> rendering) {
    public static final BedrockClassicOptions EMPTY = new BedrockClassicOptions(Map.of(), Map.of());

    public BedrockClassicOptions {
        // Map.copyOf makes immutable copies and rejects null keys or values.
        animations = Map.copyOf(animations);
        rendering = Map.copyOf(rendering);
    }

    public static BedrockClassicOptions read(final JsonObject patch) throws IOException {
        try {
            final Map<String, String> animations = new LinkedHashMap<>();
            if (patch.has("animations")) {
                for (final Map.Entry<String, JsonElement> entry : patch.getAsJsonObject("animations").entrySet()) {
                    animations.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
            final Map<String, Object> rendering = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> entry : patch.entrySet()) {
                // Every top-level primitive counts as a rendering switch, whatever its key;
                // objects and arrays such as animations are skipped.
                if (!entry.getValue().isJsonPrimitive()) continue;
                final JsonPrimitive value = entry.getValue().getAsJsonPrimitive();
                // Booleans stay Boolean, numbers become Float and anything else becomes a String,
                // so {"enable_attachables": false, "x": 2} yields false and 2.0F.
                rendering.put(entry.getKey(), value.isBoolean() ? value.getAsBoolean() : value.isNumber() ? value.getAsFloat() : value.getAsString());
            }
            return new BedrockClassicOptions(animations, rendering);
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid skin resource patch", invalid);
        }
    }
}
