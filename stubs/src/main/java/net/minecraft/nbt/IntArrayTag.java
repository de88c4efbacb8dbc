// Stand-in for the game's net.minecraft.nbt.IntArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntArrayTag implements Tag {

    private final int[] data;

    public IntArrayTag(final int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return this.data;
    }

    public int size() {
        return this.data.length;
    }

    @Override
    public byte getId() {
        return 11;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        for (final int value : this.data) {
            output.writeInt(value);
        }
    }

    /**
     * Serialized payload length; the game's tag estimates its in-memory size instead.
     */
    @Override
    public int sizeInBytes() {
        return 4 + 4 * this.data.length;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(this.data.clone());
    }
}
