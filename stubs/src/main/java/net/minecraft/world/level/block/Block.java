// Stand-in for the game's net.minecraft.world.level.block.Block: a kind of block with its collision shape and fluid.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {

    private final VoxelShape collision;
    private final FluidState fluid;
    private final BlockState defaultState;

    /** A block with a fixed collision shape, the fluid it holds and the properties of its states with their defaults. */
    public Block(final VoxelShape collision, final FluidState fluid, final Map<Property<?>, Comparable<?>> properties) {
        this.collision = collision;
        this.fluid = fluid;
        this.defaultState = new BlockState(this, properties);
    }

    public BlockState defaultBlockState() {
        return this.defaultState;
    }

    public VoxelShape getCollisionShape(final BlockState state) {
        return this.collision;
    }

    public FluidState getFluidState(final BlockState state) {
        return this.fluid;
    }
}
