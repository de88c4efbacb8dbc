// Stand-in for the NBT library's ByteArrayTag (tag id 7).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {

    public static final int ID = 7;
    private byte[] value;

    public ByteArrayTag(final byte[] value) {
        this.value = value;
    }

    @Override
    public byte[] getValue() {
        return this.value;
    }

    public void setValue(final byte[] value) {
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
    public ByteArrayTag copy() {
        return new ByteArrayTag(this.value.clone());
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value.length);
        out.write(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 4 + this.value.length * 1;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(this.value, other.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.value);
    }

}
