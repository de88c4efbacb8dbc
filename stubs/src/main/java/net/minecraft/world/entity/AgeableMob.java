// Stand-in for the game's net.minecraft.world.entity.AgeableMob: a mob that grows up.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class AgeableMob extends LivingEntity {

    protected AgeableMob(final EntityType<? extends AgeableMob> type, final Level level) {
        super(type, level);
    }

    /** Negative while a baby. */
    protected int age;
}
