// Stand-in for the game's net.minecraft.world.phys.shapes.Shapes: shape factories and comparison.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {

    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape create(final AABB box) {
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape box(final double minX, final double minY, final double minZ, final double maxX, final double maxY, final double maxZ) {
        // Swapped corners are sorted by AABB here, while the game's Shapes.box throws for a min
        // above its max.
        return create(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** The union of the shapes. */
    public static VoxelShape or(final VoxelShape first, final VoxelShape... others) {
        // Boxes are just concatenated, overlaps and duplicates kept, so toAabbs lists them as
        // given; the game merges them into one voxel grid.
        final List<AABB> boxes = new ArrayList<>(first.boxes);
        for (final VoxelShape other : others) {
            boxes.addAll(other.boxes);
        }
        return new VoxelShape(boxes);
    }

    /** Whether both shapes fill exactly the same space, however their boxes are split. */
    public static boolean equal(final VoxelShape first, final VoxelShape second) {
        final TreeSet<Double> xs = new TreeSet<>();
        final TreeSet<Double> ys = new TreeSet<>();
        final TreeSet<Double> zs = new TreeSet<>();
        for (final VoxelShape shape : List.of(first, second)) {
            for (final AABB box : shape.boxes) {
                xs.add(box.minX);
                xs.add(box.maxX);
                ys.add(box.minY);
                ys.add(box.maxY);
                zs.add(box.minZ);
                zs.add(box.maxZ);
            }
        }
        final Double[] x = xs.toArray(Double[]::new);
        final Double[] y = ys.toArray(Double[]::new);
        final Double[] z = zs.toArray(Double[]::new);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    final double cx = (x[i] + x[i + 1]) / 2.0D;
                    final double cy = (y[j] + y[j + 1]) / 2.0D;
                    final double cz = (z[k] + z[k + 1]) / 2.0D;
                    if (covers(first, cx, cy, cz) != covers(second, cx, cy, cz)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean covers(final VoxelShape shape, final double x, final double y, final double z) {
        for (final AABB box : shape.boxes) {
            if (x > box.minX && x < box.maxX && y > box.minY && y < box.maxY && z > box.minZ && z < box.maxZ) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {

        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
