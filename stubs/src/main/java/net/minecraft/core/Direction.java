// Stand-in for the game's net.minecraft.core.Direction: the six block faces.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(final int stepX, final int stepY, final int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    /** The face whose normal lies closest to the vector; the fallback when none points along it. */
    public static Direction getNearest(final BlockPos vector, final Direction fallback) {
        Direction nearest = fallback;
        long best = 0L;
        for (final Direction direction : values()) {
            final long dot = (long) vector.getX() * direction.stepX + (long) vector.getY() * direction.stepY + (long) vector.getZ() * direction.stepZ;
            if (dot > best) {
                best = dot;
                nearest = direction;
            }
        }
        return nearest;
    }

    /** DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5. */
    public int get3DDataValue() {
        return this.ordinal();
    }

    /** The yaw facing this horizontal direction: SOUTH 0, WEST 90, NORTH 180, EAST 270; vertical ones give 0. */
    public float toYRot() {
        return switch (this) {
            case SOUTH -> 0.0F;
            case WEST -> 90.0F;
            case NORTH -> 180.0F;
            case EAST -> 270.0F;
            default -> 0.0F;
        };
    }

    public int getStepX() {
        return this.stepX;
    }

    public int getStepY() {
        return this.stepY;
    }

    public int getStepZ() {
        return this.stepZ;
    }

    public Direction getOpposite() {
        return values()[this.ordinal() ^ 1];
    }

    public Axis getAxis() {
        return this.stepX != 0 ? Axis.X : this.stepY != 0 ? Axis.Y : Axis.Z;
    }

    public enum Axis {
        X, Y, Z;

        public double choose(final double x, final double y, final double z) {
            return switch (this) {
                case X -> x;
                case Y -> y;
                case Z -> z;
            };
        }
    }
}
