// Stand-in for the game's net.minecraft.nbt.StringTag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public record StringTag(String value) implements Tag {

    public static StringTag valueOf(final String value) {
        return new StringTag(value);
    }

    @Override
    public Optional<String> asString() {
        return Optional.of(this.value);
    }

    @Override
    public byte getId() {
        return 8;
    }

    @Override
    public void write(final DataOutput output) throws IOException {
        output.writeUTF(this.value);
    }

    /** Two length bytes and the modified UTF-8 bytes (ASCII-compatible; other characters are counted as UTF-8). */
    @Override
    public int sizeInBytes() {
        return 2 + this.value.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public StringTag copy() {
        return this;
    }
}
