// Stand-in for the entity-model converter's three-component vector (org.cube.converter.util.element.Position3V).
package org.cube.converter.util.element;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;

public final class Position3V {
    public static final Position3V ZERO = new Position3V(0, 0, 0);

    private final float x;
    private final float y;
    private final float z;

    public Position3V(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Reads a JSON [x, y, z] array; anything else gives the fallback.
     */
    public static Position3V fromJson(final JsonElement element, final Position3V fallback) {
        if (element == null || !element.isJsonArray() || element.getAsJsonArray().size() < 3) return fallback;
        final JsonArray array = element.getAsJsonArray();
        return new Position3V(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    public float getX() {
        return this.x;
    }

    public float getY() {
        return this.y;
    }

    public float getZ() {
        return this.z;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final Position3V position && position.x == this.x && position.y == this.y && position.z == this.z;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Float.hashCode(this.x) + Float.hashCode(this.y)) + Float.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
