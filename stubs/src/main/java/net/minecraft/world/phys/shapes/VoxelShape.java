// Stand-in for the game's net.minecraft.world.phys.shapes.VoxelShape: a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {

    final List<AABB> boxes;

    VoxelShape(final List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        // A shape of zero-volume boxes counts as non-empty here; the game's Shapes.box makes such
        // a box the empty shape.
        return this.boxes.isEmpty();
    }

    public void forAllBoxes(final Shapes.DoubleLineConsumer consumer) {
        for (final AABB box : this.boxes) {
            consumer.consume(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
        }
    }

    /** The smallest box around the shape; throws for an empty shape. */
    public AABB bounds() {
        if (this.boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (final AABB box : this.boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public List<AABB> toAabbs() {
        return this.boxes;
    }

    /** The part of the shape lying on the block face, stretched through the block along the face's axis. */
    public VoxelShape getFaceShape(final Direction direction) {
        final Direction.Axis axis = direction.getAxis();
        final boolean positive = direction.getStepX() + direction.getStepY() + direction.getStepZ() > 0;
        final List<AABB> face = new ArrayList<>();
        for (final AABB box : this.boxes) {
            final double min = axis.choose(box.minX, box.minY, box.minZ);
            final double max = axis.choose(box.maxX, box.maxY, box.maxZ);
            if (positive ? max >= 1.0D - 1.0E-7D : min <= 1.0E-7D) {
                face.add(new AABB(axis == Direction.Axis.X ? 0.0D : box.minX, axis == Direction.Axis.Y ? 0.0D : box.minY,
                    axis == Direction.Axis.Z ? 0.0D : box.minZ, axis == Direction.Axis.X ? 1.0D : box.maxX,
                    axis == Direction.Axis.Y ? 1.0D : box.maxY, axis == Direction.Axis.Z ? 1.0D : box.maxZ));
            }
        }
        return new VoxelShape(face);
    }

    public VoxelShape move(final double x, final double y, final double z) {
        return new VoxelShape(this.boxes.stream().map(box -> box.move(x, y, z)).toList());
    }
}
