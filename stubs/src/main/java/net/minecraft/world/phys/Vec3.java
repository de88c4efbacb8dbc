// Stand-in for the game's net.minecraft.world.phys.Vec3: an immutable double vector.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {

    public static final Vec3 ZERO = new Vec3(0.0D, 0.0D, 0.0D);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vec3 atLowerCornerOf(final BlockPos pos) {
        return new Vec3(pos.getX(), pos.getY(), pos.getZ());
    }

    public double x() {
        return this.x;
    }

    public double y() {
        return this.y;
    }

    public double z() {
        return this.z;
    }

    public Vec3 add(final double x, final double y, final double z) {
        return new Vec3(this.x + x, this.y + y, this.z + z);
    }

    public Vec3 add(final Vec3 other) {
        return this.add(other.x, other.y, other.z);
    }

    public Vec3 subtract(final Vec3 other) {
        return this.add(-other.x, -other.y, -other.z);
    }

    public Vec3 scale(final double factor) {
        return new Vec3(this.x * factor, this.y * factor, this.z * factor);
    }

    public double distanceToSqr(final Vec3 other) {
        final double dx = other.x - this.x;
        final double dy = other.y - this.y;
        final double dz = other.z - this.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Vec3 vec && Double.compare(vec.x, this.x) == 0 && Double.compare(vec.y, this.y) == 0
            && Double.compare(vec.z, this.z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(this.x) * 961 + Double.hashCode(this.y) * 31 + Double.hashCode(this.z);
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }

    public Vec3 lerp(final Vec3 to, final double delta) {
        return new Vec3(this.x + (to.x - this.x) * delta, this.y + (to.y - this.y) * delta, this.z + (to.z - this.z) * delta);
    }
}
