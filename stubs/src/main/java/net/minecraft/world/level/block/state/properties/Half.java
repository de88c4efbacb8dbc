// Stand-in for the game's net.minecraft.world.level.block.state.properties.Half: top or bottom half of a block.
package net.minecraft.world.level.block.state.properties;

public enum Half {
    TOP,
    BOTTOM
}
