// Stand-in for the entity-model converter's geometry cube (org.cube.converter.model.element.Cube).
package org.cube.converter.model.element;

import com.viaversion.viaversion.libs.gson.JsonObject;

import org.cube.converter.util.element.Position3V;
import org.cube.converter.util.element.UVMap;

/**
 * One box of a bone, in model units: origin is its minimum corner, rotation (degrees) turns it
 * about pivot.
 */
public final class Cube {
    private final Position3V origin;
    private final Position3V size;
    private final Position3V pivot;
    private final Position3V rotation;
    private final float inflate;
    private final boolean mirror;
    private final UVMap uvMap;

    public Cube(final Position3V origin, final Position3V size, final Position3V pivot, final Position3V rotation,
                final float inflate, final boolean mirror, final UVMap uvMap) {
        this.origin = origin;
        this.size = size;
        this.pivot = pivot;
        this.rotation = rotation;
        this.inflate = inflate;
        this.mirror = mirror;
        this.uvMap = uvMap;
    }

    /**
     * Mirror and inflate default to the bone's; a missing pivot is the centre of the box.
     */
    public static Cube fromJson(final JsonObject json, final boolean boneMirror, final float boneInflate) {
        final Position3V origin = Position3V.fromJson(json.get("origin"), Position3V.ZERO);
        final Position3V size = Position3V.fromJson(json.get("size"), Position3V.ZERO);
        final boolean mirror = json.has("mirror") ? json.get("mirror").getAsBoolean() : boneMirror;
        final Position3V centre = new Position3V(origin.getX() + size.getX() / 2, origin.getY() + size.getY() / 2, origin.getZ() + size.getZ() / 2);
        return new Cube(origin, size, Position3V.fromJson(json.get("pivot"), centre), Position3V.fromJson(json.get("rotation"), Position3V.ZERO),
                json.has("inflate") ? json.get("inflate").getAsFloat() : boneInflate, mirror, UVMap.fromJson(json.get("uv"), size, mirror));
    }

    public Position3V getOrigin() {
        return this.origin;
    }

    public Position3V getSize() {
        return this.size;
    }

    public Position3V getPivot() {
        return this.pivot;
    }

    public Position3V getRotation() {
        return this.rotation;
    }

    public float getInflate() {
        return this.inflate;
    }

    public boolean isMirror() {
        return this.mirror;
    }

    public UVMap getUvMap() {
        return this.uvMap;
    }
}
