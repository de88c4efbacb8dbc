// Stand-in for the NBT library's IntTag (tag id 3).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumberTag {

    public static final int ID = 3;
    private final int value;

    public IntTag(final int value) {
        this.value = value;
    }

    public static IntTag valueOf(final int value) {
        return new IntTag(value);
    }

    @Override
    public Integer getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public IntTag copy() {
        return this;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeInt(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 4;
    }

}
