/*
 * Picks the current frame of an Aseprite sprite sheet from a running millisecond clock;
 * Metadata.parse turns the node's aseprite JSON into the frame list that advance walks.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays an Aseprite atlas: each frame stays for its duration in milliseconds, then the next one
 * follows, wrapping at the end.
 */
public final class NativeUiAseprite {
    /**
     * Milliseconds into the current loop; after advance it is always below the loop length.
     */
    private float elapsed;

    /**
     * Returns the frame to show, or null without metadata or frames.
     */
    public Frame advance(final Metadata metadata, final float delta) {
        if (metadata == null || metadata.frames().isEmpty()) return null;
        // A frame with zero or negative duration counts as 1 ms, so the total is at least the
        // frame count and the modulo never divides by zero.
        final long total = metadata.frames().stream().mapToLong(frame -> Math.max(1, frame.duration())).sum();
        this.elapsed = (this.elapsed + delta * 1000.0F) % total;
        long time = (long) this.elapsed;
        for (final Frame frame : metadata.frames()) {
            time -= Math.max(1, frame.duration());
            // Example: durations 100, 0 and 50 make a 151 ms loop; at 120 ms, 20 ms remain after
            // the first frame and 19 after the second, so the third is shown.
            if (time < 0) return frame;
        }
        return metadata.frames().getLast();
    }

    public record Frame(float x, float y, float width, float height, int duration) {
    }

    public record Metadata(float width, float height, List<Frame> frames) {
        /**
         * Reads the normalised "aseprite" node property: width, height and frames of x, y, w, h
         * and duration. A missing property gives null.
         */
        public static Metadata parse(final JsonElement value) {
            if (value == null || !value.isJsonObject()) return null;
            final JsonObject object = value.getAsJsonObject();
            final List<Frame> frames = new ArrayList<>();
            for (final JsonElement element : object.getAsJsonArray("frames")) {
                final JsonObject frame = element.getAsJsonObject();
                frames.add(new Frame(frame.get("x").getAsFloat(), frame.get("y").getAsFloat(),
                    frame.get("w").getAsFloat(), frame.get("h").getAsFloat(), frame.get("duration").getAsInt()));
            }
            return new Metadata(object.get("width").getAsFloat(), object.get("height").getAsFloat(), List.copyOf(frames));
        }
    }
}
