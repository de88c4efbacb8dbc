// Stand-in for the game's net.minecraft.nbt.FloatTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {

    @Override
    public Number box() {
        return this.value;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeFloat(this.value);
    }

    /**
     * Serialized size; the game's tag estimates memory use instead.
     */
    @Override
    public int sizeInBytes() {
        return 4;
    }

    @Override
    public FloatTag copy() {
        return this;
    }
}
