/*
 * Walks a segment through the voxel grid one cell at a time, testing at each cell the camera boxes
 * of its base and extra blocks with a slab clip. cast always steps along whichever axis boundary
 * the segment reaches first, boundary gives the first such crossing per axis, and enter with clip
 * computes where the segment enters a box. The first cell with any hit returns the nearest entry
 * within that cell.
 */
package net.draberia.viabedrock.api.model;

/**
 * Casts the camera's line of sight through the blocks it crosses. Only blocks the camera always
 * collides with (Pick.ALWAYS) and that have a camera box stop it; liquids do not.
 */
public final class CameraRaycast {

    private CameraRaycast() {
    }

    /**
     * The first point from start towards end where a camera box is entered (start itself when it
     * lies inside one), or null when the way is clear.
     */
    public static Hit cast(final CameraPose.Vector start, final CameraPose.Vector end, final World world) {
        // When start equals end every delta is 0, the walk checks only the start cell, and a hit
        // there is start itself.
        final float dx = end.x() - start.x(), dy = end.y() - start.y(), dz = end.z() - start.z();
        // floor rather than a plain cast so negative coordinates land in the right cell: -0.5
        // falls in cell -1.
        int x = (int) Math.floor(start.x()), y = (int) Math.floor(start.y()), z = (int) Math.floor(start.z());
        final int endX = (int) Math.floor(end.x()), endY = (int) Math.floor(end.y()), endZ = (int) Math.floor(end.z());
        final int stepX = (int) Math.signum(dx), stepY = (int) Math.signum(dy), stepZ = (int) Math.signum(dz);
        // Segment fractions at which the next voxel boundary of each axis is crossed.
        double nextX = boundary(start.x(), x, dx), nextY = boundary(start.y(), y, dy), nextZ = boundary(start.z(), z, dz);
        // Fraction of the segment needed to cross one whole cell on this axis; an axis the segment
        // does not move along stays at infinity and never wins the step choice.
        final double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        final double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        final double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        // Manhattan distance in cells plus one: the number of cells an axis-stepped walk visits
        // from the start cell to the end cell inclusive.
        final int limit = Math.abs(endX - x) + Math.abs(endY - y) + Math.abs(endZ - z) + 1;
        for (int visited = 0; visited < limit; visited++) {
            double best = Double.POSITIVE_INFINITY;
            // Both blocks of the cell are tested and the nearer entry wins.
            for (final Block block : new Block[]{world.base(x, y, z), world.extra(x, y, z)}) {
                if (block == null || block.pick() != Pick.ALWAYS || block.camera() == null) continue;
                best = Math.min(best, enter(block.camera(), start, dx, dy, dz));
            }
            // best <= 1 keeps only entries within the segment; a box entered beyond end is
            // ignored.
            if (best <= 1.0) {
                return new Hit(new CameraPose.Vector((float) (start.x() + dx * best), (float) (start.y() + dy * best), (float) (start.z() + dz * best)));
            }
            // The smallest boundary fraction marks the next cell the segment enters; ties go to x,
            // then y, then z.
            if (nextX <= nextY && nextX <= nextZ) {
                x += stepX;
                nextX += deltaX;
            } else if (nextY <= nextZ) {
                y += stepY;
                nextY += deltaY;
            } else {
                z += stepZ;
                nextZ += deltaZ;
            }
        }
        return null;
    }

    private static double boundary(final float start, final int cell, final float delta) {
        // Example: start 2.3 in cell 2 with delta 4 crosses x = 3 at (3 - 2.3) / 4 = 0.175; with
        // delta -4 it crosses x = 2 at 0.075.
        if (delta > 0.0F) return (cell + 1 - start) / delta;
        if (delta < 0.0F) return (start - cell) / -delta;
        return Double.POSITIVE_INFINITY;
    }

    /**
     * The segment fraction (0..1) at which the box is entered, 0 when start is inside it, or
     * infinity when the segment misses it.
     */
    private static double enter(final Box box, final CameraPose.Vector start, final float dx, final float dy, final float dz) {
        // Holds the part of the segment inside every slab tested so far, starting as the whole
        // segment.
        final double[] range = {0.0, 1.0};
        // The box coordinates are compared directly with the start coordinates; any miss on one
        // axis means no entry at all.
        if (!clip(box.minX(), box.maxX(), start.x(), dx, range) || !clip(box.minY(), box.maxY(), start.y(), dy, range) || !clip(box.minZ(), box.maxZ(), start.z(), dz, range)) {
            return Double.POSITIVE_INFINITY;
        }
        return range[0];
    }

    private static boolean clip(final float min, final float max, final float start, final float delta, final double[] range) {
        // A segment parallel to this axis either lies within the slab for its whole length or
        // misses it.
        if (delta == 0.0F) return start >= min && start <= max;
        // Fractions where the segment meets the min and max planes; they are swapped when delta is
        // negative so near is the entry.
        double near = (min - start) / (double) delta, far = (max - start) / (double) delta;
        if (near > far) {
            final double swap = near;
            near = far;
            far = swap;
        }
        range[0] = Math.max(range[0], near);
        range[1] = Math.min(range[1], far);
        // An empty interval means the segment leaves one slab before it enters another.
        return range[0] <= range[1];
    }

    /**
     * The blocks at a position: base is the block itself, extra the fluid held inside it.
     */
    public interface World {
        Block base(int x, int y, int z);

        Block extra(int x, int y, int z);
    }

    /**
     * A block as the camera sees it: its material (for liquids), whether it is a liquid, its camera
     * and selection boxes (null when it has none) and when a ray picks it.
     */
    public record Block(Object material, boolean liquid, Box camera, Box selection, Pick pick) {
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
    }

    public record Hit(CameraPose.Vector position) {
    }

    public enum Pick {
        ALWAYS,
        LIQUID
    }
}
