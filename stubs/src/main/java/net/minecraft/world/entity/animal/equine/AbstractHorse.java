// Stand-in for the game's net.minecraft.world.entity.animal.equine.AbstractHorse: a rideable horse-like mob.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends AgeableMob {

    protected AbstractHorse(final EntityType<? extends AbstractHorse> type, final Level level) {
        super(type, level);
    }

    /** The rider's charged jump, waiting to be executed; and whether the horse is in a jump. */
    protected float playerJumpPendingScale;
    protected boolean isJumping;
}
