// Stand-in for the game's net.minecraft.world.phys.AABB: an immutable axis-aligned box.
package net.minecraft.world.phys;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class AABB {

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    /** Corners in any order; each axis is sorted. */
    public AABB(final double x1, final double y1, final double z1, final double x2, final double y2, final double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(final BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB move(final double x, final double y, final double z) {
        return new AABB(this.minX + x, this.minY + y, this.minZ + z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB move(final Vec3 offset) {
        return this.move(offset.x, offset.y, offset.z);
    }

    public AABB inflate(final double x, final double y, final double z) {
        return new AABB(this.minX - x, this.minY - y, this.minZ - z, this.maxX + x, this.maxY + y, this.maxZ + z);
    }

    public AABB inflate(final double amount) {
        return this.inflate(amount, amount, amount);
    }

    public AABB deflate(final double amount) {
        return this.inflate(-amount);
    }

    public boolean intersects(final AABB other) {
        return this.minX < other.maxX && this.maxX > other.minX && this.minY < other.maxY && this.maxY > other.minY
            && this.minZ < other.maxZ && this.maxZ > other.minZ;
    }

    public double getYsize() {
        return this.maxY - this.minY;
    }

    public Vec3 getCenter() {
        return new Vec3((this.minX + this.maxX) / 2.0D, (this.minY + this.maxY) / 2.0D, (this.minZ + this.maxZ) / 2.0D);
    }

    public boolean contains(final Vec3 point) {
        return point.x >= this.minX && point.x < this.maxX && point.y >= this.minY && point.y < this.maxY && point.z >= this.minZ && point.z < this.maxZ;
    }

    /** Where the segment from start to end first enters the box, if it does. */
    public Optional<Vec3> clip(final Vec3 start, final Vec3 end) {
        // A start inside the box yields the start point here; the game's clip returns empty then,
        // since it only finds faces entered from outside.
        double enter = 0.0D;
        double exit = 1.0D;
        final double[] from = {start.x, start.y, start.z};
        final double[] delta = {end.x - start.x, end.y - start.y, end.z - start.z};
        final double[] min = {this.minX, this.minY, this.minZ};
        final double[] max = {this.maxX, this.maxY, this.maxZ};
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-7D) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return Optional.empty();
                }
                continue;
            }
            final double first = (min[axis] - from[axis]) / delta[axis];
            final double second = (max[axis] - from[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(first, second));
            exit = Math.min(exit, Math.max(first, second));
        }
        return enter <= exit ? Optional.of(new Vec3(start.x + delta[0] * enter, start.y + delta[1] * enter, start.z + delta[2] * enter)) : Optional.empty();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof AABB box && Double.compare(box.minX, this.minX) == 0 && Double.compare(box.minY, this.minY) == 0
            && Double.compare(box.minZ, this.minZ) == 0 && Double.compare(box.maxX, this.maxX) == 0
            && Double.compare(box.maxY, this.maxY) == 0 && Double.compare(box.maxZ, this.maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(this.minX);
        hash = hash * 31 + Double.hashCode(this.minY);
        hash = hash * 31 + Double.hashCode(this.minZ);
        hash = hash * 31 + Double.hashCode(this.maxX);
        hash = hash * 31 + Double.hashCode(this.maxY);
        return hash * 31 + Double.hashCode(this.maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + this.minX + ", " + this.minY + ", " + this.minZ + "] -> [" + this.maxX + ", " + this.maxY + ", " + this.maxZ + "]";
    }
}
