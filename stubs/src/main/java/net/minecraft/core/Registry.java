// Stand-in for the game's net.minecraft.core.Registry: entries by key, each with its holder.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> entries = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();

    public Registry(final ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    public Holder.Reference<T> register(final ResourceKey<T> key, final T value) {
        final Holder.Reference<T> holder = new Holder.Reference<>(key, value);
        this.entries.put(key, holder);
        this.ids.put(value, key.identifier());
        return holder;
    }

    public Holder.Reference<T> getOrThrow(final ResourceKey<T> key) {
        final Holder.Reference<T> holder = this.entries.get(key);
        if (holder == null) {
            throw new IllegalStateException("Missing element " + key.identifier() + " in " + this.key.identifier());
        }
        return holder;
    }

    /** The value registered in the given position (its network id); throws when there is none. */
    public T byId(final int id) {
        // Out-of-range ids throw in this stub, whereas the game's registry returns null for them.
        if (id < 0 || id >= this.entries.size()) {
            throw new IllegalArgumentException("Unknown " + this.key.identifier() + " id " + id);
        }
        return this.entries.values().stream().skip(id).findFirst().orElseThrow().value();
    }

    /** The id of a registered value, or null. */
    public Identifier getKey(final T value) {
        return this.ids.get(value);
    }
}
