// Stand-in for the NBT library's DoubleTag (tag id 6).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumberTag {

    public static final int ID = 6;
    private final double value;

    public DoubleTag(final double value) {
        this.value = value;
    }

    public static DoubleTag valueOf(final double value) {
        return new DoubleTag(value);
    }

    @Override
    public Double getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeDouble(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 8;
    }

}
