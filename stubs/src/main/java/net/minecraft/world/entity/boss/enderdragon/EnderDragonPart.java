// Stand-in for the game's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart: one hit box of the dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EnderDragonPart extends Entity {

    public final EnderDragon parentMob;

    public EnderDragonPart(final EnderDragon parentMob, final String name, final float width, final float height) {
        // Parts here get their own type; in the game they share the dragon's type.
        super(new EntityType<>("minecraft:ender_dragon_" + name, width, height), parentMob.level());
        this.parentMob = parentMob;
    }
}
