// Stand-in for the NBT library's IntArrayTag (tag id 11).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {

    public static final int ID = 11;
    private int[] value;

    public IntArrayTag(final int[] value) {
        this.value = value;
    }

    @Override
    public int[] getValue() {
        return this.value;
    }

    public void setValue(final int[] value) {
        this.value = value;
    }

    public int length() {
        return this.value.length;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(this.value.clone());
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value.length);
        for (final int v : this.value) out.writeInt(v);
    }

    @Override
    public int sizeInBytes() {
        return 4 + this.value.length * 4;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.value);
    }

}
