/*
 * Tracks held block placement attempts. Once a success is followed by an attempt one block away,
 * it fixes a direction and predicts the next block along it. select then replaces the cursor hit
 * with a hit on the block behind that predicted block, facing the path direction. This happens
 * only when the segment from start to the cursor hit passes through the predicted cube; otherwise
 * select returns null. clear resets the path.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/*
 * Bedrock continues a held placement along the swept segment within the same
 * block plane. The cursor ray is authoritative.
 */
public final class BlockPlacementPath {

    /**
     * previous is the last attempt that succeeded or hit the build limit, next is the predicted
     * block, and succeeded records whether any attempt since clear succeeded.
     */
    private BlockPos previous;
    private BlockPos next;
    private Direction direction;
    private boolean succeeded;

    public void attempted(final BlockPos position, final boolean result, final boolean buildLimit) {
        // For example, with previous at (0,64,0) and an attempt at (1,64,0), the delta is (1,0,0).
        // The direction becomes east and next becomes (1,64,0).
        if (next == null && succeeded && previous != null && previous.distManhattan(position) == 1) {
            final var delta = position.subtract(previous);
            direction = Direction.getNearest(delta, Direction.UP);
            next = position.immutable();
        }
        // A success on next advances it one step. Continuing the example, next moves to (2,64,0).
        if (result && position.equals(next)) {
            next = position.relative(direction);
        }
        // Failures not caused by the build limit leave previous where it was.
        if (result || buildLimit) {
            previous = position.immutable();
        }
        succeeded |= result;
    }

    public boolean active() {
        return next != null;
    }

    public BlockHitResult select(final Vec3 start, final BlockHitResult actual) {
        if (next == null) {
            return actual;
        }
        final boolean swept = intersects(next, start, actual.getLocation());
        // For example, with next at (2,64,0) and direction east, the hit moves to (1,64,0) facing
        // east. The placement therefore lands in next.
        return swept ? actual.withPosition(next.relative(direction.getOpposite())).withDirection(direction) : null;
    }

    /**
     * Separating axis test between the segment and the unit cube at position. It uses the
     * segment's midpoint and half-length; the last three checks use the cross-product axes, with a
     * 0.0001 tolerance.
     */
    static boolean intersects(final BlockPos position, final Vec3 start, final Vec3 end) {
        final float startX = (float) start.x;
        final float startY = (float) start.y;
        final float startZ = (float) start.z;
        final float endX = ((float) end.x - startX) * 0.5F;
        final float endY = ((float) end.y - startY) * 0.5F;
        final float endZ = ((float) end.z - startZ) * 0.5F;
        final float minX = position.getX();
        final float minY = position.getY();
        final float minZ = position.getZ();
        final float maxX = minX + 1F;
        final float maxY = minY + 1F;
        final float maxZ = minZ + 1F;
        final float halfX = (maxX - minX) * 0.5F;
        final float halfY = (maxY - minY) * 0.5F;
        final float halfZ = (maxZ - minZ) * 0.5F;
        // Offset of the segment midpoint from the cube centre.
        final float centerX = startX + endX - (maxX + minX) * 0.5F;
        final float centerY = startY + endY - (maxY + minY) * 0.5F;
        final float centerZ = startZ + endZ - (maxZ + minZ) * 0.5F;
        final float absX = Math.abs(endX);
        final float absY = Math.abs(endY);
        final float absZ = Math.abs(endZ);
        return Math.abs(centerX) <= absX + halfX
            && Math.abs(centerY) <= absY + halfY
            && Math.abs(centerZ) <= absZ + halfZ
            && Math.abs(endY * centerZ - centerY * endZ) <= absY * halfZ + halfY * absZ + 0.0001F
            && Math.abs(endZ * centerX - endX * centerZ) <= absZ * halfX + absX * halfZ + 0.0001F
            && Math.abs(endX * centerY - endY * centerX) <= absX * halfY + absY * halfX + 0.0001F;
    }

    public void clear() {
        previous = null;
        next = null;
        direction = null;
        succeeded = false;
    }

}
