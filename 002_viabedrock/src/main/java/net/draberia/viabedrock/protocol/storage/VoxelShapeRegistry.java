/*
 * Data holders for block voxel shapes; the class only holds the nested records and cannot be
 * instantiated.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.List;
import java.util.Map;

/**
 * Voxel shapes the server defines for blocks, kept with the resource pack data.
 */
public final class VoxelShapeRegistry {

    private VoxelShapeRegistry() {
    }

    /**
     * names maps a shape name to its index in shapes; the first customShapeCount shapes come from
     * the server.
     */
    public record Snapshot(List<Shape> shapes, Map<String, Integer> names, int customShapeCount) {
        /**
         * Copies both collections, so a snapshot does not change if the caller's list or map
         * changes later; the copies refuse null entries.
         */
        public Snapshot {
            shapes = List.copyOf(shapes);
            names = Map.copyOf(names);
        }
    }

    /**
     * cells holds one byte per voxel; the coordinate lists are the grid planes along each axis.
     */
    public record Shape(int xSize, int ySize, int zSize, byte[] cells, List<Float> xCoordinates, List<Float> yCoordinates, List<Float> zCoordinates) {
    }

}
