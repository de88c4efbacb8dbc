// Stand-in for the NBT library's ByteTag (tag id 1).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumberTag {

    public static final int ID = 1;
    private final byte value;

    public ByteTag(final byte value) {
        this.value = value;
    }

    public ByteTag(final boolean value) {
        this((byte) (value ? 1 : 0));
    }

    public static ByteTag valueOf(final byte value) {
        return new ByteTag(value);
    }

    @Override
    public Byte getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeByte(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 1;
    }

}
