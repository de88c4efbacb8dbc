// Stand-in for the NBT library's LongTag (tag id 4).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class LongTag extends NumberTag {

    public static final int ID = 4;
    private final long value;

    public LongTag(final long value) {
        this.value = value;
    }

    public static LongTag valueOf(final long value) {
        return new LongTag(value);
    }

    @Override
    public Long getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeLong(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 8;
    }

}
