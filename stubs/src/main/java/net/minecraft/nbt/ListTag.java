// Stand-in for the game's net.minecraft.nbt.ListTag: a list of tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class ListTag implements Tag {

    private final List<Tag> values = new ArrayList<>();

    public boolean add(final Tag value) {
        return this.values.add(value);
    }

    public Tag get(final int index) {
        return this.values.get(index);
    }

    public int size() {
        return this.values.size();
    }

    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    public Stream<Tag> stream() {
        return this.values.stream();
    }

    @Override
    public byte getId() {
        return 9;
    }

    /** Element type (of the first element; 0 when empty), count, then the elements; mixed types are not written. */
    @Override
    public void write(final DataOutput output) throws IOException {
        final byte type = this.values.isEmpty() ? 0 : this.values.getFirst().getId();
        output.writeByte(type);
        output.writeInt(this.values.size());
        for (final Tag value : this.values) {
            // The game writes mixed lists by wrapping each element in a compound; here they fail
            // with IOException.
            if (value.getId() != type) {
                throw new IOException("Mixed list element types " + type + " and " + value.getId());
            }
            value.write(output);
        }
    }

    @Override
    public int sizeInBytes() {
        return 5 + this.values.stream().mapToInt(Tag::sizeInBytes).sum();
    }

    @Override
    public ListTag copy() {
        final ListTag copy = new ListTag();
        this.values.forEach(value -> copy.add(value.copy()));
        return copy;
    }
}
