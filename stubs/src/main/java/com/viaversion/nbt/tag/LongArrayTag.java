// Stand-in for the NBT library's LongArrayTag (tag id 12).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class LongArrayTag implements Tag {

    public static final int ID = 12;
    private long[] value;

    public LongArrayTag(final long[] value) {
        this.value = value;
    }

    @Override
    public long[] getValue() {
        return this.value;
    }

    public void setValue(final long[] value) {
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
    public LongArrayTag copy() {
        return new LongArrayTag(this.value.clone());
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value.length);
        for (final long v : this.value) out.writeLong(v);
    }

    @Override
    public int sizeInBytes() {
        return 4 + this.value.length * 8;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof LongArrayTag other && Arrays.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.value);
    }

}
