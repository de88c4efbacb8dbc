// Stand-in for the game's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public final class Blocks {

    public static final Block AIR = new Block(Shapes.empty(), FluidState.EMPTY, Map.of());
    public static final Block WATER = new LiquidBlock(new FluidState(Fluid.WATER, 8, false));
    /**
     * No collision in this stub; in the game a ladder has a thin box against its wall.
     */
    public static final Block LADDER = new Block(Shapes.empty(), FluidState.EMPTY, Map.of());

    private Blocks() {
    }
}
