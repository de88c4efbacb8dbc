// Stand-in for the game's net.minecraft.world.level.BlockAndTintGetter: a level as block rendering reads it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface BlockAndTintGetter extends BlockGetter {

    /** How much a face turned this way is dimmed (1 is none). */
    float getShade(Direction direction, boolean shade);

    /** The light level, 0 to 15, of one kind at a position. */
    int getBrightness(LightLayer layer, BlockPos pos);
}
