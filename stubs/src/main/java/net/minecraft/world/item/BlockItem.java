// Stand-in for the game's net.minecraft.world.item.BlockItem: an item that places a block.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {

    private final Block block;

    public BlockItem(final Identifier id, final Block block) {
        super(id, Map.of(), ItemUseAnimation.NONE, 0);
        this.block = block;
    }

    public Block getBlock() {
        return this.block;
    }
}
