// Stand-in for the game's net.minecraft.world.phys.BlockHitResult: a ray hit on a block face, or a miss.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockHitResult extends HitResult {

    private final Direction direction;
    private final BlockPos blockPos;
    /**
     * The game's hit result also records whether the ray started inside the block; this stub keeps
     * no such flag.
     */
    private final boolean miss;

    public BlockHitResult(final Vec3 location, final Direction direction, final BlockPos blockPos) {
        this(false, location, direction, blockPos);
    }

    private BlockHitResult(final boolean miss, final Vec3 location, final Direction direction, final BlockPos blockPos) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    public static BlockHitResult miss(final Vec3 location, final Direction direction, final BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos);
    }

    public BlockHitResult withDirection(final Direction direction) {
        return new BlockHitResult(this.miss, this.location, direction, this.blockPos);
    }

    public BlockHitResult withPosition(final BlockPos blockPos) {
        return new BlockHitResult(this.miss, this.location, this.direction, blockPos);
    }

    public BlockPos getBlockPos() {
        return this.blockPos;
    }

    public Direction getDirection() {
        return this.direction;
    }

    @Override
    public Type getType() {
        return this.miss ? Type.MISS : Type.BLOCK;
    }
}
