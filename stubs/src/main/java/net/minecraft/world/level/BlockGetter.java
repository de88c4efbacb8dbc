// Stand-in for the game's net.minecraft.world.level.BlockGetter: reads block and fluid states by position.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {

    BlockState getBlockState(BlockPos pos);

    default FluidState getFluidState(final BlockPos pos) {
        return this.getBlockState(pos).getFluidState();
    }
}
