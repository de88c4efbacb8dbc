/*
 * Keeps an ordered list of UI factory instances built from JSON property objects, each given an id
 * one greater than the last one created. An "exclusive" instance first removes earlier instances
 * with the same name, and the size cap is checked on what would remain. retire removes by id, and
 * instances returns an immutable snapshot list. Each Instance copies its properties on the way in
 * and out, and requires "name" and "control_id" to be strings when present.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public final class UiFactoryInstances {
    private final List<Instance> instances = new ArrayList<>();
    private long nextId;

    public Instance create(final JsonObject properties) {
        // incrementExact throws on overflow; nextId is only updated after every check passes, so a
        // rejected create uses no id.
        final var instance = new Instance(Math.incrementExact(nextId), properties);
        final JsonElement exclusive = properties.get("exclusive");
        final boolean replace = exclusive != null && exclusive.isJsonPrimitive()
                && exclusive.getAsJsonPrimitive().isBoolean() && exclusive.getAsBoolean();
        // Counts what would remain after replacement, so an exclusive create still succeeds when
        // all 8192 held instances share its name.
        final long retained = instances.stream().filter(child -> !replace || !child.name().equals(instance.name())).count();
        if (retained >= 8192) throw new IllegalArgumentException("UI factory exceeds its instance limit");
        if (replace) instances.removeIf(child -> child.name().equals(instance.name()));
        nextId = instance.id;
        instances.add(instance);
        return instance;
    }

    public java.util.List<Instance> instances() {
        // Callers get an immutable snapshot, although the Instance objects in it are shared.
        return List.copyOf(instances);
    }

    public boolean retire(final long id) {
        // Ids are never reused, so at most one instance matches; returns whether one was removed.
        return instances.removeIf(instance -> instance.id == id);
    }

    public record Instance(long id, JsonObject properties) {
        public Instance {
            if (id < 1) throw new IllegalArgumentException("Invalid UI factory instance identity");
            // The copy keeps later changes to the caller's object from reaching the instance.
            properties = properties.deepCopy();
            for (final String key : List.of("name", "control_id")) {
                final JsonElement value = properties.get(key);
                if (value != null && (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())) {
                    throw new IllegalArgumentException("Unsupported UI factory " + key);
                }
            }
        }

        @Override
        public JsonObject properties() {
            return properties.deepCopy();
        }

        public String name() {
            // Instances without a name all share the name "", so an exclusive unnamed instance
            // replaces the other unnamed ones.
            return properties.has("name") ? properties.get("name").getAsString() : "";
        }
    }
}
