// Stand-in for the game's net.minecraft.world.item.enchantment.Enchantments: keys of the enchantments.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {

    public static final ResourceKey<Enchantment> DEPTH_STRIDER = ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse("depth_strider"));
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse("swift_sneak"));

    private Enchantments() {
    }
}
