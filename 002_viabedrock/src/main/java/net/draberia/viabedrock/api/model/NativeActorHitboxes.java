/*
 * Reads actor picking boxes from the "Hitboxes" list of a tag-typed metadata entry, or builds one
 * box from physical width and height, and returns each as an immutable Box holding a pivot and its
 * minimum and maximum corners. read is all-or-nothing: one malformed entry empties the whole
 * result instead of being skipped. The valid check is shared by read and the Box constructor, so
 * every Box has finite, bounded coordinates and ordered corners. Box then derives its size,
 * interaction position and interaction width from those corners.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.entitydata.EntityData;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.entitydata.EntityDataTypesBedrock;

/** Reads actor picking boxes from the "Hitboxes" tag metadata. */
public final class NativeActorHitboxes {
    /**
     * Upper bound on the list length; a longer list yields an empty result and is not parsed at
     * all.
     */
    public static final int MAX_BOXES = 256;

    /**
     * Any coordinate whose absolute value reaches this bound is rejected, both by read and by the
     * Box constructor.
     */
    private static final float MAX_COORDINATE = 1.0E9F;

    private NativeActorHitboxes() {}

    public static List<Box> read(final EntityData metadata) {
        // A null entry, a non-tag data type, a non-compound value, a missing or non-list
        // "Hitboxes" entry, or too many entries all give an empty list.
        if (metadata == null
                || metadata.dataType() != EntityDataTypesBedrock.TAG
                || !(metadata.value() instanceof CompoundTag tag)
                || !(tag.get("Hitboxes") instanceof ListTag<?> hitboxes)
                || hitboxes.size() > MAX_BOXES) {
            return List.of();
        }

        final List<Box> boxes = new ArrayList<>(hitboxes.size());
        for (final Tag value : hitboxes) {
            // A single non-compound entry or a single invalid vector discards every box already
            // read.
            if (!(value instanceof CompoundTag hitbox)) return List.of();
            // Missing components read as 0, so a hitbox with no "Pivot" keys pivots at the origin.
            final Position3f first = vector(hitbox, "Min");
            final Position3f second = vector(hitbox, "Max");
            final Position3f pivot = vector(hitbox, "Pivot");
            if (!valid(first) || !valid(second) || !valid(pivot)) return List.of();
            // Min and Max are ordered per axis, so MinX 2 with MaxX -1 becomes minimum -1 and
            // maximum 2, which passes Box's ordering check.
            final Position3f minimum = new Position3f(
                    Math.min(first.x(), second.x()),
                    Math.min(first.y(), second.y()),
                    Math.min(first.z(), second.z())
            );
            final Position3f maximum = new Position3f(
                    Math.max(first.x(), second.x()),
                    Math.max(first.y(), second.y()),
                    Math.max(first.z(), second.z())
            );
            boxes.add(new Box(pivot, minimum, maximum));
        }
        return List.copyOf(boxes);
    }

    /** Builds a picking box from the physical entity dimensions. */
    public static Box physical(final float width, final float height, final float originOffset) {
        if (!Float.isFinite(width) || !Float.isFinite(height) || !Float.isFinite(originOffset) || width < 0 || height < 0) {
            throw new IllegalArgumentException("Invalid physical picking dimensions");
        }
        // Adds 0.1 on every side. For width 0.6, height 1.8 and originOffset 1.62: radius 0.4,
        // halfHeight 0.9, pivot y -0.72, box y from -1.0 to 1.0.
        final float radius = width * 0.5f + 0.1f;
        final float halfHeight = height * 0.5f;
        return new Box(
                new Position3f(0, halfHeight - originOffset, 0),
                new Position3f(-radius, -halfHeight - 0.1f, -radius),
                new Position3f(radius, halfHeight + 0.1f, radius)
        );
    }

    private static Position3f vector(final CompoundTag tag, final String prefix) {
        return new Position3f(
                component(tag, prefix + 'X'),
                component(tag, prefix + 'Y'),
                component(tag, prefix + 'Z')
        );
    }

    private static float component(final CompoundTag tag, final String key) {
        // A key that holds some other tag type also reads as 0.
        return tag.get(key) instanceof FloatTag value ? value.asFloat() : 0f;
    }

    private static boolean valid(final Position3f value) {
        return Float.isFinite(value.x())
                && Float.isFinite(value.y())
                && Float.isFinite(value.z())
                && Math.abs(value.x()) < MAX_COORDINATE
                && Math.abs(value.y()) < MAX_COORDINATE
                && Math.abs(value.z()) < MAX_COORDINATE;
    }

    public record Box(Position3f pivot, Position3f minimum, Position3f maximum) {
        public Box {
            // Inverted corners fail, but equal corners are allowed, so a zero-size box is valid.
            if (!valid(pivot) || !valid(minimum) || !valid(maximum)
                    || minimum.x() > maximum.x()
                    || minimum.y() > maximum.y()
                    || minimum.z() > maximum.z()) {
                throw new IllegalArgumentException("Invalid native actor picking box");
            }
        }

        public Position3f dimensions() {
            return maximum.subtract(minimum);
        }

        /** Offsets the actor position by the pivot, lowered by half the box height. */
        public Position3f interactionPosition(final Position3f actorPosition) {
            final Position3f dimensions = dimensions();
            // Example: actor y 10, box height 2, pivot y 1 gives 10 - 1 + 1 = 10.
            return new Position3f(
                    actorPosition.x() + pivot.x(),
                    actorPosition.y() - dimensions.y() * 0.5f + pivot.y(),
                    actorPosition.z() + pivot.z()
            );
        }

        /** Uses the larger horizontal extent of the box. */
        public float interactionWidth() {
            // For dimensions 0.8 by 2 by 1.2 the width is 1.2; height never counts.
            final Position3f dimensions = dimensions();
            return Math.max(dimensions.x(), dimensions.z());
        }
    }
}
