// Stand-in for the entity-model converter's cube UV mapping (org.cube.converter.util.element.UVMap).
package org.cube.converter.util.element;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Texture rectangles per face, each as {u1, v1, u2, v2} in texture units, plus the per-face
 * rotation in degrees.
 */
public final class UVMap {
    private final UVType uvType;
    private final Map<Direction, Float[]> uvMap;
    private final Map<Direction, Float> uvRotation;

    public UVMap(final UVType uvType, final Map<Direction, Float[]> uvMap, final Map<Direction, Float> uvRotation) {
        this.uvType = uvType;
        this.uvMap = Collections.unmodifiableMap(new EnumMap<>(uvMap));
        this.uvRotation = uvRotation.isEmpty() ? Map.of() : Collections.unmodifiableMap(new EnumMap<>(uvRotation));
    }

    /**
     * Box layout of a cube of the given size whose net starts at uv: the four sides in a row below
     * the top and bottom faces. Top and bottom run against the texture axes, as the per-face form
     * reads them mirrored; mirror swaps east and west and flips every face horizontally.
     */
    public static UVMap fromBoxUV(final Position3V size, final Float[] uv, final boolean mirror) {
        final float u = uv[0];
        final float v = uv[1];
        final float w = size.getX();
        final float h = size.getY();
        final float d = size.getZ();
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        faces.put(mirror ? Direction.WEST : Direction.EAST, new Float[]{u, v + d, u + d, v + d + h});
        faces.put(Direction.NORTH, new Float[]{u + d, v + d, u + d + w, v + d + h});
        faces.put(mirror ? Direction.EAST : Direction.WEST, new Float[]{u + d + w, v + d, u + 2 * d + w, v + d + h});
        faces.put(Direction.SOUTH, new Float[]{u + 2 * d + w, v + d, u + 2 * d + 2 * w, v + d + h});
        faces.put(Direction.UP, new Float[]{u + d + w, v + d, u + d, v});
        faces.put(Direction.DOWN, new Float[]{u + d + 2 * w, v + d, u + d + w, v});
        if (mirror) {
            faces.values().forEach(face -> {
                final Float first = face[0];
                face[0] = face[2];
                face[2] = first;
            });
        }
        return new UVMap(UVType.BOX, faces, Map.of());
    }

    /**
     * Reads a cube's "uv": an [u, v] array is a box layout, an object maps face names to
     * {"uv", "uv_size", "uv_rotation"}; a missing value is a box layout at the origin.
     */
    public static UVMap fromJson(final JsonElement element, final Position3V size, final boolean mirror) {
        if (element == null || element.isJsonNull()) return fromBoxUV(size, new Float[]{0F, 0F}, mirror);
        if (element.isJsonArray()) {
            final JsonArray uv = element.getAsJsonArray();
            return fromBoxUV(size, new Float[]{uv.get(0).getAsFloat(), uv.get(1).getAsFloat()}, mirror);
        }
        final Map<Direction, Float[]> faces = new EnumMap<>(Direction.class);
        final Map<Direction, Float> rotations = new EnumMap<>(Direction.class);
        final JsonObject object = element.getAsJsonObject();
        for (final Direction direction : Direction.values()) {
            if (!(object.get(direction.jsonName()) instanceof final JsonObject face)) continue;
            final JsonArray uv = face.getAsJsonArray("uv");
            final JsonArray uvSize = face.getAsJsonArray("uv_size");
            final float u = uv == null ? 0 : uv.get(0).getAsFloat();
            final float v = uv == null ? 0 : uv.get(1).getAsFloat();
            final float width = uvSize != null ? uvSize.get(0).getAsFloat()
                    : direction == Direction.EAST || direction == Direction.WEST ? size.getZ() : size.getX();
            final float height = uvSize != null ? uvSize.get(1).getAsFloat()
                    : direction == Direction.UP || direction == Direction.DOWN ? size.getZ() : size.getY();
            faces.put(direction, new Float[]{u, v, u + width, v + height});
            if (face.has("uv_rotation")) rotations.put(direction, face.get("uv_rotation").getAsFloat());
        }
        return new UVMap(UVType.PER_FACE, faces, rotations);
    }

    public UVType getUvType() {
        return this.uvType;
    }

    public Map<Direction, Float[]> getUvMap() {
        return this.uvMap;
    }

    public Map<Direction, Float> getUvRotation() {
        return this.uvRotation;
    }

    public enum UVType {
        BOX, PER_FACE
    }
}
