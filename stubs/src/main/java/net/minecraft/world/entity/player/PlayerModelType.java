// Stand-in for the game's net.minecraft.world.entity.player.PlayerModelType: the arm width of a player model.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM,
    WIDE
}
