// Stand-in for the game's net.minecraft.world.entity.Pose: the body pose of an entity.
package net.minecraft.world.entity;

/**
 * The game's Pose has many more values, so ordinals here differ from it.
 */
public enum Pose {
    STANDING,
    SWIMMING,
    CROUCHING
}
