// Stand-in for the game's net.minecraft.core.registries.Registries: the keys of the registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;

public final class Registries {

    private static final Identifier ROOT = Identifier.parse("root");

    public static final ResourceKey<Registry<Item>> ITEM = new ResourceKey<>(ROOT, Identifier.parse("item"));
    /**
     * The game's key types this registry with ParticleType<?>, not ParticleOptions.
     */
    public static final ResourceKey<Registry<ParticleOptions>> PARTICLE_TYPE = new ResourceKey<>(ROOT, Identifier.parse("particle_type"));
    public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPE = new ResourceKey<>(ROOT, Identifier.parse("entity_type"));
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = new ResourceKey<>(ROOT, Identifier.parse("enchantment"));

    private Registries() {
    }
}
