// Stand-in for the game's net.minecraft.world.InteractionHand: the hand used.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
