/*
 * Reads and writes item user-data NBT in little-endian order for the item stack codec: a compound
 * root with a name, then tags laid out by type id. read and write mirror each other tag by tag.
 * Every length read from the wire is checked against the remaining bytes before an array is
 * allocated, and nesting depth is counted down the recursion.
 */
package net.draberia.viabedrock.protocol.rewriter;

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

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The little-endian NBT of item user data: fixed-size little-endian numbers, strings with an
 * unsigned 16-bit length, list and array lengths as 32-bit ints. Nesting is capped at 512 levels.
 */
final class LittleEndianNbt {

    private LittleEndianNbt() {
    }

    static CompoundTag readRoot(final ByteBuf buffer) {
        // The root must be a compound; its name is read and discarded, and its body is parsed at
        // nesting level 0.
        if (buffer.readUnsignedByte() != CompoundTag.ID) throw new IllegalArgumentException("Item user data is no compound");
        readString(buffer);
        return (CompoundTag) read(buffer, CompoundTag.ID, 0);
    }

    static void writeRoot(final ByteBuf buffer, final CompoundTag tag) {
        buffer.writeByte(CompoundTag.ID);
        // The root is always written with an empty name.
        writeString(buffer, "");
        write(buffer, tag);
    }

    private static Tag read(final ByteBuf buffer, final int id, final int level) {
        // Levels 0 to 512 are accepted, and each list element or compound entry adds one level.
        // Level 513 throws before anything is read at that depth.
        if (level > 512) throw new IllegalArgumentException("Tag nesting too deep");
        return switch (id) {
            case ByteTag.ID -> new ByteTag(buffer.readByte());
            case ShortTag.ID -> new ShortTag(buffer.readShortLE());
            case IntTag.ID -> new IntTag(buffer.readIntLE());
            case LongTag.ID -> new LongTag(buffer.readLongLE());
            case FloatTag.ID -> new FloatTag(buffer.readFloatLE());
            case DoubleTag.ID -> new DoubleTag(buffer.readDoubleLE());
            case ByteArrayTag.ID -> {
                final byte[] value = new byte[length(buffer, 1)];
                buffer.readBytes(value);
                yield new ByteArrayTag(value);
            }
            case StringTag.ID -> new StringTag(readString(buffer));
            case ListTag.ID -> {
                final int type = buffer.readUnsignedByte();
                final ListTag<Tag> list = new ListTag<>();
                // The element type byte comes before the length. The bound of one byte per element
                // only rules out lengths beyond the remaining buffer.
                for (int i = 0, length = length(buffer, 1); i < length; i++) list.add(read(buffer, type, level + 1));
                yield list;
            }
            case CompoundTag.ID -> {
                final CompoundTag compound = new CompoundTag();
                // Entries are laid out as type, name, value, until a type byte of 0 ends the
                // compound.
                for (int type; (type = buffer.readUnsignedByte()) != 0; ) compound.put(readString(buffer), read(buffer, type, level + 1));
                yield compound;
            }
            case IntArrayTag.ID -> {
                final int[] value = new int[length(buffer, 4)];
                for (int i = 0; i < value.length; i++) value[i] = buffer.readIntLE();
                yield new IntArrayTag(value);
            }
            case LongArrayTag.ID -> {
                final long[] value = new long[length(buffer, 8)];
                for (int i = 0; i < value.length; i++) value[i] = buffer.readLongLE();
                yield new LongArrayTag(value);
            }
            default -> throw new IllegalArgumentException("Unknown tag id " + id);
        };
    }

    private static void write(final ByteBuf buffer, final Tag tag) {
        switch (tag) {
            case ByteTag t -> buffer.writeByte(t.asByte());
            case ShortTag t -> buffer.writeShortLE(t.asShort());
            case IntTag t -> buffer.writeIntLE(t.asInt());
            case LongTag t -> buffer.writeLongLE(t.asLong());
            case FloatTag t -> buffer.writeFloatLE(t.asFloat());
            case DoubleTag t -> buffer.writeDoubleLE(t.asDouble());
            case ByteArrayTag t -> buffer.writeIntLE(t.length()).writeBytes(t.getValue());
            case StringTag t -> writeString(buffer, t.getValue());
            case ListTag<?> t -> {
                // An empty list is written with element type 0; otherwise the first element's type
                // is written as the list's type.
                buffer.writeByte(t.isEmpty() ? 0 : t.get(0).getTagId()).writeIntLE(t.size());
                for (final Tag element : t) write(buffer, element);
            }
            case CompoundTag t -> {
                for (final Map.Entry<String, Tag> entry : t) {
                    buffer.writeByte(entry.getValue().getTagId());
                    writeString(buffer, entry.getKey());
                    write(buffer, entry.getValue());
                }
                // This 0 byte is the end marker that stops read's compound loop.
                buffer.writeByte(0);
            }
            case IntArrayTag t -> {
                buffer.writeIntLE(t.length());
                for (final int value : t.getValue()) buffer.writeIntLE(value);
            }
            case LongArrayTag t -> {
                buffer.writeIntLE(t.length());
                for (final long value : t.getValue()) buffer.writeLongLE(value);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + tag.getClass().getSimpleName());
        }
    }

    static String readString(final ByteBuf buffer) {
        final int length = buffer.readUnsignedShortLE();
        // The length is checked against the remaining bytes before the string is decoded.
        if (length > buffer.readableBytes()) throw new IllegalArgumentException("Bad string length " + length);
        return buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
    }

    static void writeString(final ByteBuf buffer, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: 40,000 two-byte characters make 80,000
        // bytes and are rejected.
        if (bytes.length > 0xFFFF) throw new IllegalArgumentException("String too long");
        buffer.writeShortLE(bytes.length).writeBytes(bytes);
    }

    private static int length(final ByteBuf buffer, final int elementSize) {
        final int length = buffer.readIntLE();
        // The product is computed as a long so a large count cannot overflow. For example,
        // 600,000,000 longs need 4,800,000,000 bytes, which is beyond int range, so the check
        // fails instead of wrapping.
        if (length < 0 || (long) length * elementSize > buffer.readableBytes()) throw new IllegalArgumentException("Bad length " + length);
        return length;
    }

}
