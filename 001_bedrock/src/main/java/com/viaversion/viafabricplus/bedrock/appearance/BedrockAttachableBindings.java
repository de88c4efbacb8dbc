/*
 * Parses each geometry bone's "binding" string as a Molang program, keyed by bone name in
 * declaration order, and later runs every program against a supplied BedrockMolang to build a
 * bone-to-target map. Only string results become targets, and the whole evaluation fails if the
 * Molang context reports incomplete queries. A static query table exposes item_slot_to_bone_name.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class BedrockAttachableBindings {
    private final Map<String, BedrockMolang.Program> programs;

    public BedrockAttachableBindings(final JsonObject geometry) throws IOException {
        final var programs = new LinkedHashMap<String, BedrockMolang.Program>();
        if (geometry.has("bones")) for (final var value : geometry.getAsJsonArray("bones")) {
            final var bone = value.getAsJsonObject();
            if (bone.has("binding")) {
                // A repeated bone name replaces the earlier program but keeps the first insertion
                // position; a binding bone without a name fails here.
                programs.put(bone.get("name").getAsString(), BedrockMolang.Program.parse(new JsonPrimitive(bone.get("binding").getAsString()), 0F));
            }
        }
        this.programs = Collections.unmodifiableMap(programs);
    }

    public Set<String> bones() {
        return programs.keySet();
    }

    Resolved evaluate(final BedrockMolang molang) throws IOException {
        final var targets = new LinkedHashMap<String, String>();
        for (final var entry : programs.entrySet()) {
            final var value = molang.value(entry.getValue());
            // Non-string results are dropped, so a bone can stay declared without any target.
            if (value.isString()) targets.put(entry.getKey(), value.getAsString());
        }
        // Checked only after every program has run, so one failed check discards all targets
        // gathered above.
        if (!molang.hasCompleteQueries()) {
            throw new IOException("Attachable binding requires unsupported queries");
        }
        return new Resolved(programs.keySet(), targets);
    }

    public record Resolved(Set<String> declared, Map<String, String> targets) {
        public static final Resolved EMPTY = new Resolved(Set.of(), Map.of());

        /**
         * Both collections become immutable copies; declared {a} with targets {b=x} throws because
         * b is undeclared.
         */
        public Resolved {
            declared = Set.copyOf(declared);
            targets = Map.copyOf(targets);
            if (!declared.containsAll(targets.keySet())) {
                throw new IllegalArgumentException("Undeclared attachable binding target");
            }
        }
    }

    public static Map<String, Object> queries() {
        // Maps hand slot names to the item bone names; other slot names pass through unchanged
        return Map.of("item_slot_to_bone_name", (BedrockActorAnimation.Query) arguments -> {
            if (!arguments.isEmpty() && arguments.getFirst() instanceof final String slot) {
                return switch (slot) {
                    case "main_hand" -> "rightitem";
                    case "off_hand" -> "leftitem";
                    default -> slot;
                };
            }
            // No arguments, or a non-string first argument, yields an empty name.
            return "";
        });
    }
}
