// Stand-in for the game's net.minecraft.world.level.block.state.StateHolder: property values of a block or fluid state.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<S> {

    protected final Map<Property<?>, Comparable<?>> values;

    protected StateHolder(final Map<Property<?>, Comparable<?>> values) {
        this.values = Map.copyOf(values);
    }

    protected abstract S create(Map<Property<?>, Comparable<?>> values);

    public <T extends Comparable<T>> T getValue(final Property<T> property) {
        final Comparable<?> value = this.values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property.name() + " as it does not exist in " + this);
        }
        return property.type().cast(value);
    }

    public <T extends Comparable<T>, V extends T> S setValue(final Property<T> property, final V value) {
        if (!this.values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.name() + " as it does not exist in " + this);
        }
        // Makes a new state each call; the game returns a shared, precomputed neighbour state.
        final Map<Property<?>, Comparable<?>> changed = new HashMap<>(this.values);
        changed.put(property, value);
        return this.create(changed);
    }
}
