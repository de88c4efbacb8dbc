// Stand-in for the game's net.minecraft.world.level.block.SupportType: how much of a face must be solid to support something.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Only FULL and CENTER exist in this stub; the game's SupportType also has RIGID.
 */
public enum SupportType {
    FULL,
    CENTER;

    /** FULL needs the whole face; CENTER needs the middle 4x4 pixels of it. */
    public boolean isSupporting(final BlockState state, final BlockGetter level, final BlockPos pos, final Direction direction) {
        final VoxelShape face = state.getCollisionShape(level, pos).getFaceShape(direction);
        if (this == FULL) {
            return Shapes.equal(face, Shapes.block().getFaceShape(direction));
        }
        final Direction.Axis axis = direction.getAxis();
        final double low = 6.0D / 16.0D;
        final double high = 10.0D / 16.0D;
        final VoxelShape middle = Shapes.box(axis.choose(0.0D, low, low), axis.choose(low, 0.0D, low), axis.choose(low, low, 0.0D),
            axis.choose(1.0D, high, high), axis.choose(high, 1.0D, high), axis.choose(high, high, 1.0D)).getFaceShape(direction);
        return Shapes.equal(Shapes.or(face, middle), face);
    }
}
