// Stand-in for the NBT library's ListTag (tag id 9): an ordered list of tags of one type.
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public final class ListTag<T extends Tag> implements Tag, Iterable<T> {

    public static final int ID = 9;
    private final List<T> value = new ArrayList<>();
    private Class<? extends Tag> type;

    public ListTag() {
    }

    public ListTag(final Class<T> type) {
        this.type = type;
    }

    public ListTag(final List<T> value) {
        for (final T tag : value) this.add(tag);
    }

    @Override
    public List<T> getValue() {
        return this.value;
    }

    public Class<? extends Tag> getElementType() {
        return this.type;
    }

    /**
     * Adds a tag; every element must have the same class.
     */
    public boolean add(final T tag) {
        if (this.type == null) {
            this.type = tag.getClass();
        } else if (tag.getClass() != this.type) {
            throw new IllegalArgumentException("ListTag elements must be of type " + this.type.getSimpleName());
        }
        return this.value.add(tag);
    }

    public T get(final int index) {
        return this.value.get(index);
    }

    public T set(final int index, final T tag) {
        return this.value.set(index, tag);
    }

    public T remove(final int index) {
        return this.value.remove(index);
    }

    public int size() {
        return this.value.size();
    }

    public boolean isEmpty() {
        return this.value.isEmpty();
    }

    public Stream<T> stream() {
        return this.value.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return this.value.iterator();
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListTag<T> copy() {
        final ListTag<T> copy = new ListTag<>();
        copy.type = this.type;
        for (final T tag : this.value) copy.value.add((T) tag.copy());
        return copy;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeByte(this.value.isEmpty() ? 0 : this.value.getFirst().getTagId());
        out.writeInt(this.value.size());
        for (final T tag : this.value) tag.write(out);
    }

    @Override
    public int sizeInBytes() {
        int size = 5;
        for (final T tag : this.value) size += tag.sizeInBytes();
        return size;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ListTag<?> other && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

}
