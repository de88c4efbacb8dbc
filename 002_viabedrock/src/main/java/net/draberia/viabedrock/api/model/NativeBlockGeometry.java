/*
 * Holds a custom block's collision boxes and random offset, and derives a single world-space
 * bounding box for a block position. The constructor checks each box and rounds it to float
 * precision. primaryBoundsAt takes the union of all boxes and shifts it by the block position plus
 * that position's offset. cameraBoxesAt wraps the result in a list.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/// Physical geometry metadata for an interactive custom block.
public record NativeBlockGeometry(List<CustomBlockVisual.Box> collisionBoxes, CustomBlockOffset randomOffset) {

    public static final int MAX_BOXES = 512;
    public static final NativeBlockGeometry EMPTY = new NativeBlockGeometry(List.of(), CustomBlockOffset.NONE);
    private static final CustomBlockVisual.Box ZERO = new CustomBlockVisual.Box(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);

    public NativeBlockGeometry {
        Objects.requireNonNull(randomOffset, "randomOffset");
        // A null list raises the same too-many-boxes exception as an oversized one.
        if (collisionBoxes == null || collisionBoxes.size() > MAX_BOXES) {
            throw new IllegalArgumentException("Too many native block boxes");
        }
        final List<CustomBlockVisual.Box> normalized = new ArrayList<>(collisionBoxes.size());
        for (final CustomBlockVisual.Box box : collisionBoxes) {
            // Finiteness is tested after casting to float, so a double outside float range fails.
            // A min equal to its max passes, which keeps flat boxes valid.
            if (box == null
                    || !Float.isFinite((float) box.minX()) || !Float.isFinite((float) box.minY()) || !Float.isFinite((float) box.minZ())
                    || !Float.isFinite((float) box.maxX()) || !Float.isFinite((float) box.maxY()) || !Float.isFinite((float) box.maxZ())
                    || box.minX() > box.maxX() || box.minY() > box.maxY() || box.minZ() > box.maxZ()) {
                throw new IllegalArgumentException("Invalid native block box");
            }
            normalized.add(new CustomBlockVisual.Box(
                (float) box.minX(), (float) box.minY(), (float) box.minZ(),
                (float) box.maxX(), (float) box.maxY(), (float) box.maxZ()
            ));
        }
        // Stored corners are already floats, so the float casts in primaryBoundsAt lose nothing.
        collisionBoxes = List.copyOf(normalized);
    }

    public CustomBlockVisual.Box primaryBoundsAt(final int x, final int y, final int z) {
        return primaryBoundsAt(collisionBoxes, randomOffset, x, y, z);
    }

    /// Returns the primary bounds as a single box, or no box when those bounds are degenerate.
    public List<CustomBlockVisual.Box> cameraBoxesAt(final int x, final int y, final int z) {
        return cameraBoxesAt(collisionBoxes, randomOffset, x, y, z);
    }

    public static List<CustomBlockVisual.Box> cameraBoxesAt(
        final List<CustomBlockVisual.Box> collisionBoxes,
        final CustomBlockOffset randomOffset,
        final int x,
        final int y,
        final int z
    ) {
        final CustomBlockVisual.Box primary = primaryBoundsAt(collisionBoxes, randomOffset, x, y, z);
        // The strict comparisons drop a box with zero extent on any axis. Examples are the ZERO
        // box returned for an empty list, or a box whose height runs from 0.0 to 0.0.
        return primary.minX() < primary.maxX() && primary.minY() < primary.maxY() && primary.minZ() < primary.maxZ()
            ? List.of(primary) : List.of();
    }

    private static CustomBlockVisual.Box primaryBoundsAt(
        final List<CustomBlockVisual.Box> collisionBoxes,
        final CustomBlockOffset randomOffset,
        final int x,
        final int y,
        final int z
    ) {
        // With no boxes, the result is ZERO itself, not shifted by the position or the offset.
        if (collisionBoxes.isEmpty()) return ZERO;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (final CustomBlockVisual.Box box : collisionBoxes) {
            minX = Math.min(minX, (float) box.minX());
            minY = Math.min(minY, (float) box.minY());
            minZ = Math.min(minZ, (float) box.minZ());
            maxX = Math.max(maxX, (float) box.maxX());
            maxY = Math.max(maxY, (float) box.maxY());
            maxZ = Math.max(maxZ, (float) box.maxZ());
        }
        final CustomBlockOffset.Offset offset = randomOffset.at(x, y, z);
        // Example: boxes 0,0,0 to 1,0.5,1 and 0.25,0.5,0.25 to 0.75,1,0.75 have the union 0,0,0 to
        // 1,1,1. At block 10,64,-3 with a zero offset, the result spans 10,64,-3 to 11,65,-2.
        final float resultX = x + offset.x(), resultY = y + offset.y(), resultZ = z + offset.z();
        return new CustomBlockVisual.Box(
            minX + resultX, minY + resultY, minZ + resultZ,
            maxX + resultX, maxY + resultY, maxZ + resultZ
        );
    }
}
