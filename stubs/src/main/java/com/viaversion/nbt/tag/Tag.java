// Stand-in for the NBT library's tag base type: a value with a numeric tag id, written and read in the binary NBT format.
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {

    int getTagId();

    Object getValue();

    Tag copy();

    /**
     * Writes the payload (no id, no name).
     */
    void write(DataOutput out) throws IOException;

    /**
     * An estimate of the tag's size in bytes when written.
     */
    int sizeInBytes();

}
