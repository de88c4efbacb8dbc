// Stand-in for the game's net.minecraft.world.level.block.LiquidBlock: a block that is a fluid, without collision.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public class LiquidBlock extends Block {

    public LiquidBlock(final FluidState fluid) {
        super(Shapes.empty(), fluid, Map.of());
    }
}
