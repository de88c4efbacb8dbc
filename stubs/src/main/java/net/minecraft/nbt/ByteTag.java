// Stand-in for the game's net.minecraft.nbt.ByteTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {

    public static ByteTag valueOf(final boolean value) {
        return new ByteTag((byte) (value ? 1 : 0));
    }

    public byte byteValue() {
        return this.value;
    }

    @Override
    public Number box() {
        return this.value;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeByte(this.value);
    }

    /**
     * Serialized size; the game's tag estimates its in-memory size instead.
     */
    @Override
    public int sizeInBytes() {
        return 1;
    }

    @Override
    public ByteTag copy() {
        return this;
    }
}
