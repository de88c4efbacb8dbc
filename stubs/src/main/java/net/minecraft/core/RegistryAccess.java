// Stand-in for the game's net.minecraft.core.RegistryAccess: the registries of a connection.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Unlike the game's RegistryAccess interface, this is a final class holding a fixed set of
 * registries.
 */
public final class RegistryAccess {

    private final Map<Identifier, Registry<?>> registries = new HashMap<>();

    public RegistryAccess(final Registry<?>... registries) {
        for (final Registry<?> registry : registries) {
            this.registries.put(registry.key().identifier(), registry);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(final ResourceKey<? extends Registry<? extends T>> key) {
        final Registry<?> registry = this.registries.get(key.identifier());
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key.identifier());
        }
        return (Registry<T>) registry;
    }
}
