// Stand-in for the entity-model converter's geometry bone (org.cube.converter.model.element.Parent).
package org.cube.converter.model.element;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cube.converter.util.element.Position3V;

/**
 * A bone: its name, its parent bone's name (null for a root), pivot and rotation (degrees), and
 * its cubes keyed by their position in the bone's list.
 */
public final class Parent {
    private final String name;
    private final String parent;
    private final Position3V pivot;
    private final Position3V rotation;
    private final boolean mirror;
    private final Map<Integer, Cube> cubes;

    public Parent(final String name, final String parent, final Position3V pivot, final Position3V rotation,
                  final boolean mirror, final Map<Integer, Cube> cubes) {
        this.name = name;
        this.parent = parent;
        this.pivot = pivot;
        this.rotation = rotation;
        this.mirror = mirror;
        this.cubes = Collections.unmodifiableMap(new LinkedHashMap<>(cubes));
    }

    public static Parent fromJson(final JsonObject json) {
        final boolean mirror = json.has("mirror") && json.get("mirror").getAsBoolean();
        final float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0;
        final Map<Integer, Cube> cubes = new LinkedHashMap<>();
        if (json.has("cubes")) {
            for (final JsonElement cube : json.getAsJsonArray("cubes")) {
                cubes.put(cubes.size(), Cube.fromJson(cube.getAsJsonObject(), mirror, inflate));
            }
        }
        final JsonElement parent = json.get("parent");
        return new Parent(json.get("name").getAsString(), parent == null || parent.isJsonNull() ? null : parent.getAsString(),
                Position3V.fromJson(json.get("pivot"), Position3V.ZERO), Position3V.fromJson(json.get("rotation"), Position3V.ZERO), mirror, cubes);
    }

    public String getName() {
        return this.name;
    }

    public String getParent() {
        return this.parent;
    }

    public Position3V getPivot() {
        return this.pivot;
    }

    public Position3V getRotation() {
        return this.rotation;
    }

    public boolean isMirror() {
        return this.mirror;
    }

    public Map<Integer, Cube> getCubes() {
        return this.cubes;
    }
}
