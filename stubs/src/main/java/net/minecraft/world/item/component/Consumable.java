// Stand-in for the game's net.minecraft.world.item.component.Consumable: an item that is eaten or drunk.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

public record Consumable(float consumeSeconds, ItemUseAnimation animation) {

    /** Food needs a hungry player unless it can always be eaten; anything else can always be consumed. */
    public boolean canConsume(final LivingEntity user, final ItemStack stack) {
        final FoodProperties food = stack.get(DataComponents.FOOD);
        return food == null || !(user instanceof Player player) || player.canEat(food.canAlwaysEat());
    }

    public int consumeTicks() {
        return (int) (this.consumeSeconds * 20.0F);
    }
}
