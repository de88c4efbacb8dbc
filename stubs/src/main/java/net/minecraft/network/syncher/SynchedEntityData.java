// Stand-in for the game's net.minecraft.network.syncher.SynchedEntityData: an entity's synchronised values by accessor.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public final class SynchedEntityData {

    private final Map<Integer, Object> values = new HashMap<>();

    public <T> void define(final EntityDataAccessor<T> accessor, final T value) {
        // Defining an id twice silently keeps the first value here, while the game rejects a
        // duplicate id with an exception.
        this.values.putIfAbsent(accessor.id(), value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final EntityDataAccessor<T> accessor) {
        if (!this.values.containsKey(accessor.id())) {
            throw new IllegalStateException("Entity data " + accessor.id() + " is not defined");
        }
        return (T) this.values.get(accessor.id());
    }

    public <T> void set(final EntityDataAccessor<T> accessor, final T value) {
        // Stores a value even for an accessor that was never defined, while the game's set fails
        // on an undefined id.
        this.values.put(accessor.id(), value);
    }
}
