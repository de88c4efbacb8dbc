// Stand-in for the game's net.minecraft.world.item.enchantment.ItemEnchantments: enchantment levels of an item.
package net.minecraft.world.item.enchantment;

import java.util.Map;

import net.minecraft.core.Holder;

public record ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {

    public int getLevel(final Holder<Enchantment> enchantment) {
        return this.levels.getOrDefault(enchantment, 0);
    }
}
