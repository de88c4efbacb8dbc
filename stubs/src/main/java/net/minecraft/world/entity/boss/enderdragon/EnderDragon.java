// Stand-in for the game's net.minecraft.world.entity.boss.enderdragon.EnderDragon: a body made of parts.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class EnderDragon extends LivingEntity {

    private final EnderDragonPart[] subEntities;

    /** The head comes first among the parts. */
    public EnderDragon(final EntityType<? extends EnderDragon> type, final Level level) {
        super(type, level);
        // Only two parts here; the game's dragon has eight, head first.
        this.subEntities = new EnderDragonPart[] {new EnderDragonPart(this, "head", 1.0F, 1.0F), new EnderDragonPart(this, "body", 5.0F, 3.0F)};
    }

    public EnderDragonPart[] getSubEntities() {
        return this.subEntities;
    }
}
