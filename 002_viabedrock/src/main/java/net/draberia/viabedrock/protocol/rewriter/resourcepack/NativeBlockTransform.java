/*
 * Reads a custom block's transformation tag into per-axis scale, pivot, rotation and translation
 * arrays. It then maps a pixel box through them and returns the box's axis-aligned bounds in block
 * units. In every array, index 0, 1 and 2 stand for X, Y and Z.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

/**
 * The minecraft:transformation component of a custom block: scale (SX, SY, SZ) about its pivot
 * (SXP, SYP, SZP), then rotation (RX, RY, RZ, quarter turns) about its pivot (RXP, RYP, RZP), then
 * translation (TX, TY, TZ, in blocks). Pivots are in blocks from the block centre.
 */
final class NativeBlockTransform {

    /**
     * Scale starts at 1 and everything else at 0, so a missing component leaves boxes unchanged
     * apart from the unit conversion.
     */
    private final double[] scale = {1, 1, 1};
    private final double[] scalePivot = new double[3];
    private final int[] rotation = new int[3];
    private final double[] rotationPivot = new double[3];
    private final double[] translation = new double[3];

    /**
     * A null or empty component is the identity. Missing values keep their defaults.
     */
    NativeBlockTransform(final CompoundTag transformation) {
        if (transformation == null) return;
        for (int axis = 0; axis < 3; axis++) {
            final String name = String.valueOf("XYZ".charAt(axis));
            this.scale[axis] = number(transformation, "S" + name, 1);
            this.scalePivot[axis] = number(transformation, "S" + name + "P", 0);
            this.rotationPivot[axis] = number(transformation, "R" + name + "P", 0);
            this.translation[axis] = number(transformation, "T" + name, 0);
            // The tag value is read as a float and truncated, so 90.7 counts as 90.
            final int turns = (int) number(transformation, "R" + name, 0);
            // Whole degrees (90, 180, 270) are accepted as well as quarter-turn counts.
            this.rotation[axis] = Math.floorMod(turns != 0 && turns % 90 == 0 ? turns / 90 : turns, 4);
        }
    }

    /**
     * Transforms a box given in pixels (0..16 across the block) and returns the block-unit box
     * bounding its eight transformed corners.
     */
    CustomBlockVisual.Box box(final double[] pixels) {
        final double[] minimum = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        final double[] maximum = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        // Bit n of corner picks the minimum (index n) or the maximum (index n + 3) of axis n,
        // which gives all eight corners.
        for (int corner = 0; corner < 8; corner++) {
            final double[] point = new double[3];
            for (int axis = 0; axis < 3; axis++) {
                // Centre-relative block units: pixel 0 is -0.5 and pixel 16 is 0.5.
                point[axis] = pixels[(corner >> axis & 1) == 0 ? axis : axis + 3] / 16.0 - 0.5;
                // Scaling about the pivot: with pivot 0.25 and scale 2, a point at 0.5 moves to
                // 0.75.
                point[axis] = (point[axis] - this.scalePivot[axis]) * this.scale[axis] + this.scalePivot[axis];
            }
            // Rotations are applied to the already scaled point about X, then Y, then Z.
            for (int axis = 0; axis < 3; axis++) {
                rotate(point, axis, this.rotation[axis], this.rotationPivot);
            }
            for (int axis = 0; axis < 3; axis++) {
                // Adding 0.5 brings the centre-relative value back to 0..1 block units.
                final double value = point[axis] + this.translation[axis] + 0.5;
                minimum[axis] = Math.min(minimum[axis], value);
                maximum[axis] = Math.max(maximum[axis], value);
            }
        }
        return new CustomBlockVisual.Box(minimum[0], minimum[1], minimum[2], maximum[0], maximum[1], maximum[2]);
    }

    /**
     * Turns the point a quarter turn at a time about the given axis through the pivot.
     */
    private static void rotate(final double[] point, final int axis, final int turns, final double[] pivot) {
        // The plane being turned: X turns Y and Z, Y turns Z and X, Z turns X and Y.
        final int first = (axis + 1) % 3;
        final int second = (axis + 2) % 3;
        for (int turn = 0; turn < turns; turn++) {
            final double a = point[first] - pivot[first];
            final double b = point[second] - pivot[second];
            // Each step maps (a, b) to (-b, a) about the pivot, so with a zero pivot (1, 0)
            // becomes (0, 1).
            point[first] = pivot[first] - b;
            point[second] = pivot[second] + a;
        }
    }

    private static double number(final CompoundTag tag, final String key, final double fallback) {
        // Any numeric tag type is accepted, and its value passes through a float.
        return tag.get(key) instanceof NumberTag number ? number.asFloat() : fallback;
    }

}
