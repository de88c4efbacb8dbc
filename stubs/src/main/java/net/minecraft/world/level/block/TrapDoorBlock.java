// Stand-in for the game's net.minecraft.world.level.block.TrapDoorBlock: a closed trapdoor, a 3/16 slab at the top or bottom.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TrapDoorBlock extends Block {

    public static final Property<Direction> FACING = new Property<>("facing", Direction.class);
    public static final Property<Half> HALF = new Property<>("half", Half.class);

    public TrapDoorBlock() {
        super(Shapes.empty(), FluidState.EMPTY, Map.of(FACING, Direction.NORTH, HALF, Half.BOTTOM));
    }

    @Override
    public VoxelShape getCollisionShape(final BlockState state) {
        // FACING is ignored and there is no open property, so every trapdoor collides as a closed
        // one here; in the game an open trapdoor collides as an upright 3/16 slab placed by its
        // facing.
        return state.getValue(HALF) == Half.TOP ? Shapes.box(0.0D, 13.0D / 16.0D, 0.0D, 1.0D, 1.0D, 1.0D)
            : Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 3.0D / 16.0D, 1.0D);
    }
}
