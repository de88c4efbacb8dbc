// Stand-in for the NBT library's ShortTag (tag id 2).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class ShortTag extends NumberTag {

    public static final int ID = 2;
    private final short value;

    public ShortTag(final short value) {
        this.value = value;
    }

    public static ShortTag valueOf(final short value) {
        return new ShortTag(value);
    }

    @Override
    public Short getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeShort(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 2;
    }

}
