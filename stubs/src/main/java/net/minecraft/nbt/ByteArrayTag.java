// Stand-in for the game's net.minecraft.nbt.ByteArrayTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteArrayTag implements Tag {

    private final byte[] data;

    public ByteArrayTag(final byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return this.data;
    }

    @Override
    public byte getId() {
        return 7;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeInt(this.data.length);
        output.write(this.data);
    }

    /**
     * Serialized payload length; the game's tag estimates its in-memory size instead.
     */
    @Override
    public int sizeInBytes() {
        return 4 + this.data.length;
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(this.data.clone());
    }
}
