// Stand-in for the game's net.minecraft.world.entity.projectile.FishingHook.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Holds no owner or hooked entity.
 */
public class FishingHook extends Entity {

    public FishingHook(final EntityType<? extends FishingHook> type, final Level level) {
        super(type, level);
    }
}
