// Stand-in for the NBT library's FloatTag (tag id 5).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumberTag {

    public static final int ID = 5;
    private final float value;

    public FloatTag(final float value) {
        this.value = value;
    }

    public static FloatTag valueOf(final float value) {
        return new FloatTag(value);
    }

    @Override
    public Float getValue() {
        return this.value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeFloat(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 4;
    }

}
