// Stand-in for the protocol library's StructuredData: one component on an item, or the mark that it was removed.
package com.viaversion.viaversion.api.minecraft.data;

import java.util.Objects;

public final class StructuredData<T> {

    private final StructuredDataKey<T> key;
    private T value;
    private final boolean empty;

    private StructuredData(final StructuredDataKey<T> key, final T value, final boolean empty) {
        this.key = key;
        this.value = value;
        this.empty = empty;
    }

    /**
     * Data in this stub carries no wire id, while the library's of and empty also take and store
     * the component's numeric id.
     */
    public static <T> StructuredData<T> of(final StructuredDataKey<T> key, final T value) {
        return new StructuredData<>(key, value, false);
    }

    public static <T> StructuredData<T> empty(final StructuredDataKey<T> key) {
        return new StructuredData<>(key, null, true);
    }

    public StructuredDataKey<T> key() {
        return this.key;
    }

    public T value() {
        return this.value;
    }

    public void setValue(final T value) {
        this.value = value;
    }

    /**
     * True for a component marked as removed from the item.
     */
    public boolean isEmpty() {
        return this.empty;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StructuredData<?> other && other.key.equals(this.key) && other.empty == this.empty && Objects.deepEquals(other.value, this.value);
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return this.key.identifier() + (this.empty ? "=<removed>" : "=" + this.value);
    }

}
