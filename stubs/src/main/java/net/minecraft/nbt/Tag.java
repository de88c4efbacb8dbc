// Stand-in for the game's net.minecraft.nbt.Tag: one value of the binary NBT format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/**
 * The game's sizeInBytes estimates memory use instead.
 */
public interface Tag {

    /** The type id written before the value. */
    byte getId();

    /** Writes the value without id or name. */
    void write(DataOutput output) throws IOException;

    /** The number of bytes {@link #write} produces. */
    int sizeInBytes();

    Tag copy();

    default Optional<String> asString() {
        return Optional.empty();
    }
}
