// Stand-in for the game's net.minecraft.nbt.IntTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {

    public int intValue() {
        return this.value;
    }

    @Override
    public Number box() {
        return this.value;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.value);
    }

    /**
     * Serialized size; the game's tag estimates its in-memory size instead.
     */
    @Override
    public int sizeInBytes() {
        return 4;
    }

    @Override
    public IntTag copy() {
        return this;
    }
}
