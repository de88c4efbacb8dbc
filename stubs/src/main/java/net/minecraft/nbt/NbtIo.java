// Stand-in for the game's net.minecraft.nbt.NbtIo: writes NBT in its binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {

    private NbtIo() {
    }

    /** The compound as a root tag: id 10, an empty name, then its entries. */
    public static void write(final CompoundTag tag, final DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }
}
