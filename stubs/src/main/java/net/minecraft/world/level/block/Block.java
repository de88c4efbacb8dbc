// Stand-in for the game's net.minecraft.world.level.block.Block: a kind of block with its collision shape and fluid.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    private static final Map<BlockState, Integer> STATE_IDS = new ConcurrentHashMap<>();

    /** The network id of a state; the stand-in numbers states in the order they are first asked for. */
    public static int getId(final BlockState state) {
        synchronized (STATE_IDS) {
            return STATE_IDS.computeIfAbsent(state, ignored -> STATE_IDS.size());
        }
    }
}
