// Stand-in for the game's net.minecraft.world.level.LightLayer.
package net.minecraft.world.level;

/** The two kinds of light a position has: from the sky and from blocks. */
public enum LightLayer {
    SKY,
    BLOCK
}
