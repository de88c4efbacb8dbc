// Stand-in for the game's entity type constants (net.minecraft.world.entity.EntityTypes).
package net.minecraft.world.entity;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {

    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player", 0.6F, 1.8F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = new EntityType<>("minecraft:ender_dragon", 16.0F, 8.0F);

    private EntityTypes() {
    }
}
