// Stand-in for the game's net.minecraft.world.level.material.FogType: the medium the camera is in.
package net.minecraft.world.level.material;

/**
 * Lacks the game's LAVA and POWDER_SNOW values.
 */
public enum FogType {
    WATER,
    NONE
}
