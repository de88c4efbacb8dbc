/*
 * Chooses which attachable definition an item shows as for one wearer. select rebuilds its item
 * index only when it gets a different AttachableDefinitions instance (compared by identity), then
 * looks up the namespaced item. It prepares the shared Molang evaluator with the frame's context,
 * the frame's queries plus property lookups, and the frame's variables, and evaluates candidate
 * conditions in index order. Parsed conditions are cached by their text in a map that is never
 * cleared, so the same condition parses once across calls and attachables.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonPrimitive;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.definition.AttachableDefinitions;

/**
 * Picks the attachable an item shows as on one wearer: among the attachables listing the item,
 * the first whose condition holds. Its Molang state lives as long as the selector.
 */
public final class BedrockAttachableSelection {
    private final BedrockMolang molang = new BedrockMolang();
    /**
     * The key is the raw condition text, and the value is its parsed program.
     */
    private final Map<String, BedrockMolang.Program> conditions = new HashMap<>();
    /**
     * The instance byItem was built from, compared by reference.
     */
    private AttachableDefinitions indexed;
    /**
     * Maps a namespaced item id to its attachables, with conditional ones first.
     */
    private Map<String, List<AttachableDefinitions.AttachableDefinition>> byItem = Map.of();

    /**
     * @return the selected attachable, or null when none applies
     */
    public AttachableDefinitions.AttachableDefinition select(final AttachableDefinitions attachables, final String item, final Map<String, Object> properties,
                                                             final BedrockActorAnimation.Frame frame) throws IOException {
        // A new instance triggers a full rebuild, while changes made inside the same instance are
        // not seen.
        if (attachables != this.indexed) this.index(attachables);
        final List<AttachableDefinitions.AttachableDefinition> candidates = this.byItem.get(namespaced(item));
        if (candidates == null) return null;
        final Map<String, Object> queries = new HashMap<>(frame.queries());
        // property with no argument, or with an unknown name, yields 0. The argument is turned
        // into a key with String.valueOf.
        queries.put("property", (BedrockActorAnimation.Query) arguments -> arguments.isEmpty() ? 0 : properties.getOrDefault(String.valueOf(arguments.getFirst()), 0));
        queries.put("has_property", (BedrockActorAnimation.Query) arguments -> !arguments.isEmpty() && properties.containsKey(String.valueOf(arguments.getFirst())));
        // Context, queries and variables are set before any condition runs, so every candidate
        // sees the same state.
        this.molang.context(frame.context());
        this.molang.queries(queries, 0.0F, 0.0F, 0.0F);
        this.molang.variables(frame.variables());
        for (final AttachableDefinitions.AttachableDefinition candidate : candidates) {
            final String condition = condition(candidate.description(), item);
            // A blank condition accepts at once. Because blank ones are sorted last, it only wins
            // after every conditional candidate has failed.
            if (condition.isBlank()) return candidate;
            BedrockMolang.Program program = this.conditions.get(condition);
            if (program == null) {
                program = BedrockMolang.Program.parse(new JsonPrimitive(condition), 1.0F);
                this.conditions.put(condition, program);
            }
            if (this.molang.value(program).getAsBoolean()) return candidate;
        }
        return null;
    }

    /**
     * Groups the attachables by the items they list; an attachable without an item list stands
     * for the item of its own identifier.
     */
    private void index(final AttachableDefinitions attachables) {
        final Map<String, List<AttachableDefinitions.AttachableDefinition>> byItem = new HashMap<>();
        for (final AttachableDefinitions.AttachableDefinition definition : attachables.attachables().values()) {
            final JsonElement items = definition.description().get("item");
            if (items != null && items.isJsonObject()) {
                for (final String item : items.getAsJsonObject().keySet()) {
                    byItem.computeIfAbsent(namespaced(item), ignored -> new ArrayList<>()).add(definition);
                }
            } else {
                byItem.computeIfAbsent(namespaced(definition.identifier()), ignored -> new ArrayList<>()).add(definition);
            }
        }
        // Conditional attachables are tried first, so an unconditional one is the fallback.
        byItem.values().forEach(list -> list.sort(Comparator
                .comparing((AttachableDefinitions.AttachableDefinition definition) -> condition(definition.description(), "").isBlank())
                .thenComparing(AttachableDefinitions.AttachableDefinition::identifier)));
        this.byItem = byItem;
        this.indexed = attachables;
    }

    private static String condition(final JsonObject description, final String item) {
        final JsonElement items = description.get("item");
        // No item object means no condition, so the attachable always applies.
        if (items == null || !items.isJsonObject()) return "";
        for (final Map.Entry<String, JsonElement> entry : items.getAsJsonObject().entrySet()) {
            // An empty item matches every entry. Otherwise keys match after namespacing, so "bow"
            // and "minecraft:bow" are equal. Blank or non-primitive values are skipped, and the
            // search goes on.
            if (item.isEmpty() || namespaced(entry.getKey()).equals(namespaced(item))) {
                if (entry.getValue().isJsonPrimitive() && !entry.getValue().getAsString().isBlank()) return entry.getValue().getAsString();
            }
        }
        return "";
    }

    private static String namespaced(final String identifier) {
        // An id without ':' gets the "minecraft:" prefix, so "bow" becomes "minecraft:bow", while
        // "foo:bar" is returned unchanged.
        return identifier.indexOf(':') < 0 ? "minecraft:" + identifier : identifier;
    }
}
