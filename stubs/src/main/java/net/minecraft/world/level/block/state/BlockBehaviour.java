// Stand-in for the game's net.minecraft.world.level.block.state.BlockBehaviour.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {

    /** The state of a block: its block and property values. */
    public abstract static class BlockStateBase extends StateHolder<BlockState> {

        private final Block owner;

        protected BlockStateBase(final Block owner, final Map<Property<?>, Comparable<?>> values) {
            super(values);
            this.owner = owner;
        }

        public Block getBlock() {
            return this.owner;
        }

        public boolean is(final Block block) {
            return this.owner == block;
        }

        public boolean isAir() {
            // Only Blocks.AIR counts; the game also counts cave and void air.
            return this.owner == Blocks.AIR;
        }

        public boolean liquid() {
            return this.owner instanceof LiquidBlock;
        }

        public FluidState getFluidState() {
            return this.owner.getFluidState((BlockState) this);
        }

        public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos) {
            // Level and position are ignored, unlike the game, which passes them to the block.
            return this.owner.getCollisionShape((BlockState) this);
        }

        public VoxelShape getCollisionShape(final BlockGetter level, final BlockPos pos, final CollisionContext context) {
            return this.getCollisionShape(level, pos);
        }

        /** How much the block darkens the corners next to it (1 is not at all). */
        public float getShadeBrightness(final BlockGetter level, final BlockPos pos) {
            return this.isSolidRender() ? 0.2F : 1.0F;
        }

        /** Whether the block fills its whole space. */
        public boolean isSolidRender() {
            return Shapes.equal(this.owner.getCollisionShape((BlockState) this), Shapes.block());
        }

        @Override
        public boolean equals(final Object other) {
            // Value equality here; the game shares one instance per state and compares by
            // identity.
            return other instanceof BlockStateBase state && state.owner == this.owner && state.values.equals(this.values);
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this.owner) * 31 + this.values.hashCode();
        }
    }
}
