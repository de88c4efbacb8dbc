/*
 * Converts a selection-box component, given as origin and size lists in pixels, into one box in
 * block units, or null when it is disabled or lacks either list. Each axis is shifted, scaled by
 * 1/16, clamped to [0, 1] and reordered so low ≤ high, and X is mirrored across the block.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

final class NativeBlockSelection {

    private NativeBlockSelection() {
    }

    static CustomBlockVisual.Box decode(final CompoundTag component) {
        if (!(component.get("enabled") instanceof ByteTag enabled) || enabled.asByte() == 0
            || !(component.get("origin") instanceof ListTag<?> origin) || !(component.get("size") instanceof ListTag<?> size)) {
            return null;
        }

        final float[] minimum = new float[3];
        final float[] maximum = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            // X and Z origins get +8 but Y does not, so an X origin of -8 with size 16 gives
            // offset 0 and spans 0 to 1.
            final float offset = coordinate(origin, axis) + (axis == 1 ? 0.0F : 8.0F);
            final float first = clamp(offset * (1.0F / 16.0F));
            final float second = clamp((coordinate(size, axis) + offset) * (1.0F / 16.0F));
            // Min and max make a negative size still produce an ordered range.
            final float low = Math.min(first, second);
            final float high = Math.max(first, second);
            final float half = (high - low) * 0.5F;
            final float center = low + half;
            // Only X is mirrored, about the block's middle: a range 0 to 0.25 has center 0.125 and
            // half 0.125, giving 0.75 to 1.0.
            minimum[axis] = (axis == 0 ? 1.0F - center : center) - half;
            maximum[axis] = (axis == 0 ? 1.0F - center : center) + half;
        }
        return new CustomBlockVisual.Box(minimum[0], minimum[1], minimum[2], maximum[0], maximum[1], maximum[2]);
    }

    private static float coordinate(final ListTag<?> list, final int index) {
        // Short lists and non-float entries read as 0.
        return index < list.size() && list.get(index) instanceof FloatTag number ? number.asFloat() : 0.0F;
    }

    private static float clamp(final float value) {
        return value > 1.0F ? 1.0F : value > 0.0F ? value : 0.0F;
    }

}
