// Stand-in for the game's net.minecraft.world.level.block.state.BlockState.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockState extends BlockBehaviour.BlockStateBase {

    public BlockState(final Block owner, final Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState create(final Map<Property<?>, Comparable<?>> values) {
        // New object each call; the game reuses precomputed states.
        return new BlockState(this.getBlock(), values);
    }
}
