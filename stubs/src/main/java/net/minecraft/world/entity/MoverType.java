// Stand-in for the game's net.minecraft.world.entity.MoverType: what moves an entity.
package net.minecraft.world.entity;

/**
 * The game's MoverType also has PISTON, SHULKER_BOX and SHULKER.
 */
public enum MoverType {
    SELF,
    PLAYER
}
