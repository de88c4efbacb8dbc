// Stand-in for the game's net.minecraft.world.entity.EntitySelector: common entity filters.
package net.minecraft.world.entity;

import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;

public final class EntitySelector {

    public static final Predicate<Entity> NO_SPECTATORS = entity -> !(entity instanceof Player player) || !player.isSpectator();
    /**
     * Checks isAlive where the game's filter checks isPickable, so here every live non-spectator
     * passes.
     */
    public static final Predicate<Entity> CAN_BE_PICKED = entity -> !(entity instanceof Player player && player.isSpectator()) && entity.isAlive();

    private EntitySelector() {
    }
}
