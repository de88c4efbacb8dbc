// Stand-in for the game's net.minecraft.world.item.enchantment.Enchantment.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
