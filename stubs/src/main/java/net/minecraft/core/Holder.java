// Stand-in for the game's net.minecraft.core.Holder: a value, possibly with its registry key.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {

    T value();

    Optional<ResourceKey<T>> unwrapKey();

    /** A registered value and its key. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(this.key);
        }
    }
}
