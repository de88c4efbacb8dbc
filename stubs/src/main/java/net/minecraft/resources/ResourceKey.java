// Stand-in for the game's net.minecraft.resources.ResourceKey: the id of an entry in a registry.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {

    public static <T> ResourceKey<T> create(final ResourceKey<? extends Registry<T>> registry, final Identifier identifier) {
        return new ResourceKey<>(registry.identifier(), identifier);
    }
}
