/*
 * Parses one Bedrock sound definition JSON object into an immutable record and decides how it
 * plays. read turns the category, subtitle, distances and samples into typed fields, and any
 * runtime error becomes an IOException. The lenient helpers coerce unexpected JSON types, but
 * oversized, NUL-containing or non-finite values throw. Once a definition is built, select picks
 * one sample by weight using a caller-supplied random draw and multiplies in the playback volume
 * and pitch. group maps the category to an audio group, and attenuation turns the distances into a
 * rolloff model.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;

record BedrockSoundEvent(
        String category,
        String subtitle,
        float minimumDistance,
        float maximumDistance,
        boolean legacyMaximumDistance,
        List<Sample> samples
) {
    BedrockSoundEvent {
        // The samples list is copied into an immutable list, so later changes to the caller's list
        // cannot reach the record.
        samples = List.copyOf(samples);
    }

    static BedrockSoundEvent read(final JsonObject definition) throws IOException {
        try {
            // Only the music and ui categories default to non-positional; a sample's `is3D` overrides that.
            String category = string(definition.get("category"));
            // A missing category reads as "" and so defaults to positional; the comparison folds
            // only ASCII A–Z.
            boolean defaultPositional = !asciiEquals(category, "music") && !asciiEquals(category, "ui");
            final List<Sample> samples = new ArrayList<>();
            for (final JsonElement element : sampleValues(definition.get("sounds"))) {
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    // A bare name gets volume, pitch and weight 1 but is neither interruptible nor
                    // concurrent, unlike object samples, where both default to true.
                    samples.add(new Sample(
                            string(element),
                            1.0f,
                            1.0f,
                            1,
                            false,
                            defaultPositional,
                            false,
                            false
                    ));
                } else if (element.isJsonObject()) {
                    final JsonObject object = element.getAsJsonObject();
                    boolean positional = bool(object.get("is3D"), defaultPositional);
                    // `is3D` is sticky: later samples inherit the last object's value.
                    defaultPositional = positional;
                    samples.add(new Sample(
                            string(object.get("name")),
                            scalar(object.get("volume"), 1.0f),
                            scalar(object.get("pitch"), 1.0f),
                            integer(object.get("weight"), 1),
                            bool(object.get("stream"), false),
                            positional,
                            bool(object.get("interruptible"), true),
                            bool(object.get("allow_concurrent_streaming"), true)
                    ));
                }
            }
            return new BedrockSoundEvent(
                    category,
                    string(definition.get("subtitle")),
                    scalar(definition.get("min_distance"), 0f),
                    scalar(definition.get("max_distance"), 0f),
                    bool(definition.get("__use_legacy_max_distance"), false),
                    samples
            );
        } catch (final RuntimeException error) {
            throw new IOException("Invalid Bedrock sound definition", error);
        }
    }

    private static List<JsonElement> sampleValues(final JsonElement element) throws IOException {
        if (element == null) return List.of();
        if (element.isJsonArray()) {
            // Both the array form and the object form are capped at 4096 samples.
            if (element.getAsJsonArray().size() > 4_096) throw new IOException("Too many Bedrock sound samples");
            return element.getAsJsonArray().asList();
        }
        // A value that is neither an array nor an object yields no samples.
        if (!element.isJsonObject()) return List.of();
        final List<Map.Entry<String, JsonElement>> ordered = new ArrayList<>(element.getAsJsonObject().entrySet());
        if (ordered.size() > 4_096) throw new IOException("Too many Bedrock sound samples");
        // Object samples are ordered by the unsigned UTF-8 bytes of their keys.
        ordered.sort((first, second) -> Arrays.compareUnsigned(
                first.getKey().getBytes(StandardCharsets.UTF_8),
                second.getKey().getBytes(StandardCharsets.UTF_8)
        ));
        return ordered.stream().map(Map.Entry::getValue).toList();
    }

    Selection select(
            final IntUnaryOperator drawWeightedSample,
            final float definitionVolume,
            final float definitionPitch,
            final boolean positionOverridden
    ) throws IOException {
        if (!Float.isFinite(definitionVolume) || !Float.isFinite(definitionPitch)) {
            throw new IOException("Invalid Bedrock sound playback parameters");
        }
        // The total weight must fit a signed int; the draw is taken from [0, total).
        long totalWeight = 0L;
        for (final Sample candidate : samples) {
            if (candidate.weight < 0) {
                throw new IOException("Negative Bedrock sound sample weight");
            }
            totalWeight += candidate.weight;
        }
        // Returns null when there are no samples or every weight is zero, so callers must handle a
        // missing selection.
        if (totalWeight == 0L) return null;
        if (totalWeight > Integer.MAX_VALUE) {
            throw new IOException("Bedrock sound weights exceed the limit");
        }

        final int maximum = (int) totalWeight;
        // The draw function receives the total weight, and a result outside [0, total) throws
        // instead of being clamped.
        final int draw = drawWeightedSample.applyAsInt(maximum);
        if (draw < 0 || draw >= maximum) {
            throw new IOException("Invalid Bedrock sound sample draw");
        }
        // With weights 3, 0, 2 and a draw of 3, remaining goes 0, then 0, then -2, so the third
        // sample wins; a zero-weight sample can never be chosen.
        int remaining = draw;
        for (final Sample selected : samples) {
            remaining -= selected.weight;
            if (remaining < 0) {
                float volume = definitionVolume * selected.volume;
                float pitch = definitionPitch * selected.pitch;
                // Two finite floats can multiply to infinity, so the product is checked again.
                if (!Float.isFinite(volume) || !Float.isFinite(pitch)) {
                    throw new IOException("Bedrock sound playback parameters exceed the limit");
                }
                // A position override from the caller makes every sample non-positional.
                return new Selection(
                        selected,
                        volume,
                        pitch,
                        selected.positional && !positionOverridden
                );
            }
        }
        throw new IOException("Invalid Bedrock sound sample weights");
    }

    /// Categories without their own group fall back to the effects group.
    <T> T group(final Map<String, T> audioCategories, final T effectsCategory) {
        // containsKey is used, so a category mapped to null returns null instead of the effects
        // group.
        return audioCategories.containsKey(category) ? audioCategories.get(category) : effectsCategory;
    }

    Attenuation attenuation(final Rolloff defaultRolloff) {
        // Unset or negative distances use the default inverse rolloff.
        if (minimumDistance < 0 || maximumDistance < 0 || (minimumDistance == 0 && maximumDistance == 0)) {
            // For example, both distances at 0 give INVERSE from 1 to 10000, as does any negative
            // distance.
            return new Attenuation(Rolloff.INVERSE, 1, 10_000, false);
        }
        // A positive minimum keeps the caller's rolloff, and a maximum of 0 widens to 10000.
        if (minimumDistance > 0) {
            return new Attenuation(
                    defaultRolloff,
                    minimumDistance,
                    maximumDistance > 0 ? maximumDistance : 10_000,
                    false
            );
        }
        // Only a zero minimum with a positive maximum reaches here: min 0 and max 16 give LINEAR
        // from 0 to 16, with parentOnly taken from the legacy flag.
        return new Attenuation(Rolloff.LINEAR, 0, maximumDistance, legacyMaximumDistance);
    }

    private static String string(final JsonElement element) throws IOException {
        // Anything that is not a JSON string, including a missing field, reads as "".
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return "";
        final String value = element.getAsString();
        // Oversized names or names with an embedded NUL are rejected.
        if (value.length() > 512 || value.indexOf('\0') >= 0) {
            throw new IOException("Invalid Bedrock sound name");
        }
        return value;
    }

    private static float scalar(final JsonElement element, final float fallback) throws IOException {
        if (element == null || element.isJsonNull()) return fallback;
        // A present but unusable value gives 0, not the fallback; "volume": "loud" yields 0, and
        // true yields 1.
        if (!element.isJsonPrimitive()) return 0f;
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean() ? 1f : 0f;
        if (!primitive.isNumber()) return 0f;
        final float value = primitive.getAsFloat();
        if (!Float.isFinite(value)) throw new IOException("Non-finite Bedrock sound parameter");
        return value;
    }

    private static int integer(final JsonElement element, final int fallback) throws IOException {
        if (element == null || element.isJsonNull()) return fallback;
        if (!element.isJsonPrimitive()) return 0;
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean() ? 1 : 0;
        if (!primitive.isNumber()) return 0;
        // Values outside the signed 32-bit range are rejected; fractions are truncated.
        final double value = primitive.getAsDouble();
        if (!Double.isFinite(value)
                || value < Integer.MIN_VALUE
                || value > Integer.MAX_VALUE) {
            throw new IOException("Bedrock sound weight exceeds the limit");
        }
        // The cast truncates toward zero, so 2.9 becomes 2 and -1.5 becomes -1; negative weights
        // are rejected later by select.
        return (int) value;
    }

    private static boolean bool(final JsonElement element, final boolean fallback) {
        if (element == null || element.isJsonNull()) return fallback;
        // Truthiness is loose: arrays and objects count when non-empty, numbers when non-zero, and
        // any non-empty string, including "false", is true.
        if (element.isJsonArray()) return !element.getAsJsonArray().isEmpty();
        if (element.isJsonObject()) return !element.getAsJsonObject().isEmpty();
        final JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsDouble() != 0.0;
        return !primitive.getAsString().isEmpty();
    }

    private static boolean asciiEquals(final String value, final String lowercase) {
        // The second argument must already be lowercase, because only the first string is folded.
        if (value.length() != lowercase.length()) return false;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character >= 'A' && character <= 'Z') character = (char) (character + ('a' - 'A'));
            if (character != lowercase.charAt(index)) return false;
        }
        return true;
    }

    /**
     * concurrent holds allow_concurrent_streaming; positional is the resolved is3D value.
     */
    record Sample(
            String name,
            float volume,
            float pitch,
            int weight,
            boolean stream,
            boolean positional,
            boolean interruptible,
            boolean concurrent
    ) {
    }

    /**
     * volume and pitch are the definition values multiplied by the sample's, and positional
     * already accounts for the caller's override.
     */
    record Selection(Sample sample, float volume, float pitch, boolean positional) {
    }

    enum Rolloff {
        INVERSE,
        LINEAR
    }

    /**
     * parentOnly can be true only in the linear case, where it copies __use_legacy_max_distance.
     */
    record Attenuation(
            Rolloff rolloff,
            float minimum,
            float maximum,
            boolean parentOnly
    ) {
    }
}
