/*
 * Feeds collision boxes and block positions for a query region to callbacks. unloaded emits solid
 * boxes for missing chunks, belowWorld returns the solid part under the world floor, and blocks
 * visits every block position to test. Whether a column is loaded comes from the caller's Columns
 * test, and nothing is stored between calls.
 */
package net.draberia.viabedrock.api.model;

import java.util.function.Consumer;

/**
 * Walks the world around a collision query: chunks that are not loaded and the space below the
 * world are solid, and every block column inside loaded chunks is visited.
 */
public final class MovementCollisionWorld {

    private MovementCollisionWorld() {
    }

    /**
     * Emits one solid box for each chunk column the region touches that is not loaded, cut to the
     * region's height.
     */
    public static void unloaded(final CollisionContact.Box region, final Columns loaded, final Consumer<CollisionContact.Box> sink) {
        // The arithmetic shift rounds toward negative infinity, so block -1 lies in chunk -1 and
        // block 15 lies in chunk 0.
        for (int chunkX = block(region.minX()) >> 4; chunkX <= block(region.maxX()) >> 4; chunkX++) {
            for (int chunkZ = block(region.minZ()) >> 4; chunkZ <= block(region.maxZ()) >> 4; chunkZ++) {
                if (!loaded.loaded(chunkX, chunkZ)) {
                    sink.accept(new CollisionContact.Box(chunkX << 4, region.minY(), chunkZ << 4, (chunkX << 4) + 16, region.maxY(), (chunkZ << 4) + 16));
                }
            }
        }
    }

    /**
     * The part of the region below the world's lowest block, or null when there is none.
     */
    public static CollisionContact.Box belowWorld(final CollisionContact.Box region, final int minY) {
        // Example: with minY -64, a region from y -65.2 to -63 gives the slab from -65.2 to -64. A
        // region starting at -64 or higher gives null.
        return region.minY() < minY ? new CollisionContact.Box(region.minX(), region.minY(), region.minZ(), region.maxX(), Math.min(region.maxY(), minY), region.maxZ()) : null;
    }

    /**
     * Visits every block from one below to one above the region on each axis (so fences and walls
     * that reach into it count), limited to minY..maxY and to columns whose chunk is loaded. The
     * column test gets block coordinates.
     */
    public static void blocks(final CollisionContact.Box region, final int minY, final int maxY, final Columns loaded, final Blocks visit) {
        // When the region lies wholly outside minY..maxY, fromY ends up above toY and no block is
        // visited.
        final int fromY = Math.max(minY, block(region.minY()) - 1);
        final int toY = Math.min(maxY, block(region.maxY()) + 1);
        for (int x = block(region.minX()) - 1; x <= block(region.maxX()) + 1; x++) {
            for (int z = block(region.minZ()) - 1; z <= block(region.maxZ()) + 1; z++) {
                // An unloaded column skips every y at that x and z; unloaded supplies solid boxes
                // for those chunks instead.
                if (!loaded.loaded(x, z)) continue;
                for (int y = fromY; y <= toY; y++) {
                    visit.visit(x, y, z);
                }
            }
        }
    }

    private static int block(final float coordinate) {
        // Math.floor is used rather than a plain cast so that negative coordinates round down:
        // -0.5 is block -1, not 0.
        return (int) Math.floor(coordinate);
    }

    /**
     * unloaded calls this with chunk coordinates, while blocks calls it with block coordinates.
     */
    @FunctionalInterface
    public interface Columns {
        boolean loaded(int x, int z);
    }

    @FunctionalInterface
    public interface Blocks {
        void visit(int x, int y, int z);
    }
}
