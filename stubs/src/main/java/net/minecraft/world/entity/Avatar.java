// Stand-in for the game's net.minecraft.world.entity.Avatar: a humanoid with the player's shape.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Avatar extends LivingEntity {

    protected Avatar(final EntityType<? extends LivingEntity> type, final Level level) {
        super(type, level);
    }
}
