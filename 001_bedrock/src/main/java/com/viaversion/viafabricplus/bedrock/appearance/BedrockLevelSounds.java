/*
 * Parses the individual_event_sounds.events object of a sounds.json into configurations keyed by
 * lower-cased event name. Each configuration holds a sound definition name plus volume and pitch
 * ranges. name normalises an incoming event id to the same key form, Range.sample draws the actual
 * value each time a sound plays, and volume clamps the result. A document without the section
 * yields an empty map; malformed values become an IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.random.RandomGenerator;

/**
 * The individual event sounds of a pack's sounds.json: which sound definition an event plays and
 * with what volume and pitch.
 */
final class BedrockLevelSounds {
    private BedrockLevelSounds() {
    }

    static Map<String, Configured> read(final JsonObject document) throws IOException {
        final Map<String, Configured> sounds = new LinkedHashMap<>();
        try {
            final JsonObject individual = document.getAsJsonObject("individual_event_sounds");
            final JsonObject events = individual == null ? null : individual.getAsJsonObject("events");
            // A missing section is not an error: the empty map means no event has its own sound.
            if (events == null) return sounds;
            for (final Map.Entry<String, JsonElement> entry : events.entrySet()) {
                // Non-object entries are skipped instead of failing the whole document.
                if (!entry.getValue().isJsonObject()) continue;
                final JsonObject event = entry.getValue().getAsJsonObject();
                // Keys are lower-cased so that they match the output of name. An event without
                // 'sound' gets an empty sound name.
                sounds.put(entry.getKey().toLowerCase(Locale.ROOT), new Configured(
                        event.has("sound") ? event.get("sound").getAsString() : "",
                        Range.read(event.get("volume")),
                        Range.read(event.get("pitch"))
                ));
            }
            return sounds;
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid Bedrock level sounds", invalid);
        }
    }

    /**
     * @return the sounds.json key of a level event id, or null for an id no event can have
     */
    static String name(final String eventId) {
        if (eventId == null) return null;
        final String lower = eventId.toLowerCase(Locale.ROOT);
        // For example, 'minecraft:Mob.Cow.Say' becomes 'mob.cow.say'. Only 1 to 128 lower-case
        // letters, digits, underscores and dots pass.
        final String name = lower.startsWith("minecraft:") ? lower.substring("minecraft:".length()) : lower;
        return name.matches("[a-z0-9_.]{1,128}") ? name : null;
    }

    /**
     * Volumes are never negative; a value that is not a number plays silently.
     */
    static float volume(final float volume) {
        // NaN and the infinities give 0, -0.5 gives 0, and 2.0 stays 2.0.
        return Float.isFinite(volume) ? Math.max(0.0F, volume) : 0.0F;
    }

    record Configured(String sound, Range volume, Range pitch) {
    }

    /**
     * A fixed value, or a [min, max] range drawn from evenly.
     */
    record Range(float min, float max) {
        static Range read(final JsonElement element) {
            // An absent or null volume or pitch defaults to a fixed 1.
            if (element == null || element.isJsonNull()) return new Range(1.0F, 1.0F);
            if (element.isJsonArray()) {
                // An array takes its first and last elements as min and max, so [0.8, 1.2] spans
                // 0.8 to 1.2 and a one-element array is fixed. An empty array throws, and read
                // wraps that as an IOException.
                return new Range(element.getAsJsonArray().get(0).getAsFloat(), element.getAsJsonArray().get(element.getAsJsonArray().size() - 1).getAsFloat());
            }
            return new Range(element.getAsFloat(), element.getAsFloat());
        }

        float sample(final RandomGenerator random) {
            // Equal ends skip the random draw. Otherwise, with min 0.8, max 1.2 and a draw of 0.5,
            // the result is 0.8 + 0.5 × 0.4 = 1.0.
            return this.min == this.max ? this.min : this.min + random.nextFloat() * (this.max - this.min);
        }
    }
}
