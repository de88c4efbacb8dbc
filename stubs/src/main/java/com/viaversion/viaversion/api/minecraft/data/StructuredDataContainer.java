// Stand-in for the protocol library's StructuredDataContainer: the components of one item, in insertion order.
package com.viaversion.viaversion.api.minecraft.data;

import java.util.LinkedHashMap;
import java.util.Map;

public final class StructuredDataContainer {

    private final Map<StructuredDataKey<?>, StructuredData<?>> data = new LinkedHashMap<>();

    public <T> void set(final StructuredDataKey<T> key, final T value) {
        this.data.put(key, StructuredData.of(key, value));
    }

    /**
     * Marks the component as removed from the item's defaults.
     */
    public <T> void setEmpty(final StructuredDataKey<T> key) {
        this.data.put(key, StructuredData.empty(key));
    }

    @SuppressWarnings("unchecked")
    public <T> StructuredData<T> getData(final StructuredDataKey<T> key) {
        return (StructuredData<T>) this.data.get(key);
    }

    /**
     * The value of a present (not removed) component, else null.
     */
    public <T> T get(final StructuredDataKey<T> key) {
        final StructuredData<T> entry = this.getData(key);
        return entry == null || entry.isEmpty() ? null : entry.value();
    }

    public boolean has(final StructuredDataKey<?> key) {
        return this.data.containsKey(key);
    }

    public void remove(final StructuredDataKey<?> key) {
        this.data.remove(key);
    }

    public Map<StructuredDataKey<?>, StructuredData<?>> data() {
        return this.data;
    }

    public boolean isEmpty() {
        return this.data.isEmpty();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public StructuredDataContainer copy() {
        final StructuredDataContainer copy = new StructuredDataContainer();
        for (final StructuredData<?> entry : this.data.values()) {
            copy.data.put(entry.key(), entry.isEmpty() ? entry : StructuredData.of((StructuredDataKey) entry.key(), entry.value()));
        }
        return copy;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StructuredDataContainer other && other.data.equals(this.data);
    }

    @Override
    public int hashCode() {
        return this.data.hashCode();
    }

    @Override
    public String toString() {
        return this.data.values().toString();
    }

}
