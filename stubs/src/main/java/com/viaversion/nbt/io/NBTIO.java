// Stand-in for the NBT library's NBTIO: reads and writes tags in the big-endian binary NBT format.
package com.viaversion.nbt.io;

import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.DoubleTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.LongArrayTag;
import com.viaversion.nbt.tag.LongTag;
import com.viaversion.nbt.tag.ShortTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NBTIO {

    /**
     * Reads a root tag: its id, its name when named (discarded), then its payload. Throws when the
     * root is not of the expected class.
     */
    public static <T extends Tag> T readTag(final DataInput in, final TagLimiter limiter, final boolean named, final Class<T> expected) throws IOException {
        final int id = in.readUnsignedByte();
        if (named) in.readUTF();
        final Tag tag = readPayload(in, id, limiter, 0);
        if (!expected.isInstance(tag)) throw new IOException("Expected " + expected.getSimpleName() + " but got tag id " + id);
        return expected.cast(tag);
    }

    public static void writeTag(final DataOutput out, final Tag tag, final boolean named) throws IOException {
        out.writeByte(tag.getTagId());
        if (named) out.writeUTF("");
        tag.write(out);
    }

    public static Tag readPayload(final DataInput in, final int id, final TagLimiter limiter, final int level) throws IOException {
        limiter.checkLevel(level);
        switch (id) {
            case ByteTag.ID -> {
                limiter.countBytes(1);
                return new ByteTag(in.readByte());
            }
            case ShortTag.ID -> {
                limiter.countBytes(2);
                return new ShortTag(in.readShort());
            }
            case IntTag.ID -> {
                limiter.countBytes(4);
                return new IntTag(in.readInt());
            }
            case LongTag.ID -> {
                limiter.countBytes(8);
                return new LongTag(in.readLong());
            }
            case FloatTag.ID -> {
                limiter.countBytes(4);
                return new FloatTag(in.readFloat());
            }
            case DoubleTag.ID -> {
                limiter.countBytes(8);
                return new DoubleTag(in.readDouble());
            }
            case ByteArrayTag.ID -> {
                final int length = length(in, limiter, 1);
                final byte[] value = new byte[length];
                in.readFully(value);
                return new ByteArrayTag(value);
            }
            case StringTag.ID -> {
                final String value = in.readUTF();
                limiter.countBytes(2 + value.length());
                return new StringTag(value);
            }
            case ListTag.ID -> {
                final int type = in.readUnsignedByte();
                final int length = length(in, limiter, 1);
                final ListTag<Tag> list = new ListTag<>();
                for (int i = 0; i < length; i++) list.add(readPayload(in, type, limiter, level + 1));
                return list;
            }
            case CompoundTag.ID -> {
                final CompoundTag compound = new CompoundTag();
                int type;
                while ((type = in.readUnsignedByte()) != 0) {
                    final String name = in.readUTF();
                    limiter.countBytes(3 + name.length());
                    compound.put(name, readPayload(in, type, limiter, level + 1));
                }
                return compound;
            }
            case IntArrayTag.ID -> {
                final int[] value = new int[length(in, limiter, 4)];
                for (int i = 0; i < value.length; i++) value[i] = in.readInt();
                return new IntArrayTag(value);
            }
            case LongArrayTag.ID -> {
                final long[] value = new long[length(in, limiter, 8)];
                for (int i = 0; i < value.length; i++) value[i] = in.readLong();
                return new LongArrayTag(value);
            }
            default -> throw new IOException("Unknown tag id " + id);
        }
    }

    private static int length(final DataInput in, final TagLimiter limiter, final int elementSize) throws IOException {
        final int length = in.readInt();
        if (length < 0) throw new IOException("Negative length " + length);
        limiter.countBytes(4 + length * elementSize);
        return length;
    }

    private NBTIO() {
    }

}
