/*
 * Converts a sprite-sheet sidecar JSON into the compact animation form a UI node stores: the atlas
 * size plus one rectangle and duration per frame, kept in source order. resolve reads meta.size,
 * gathers frames from either an array or a name-keyed object, caps their count, and copies only
 * the integer fields it needs into a new object.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Normalises the Aseprite sidecar of a UI texture into the node property "aseprite":
 * {"width", "height", "frames": [{"x", "y", "w", "h", "duration"}]}, where width and height are the
 * atlas size from meta.size, and duration is in milliseconds.
 */
public final class UiAsepriteMetadata {

    /**
     * Checked before any frame is converted, so an oversized sidecar fails with
     * IllegalArgumentException without building any output.
     */
    private static final int MAX_FRAMES = 4096;

    private UiAsepriteMetadata() {
    }

    /**
     * Frames may be an array or an object keyed by frame name; object frames keep their order. A
     * frame without "duration" lasts 100 ms. Malformed metadata throws.
     */
    public static JsonElement resolve(final JsonObject sidecar) {
        // A sidecar without meta or meta.size throws here, before any frame is read.
        final JsonObject size = sidecar.getAsJsonObject("meta").getAsJsonObject("size");
        final JsonElement source = sidecar.get("frames");
        final List<JsonElement> frames = new ArrayList<>();
        // A missing frames value, or one that is neither array nor object, leaves the list empty;
        // the result then has width and height but an empty frames array.
        if (source != null && source.isJsonArray()) {
            source.getAsJsonArray().forEach(frames::add);
        } else if (source != null && source.isJsonObject()) {
            frames.addAll(source.getAsJsonObject().asMap().values());
        }
        if (frames.size() > MAX_FRAMES) throw new IllegalArgumentException("Too many Aseprite frames");
        final JsonArray normalized = new JsonArray();
        for (final JsonElement element : frames) {
            final JsonObject frame = element.getAsJsonObject();
            final JsonObject rectangle = frame.getAsJsonObject("frame");
            final JsonObject entry = new JsonObject();
            for (final String key : List.of("x", "y", "w", "h")) {
                // A rectangle missing any of x, y, w or h throws here, so one bad frame fails the
                // whole sidecar.
                entry.addProperty(key, rectangle.get(key).getAsInt());
            }
            // A frame with "duration": 150 keeps 150; a frame with no duration gets 100.
            entry.addProperty("duration", frame.has("duration") ? frame.get("duration").getAsInt() : 100);
            normalized.add(entry);
        }
        final JsonObject result = new JsonObject();
        result.addProperty("width", size.get("w").getAsInt());
        result.addProperty("height", size.get("h").getAsInt());
        result.add("frames", normalized);
        return result;
    }

}
