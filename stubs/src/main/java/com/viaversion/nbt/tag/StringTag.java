// Stand-in for the NBT library's StringTag (tag id 8).
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public final class StringTag implements Tag {

    public static final int ID = 8;
    private String value;

    public StringTag(final String value) {
        if (value == null) throw new NullPointerException("value");
        this.value = value;
    }

    public StringTag() {
        this("");
    }

    public static StringTag valueOf(final String value) {
        return new StringTag(value);
    }

    @Override
    public String getValue() {
        return this.value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public StringTag copy() {
        return new StringTag(this.value);
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        out.writeUTF(this.value);
    }

    @Override
    public int sizeInBytes() {
        return 2 + this.value.length();
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof StringTag other && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return '"' + this.value + '"';
    }

}
