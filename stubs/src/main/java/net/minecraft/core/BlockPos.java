// Stand-in for the game's net.minecraft.core.BlockPos: an immutable integer block position.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

public class BlockPos {

    protected int x;
    protected int y;
    protected int z;

    public BlockPos(final int x, final int y, final int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The block containing the point: each coordinate floored. */
    public static BlockPos containing(final double x, final double y, final double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos containing(final Vec3 position) {
        return containing(position.x, position.y, position.z);
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos above() {
        return new BlockPos(this.x, this.y + 1, this.z);
    }

    public BlockPos relative(final Direction direction) {
        return new BlockPos(this.x + direction.getStepX(), this.y + direction.getStepY(), this.z + direction.getStepZ());
    }

    public BlockPos subtract(final BlockPos other) {
        return new BlockPos(this.x - other.getX(), this.y - other.getY(), this.z - other.getZ());
    }

    public int distManhattan(final BlockPos other) {
        return Math.abs(this.x - other.getX()) + Math.abs(this.y - other.getY()) + Math.abs(this.z - other.getZ());
    }

    /** Every position in the box, both corners included, x fastest. */
    public static Iterable<BlockPos> betweenClosed(final int minX, final int minY, final int minZ, final int maxX, final int maxY, final int maxZ) {
        // Every position here is a new object kept in a list, whereas the game's version iterates
        // lazily and reuses one mutable position, so callers there must call immutable() on any
        // position they keep.
        final List<BlockPos> positions = new ArrayList<>();
        for (int y = minY; y <= maxY; y++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int x = minX; x <= maxX; x++) {
                    positions.add(new BlockPos(x, y, z));
                }
            }
        }
        return positions;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof BlockPos pos && pos.getX() == this.x && pos.getY() == this.y && pos.getZ() == this.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }

    /** A position that can be moved in place; {@link #immutable()} copies it. */
    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos set(final int x, final int y, final int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos immutable() {
            return new BlockPos(this.x, this.y, this.z);
        }
    }
}
