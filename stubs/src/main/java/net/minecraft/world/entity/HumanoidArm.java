// Stand-in for the game's net.minecraft.world.entity.HumanoidArm: the main arm of a humanoid.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}
