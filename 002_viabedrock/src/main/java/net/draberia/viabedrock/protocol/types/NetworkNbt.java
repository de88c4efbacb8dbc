/*
 * Reads and writes NBT tag trees in the Bedrock network layout, dispatching on the tag id when
 * reading and on the tag's runtime class when writing. Lists and compounds recurse into read and
 * write for each element, and read carries a depth counter that each nested list or compound
 * raises by one. Array and list counts pass through length, which rejects counts the buffer cannot
 * hold before anything is allocated, so write must emit those counts in the same varint form that
 * read expects.
 */
package net.draberia.viabedrock.protocol.types;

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

import java.util.Map;

/**
 * Bedrock's network NBT: little-endian numbers, ints and longs as zigzag varints, strings and
 * names with an unsigned varint length. Nesting is capped at 512 levels.
 */
final class NetworkNbt {

    /**
     * The caller supplies the id because a payload has no leading type byte here; compound entries
     * and list headers provide it for nested tags. Any level above 512 throws before a byte is
     * read.
     */
    static Tag read(final ByteBuf buffer, final int id, final int level) {
        if (level > 512) throw new IllegalArgumentException("Tag nesting too deep");
        return switch (id) {
            case ByteTag.ID -> new ByteTag(buffer.readByte());
            case ShortTag.ID -> new ShortTag(buffer.readShortLE());
            case IntTag.ID -> new IntTag(BedrockTypes.VAR_INT.read(buffer));
            case LongTag.ID -> new LongTag(BedrockTypes.VAR_LONG.read(buffer));
            case FloatTag.ID -> new FloatTag(buffer.readFloatLE());
            case DoubleTag.ID -> new DoubleTag(buffer.readDoubleLE());
            case ByteArrayTag.ID -> {
                final byte[] value = new byte[length(buffer, 1)];
                buffer.readBytes(value);
                yield new ByteArrayTag(value);
            }
            case StringTag.ID -> new StringTag(BedrockTypes.STRING.read(buffer));
            case ListTag.ID -> {
                // The element type is one unsigned byte read before the count, and an empty list
                // still carries it and then reads no elements.
                final int type = buffer.readUnsignedByte();
                final ListTag<Tag> list = new ListTag<>();
                for (int i = 0, length = length(buffer, 1); i < length; i++) list.add(read(buffer, type, level + 1));
                yield list;
            }
            case CompoundTag.ID -> {
                final CompoundTag compound = new CompoundTag();
                // Entries repeat as type byte, name and payload until a type byte of 0, which ends
                // the compound and is consumed by this loop.
                for (int type; (type = buffer.readUnsignedByte()) != 0; ) {
                    final String name = BedrockTypes.STRING.read(buffer);
                    compound.put(name, read(buffer, type, level + 1));
                }
                yield compound;
            }
            case IntArrayTag.ID -> {
                // Each varint takes at least one byte, so an element size of 1 still bounds the
                // count by the bytes left: 1000 elements with 10 readable bytes throws.
                final int[] value = new int[length(buffer, 1)];
                for (int i = 0; i < value.length; i++) value[i] = BedrockTypes.VAR_INT.read(buffer);
                yield new IntArrayTag(value);
            }
            case LongArrayTag.ID -> {
                final long[] value = new long[length(buffer, 1)];
                for (int i = 0; i < value.length; i++) value[i] = BedrockTypes.VAR_LONG.read(buffer);
                yield new LongArrayTag(value);
            }
            default -> throw new IllegalArgumentException("Unknown tag id " + id);
        };
    }

    static void write(final ByteBuf buffer, final Tag tag) {
        switch (tag) {
            case ByteTag t -> buffer.writeByte(t.asByte());
            case ShortTag t -> buffer.writeShortLE(t.asShort());
            case IntTag t -> BedrockTypes.VAR_INT.write(buffer, t.asInt());
            case LongTag t -> BedrockTypes.VAR_LONG.write(buffer, t.asLong());
            case FloatTag t -> buffer.writeFloatLE(t.asFloat());
            case DoubleTag t -> buffer.writeDoubleLE(t.asDouble());
            case ByteArrayTag t -> {
                BedrockTypes.VAR_INT.write(buffer, t.length());
                buffer.writeBytes(t.getValue());
            }
            case StringTag t -> BedrockTypes.STRING.write(buffer, t.getValue());
            case ListTag<?> t -> {
                // The element type is taken from the first element, and an empty list writes type
                // 0 with a count of 0, which read accepts as a list with no elements.
                buffer.writeByte(t.isEmpty() ? 0 : t.get(0).getTagId());
                BedrockTypes.VAR_INT.write(buffer, t.size());
                for (final Tag element : t) write(buffer, element);
            }
            case CompoundTag t -> {
                for (final Map.Entry<String, Tag> entry : t) {
                    buffer.writeByte(entry.getValue().getTagId());
                    BedrockTypes.STRING.write(buffer, entry.getKey());
                    write(buffer, entry.getValue());
                }
                // This zero byte is the terminator the read loop stops on; without it, read would
                // take the following bytes as another entry.
                buffer.writeByte(0);
            }
            case IntArrayTag t -> {
                BedrockTypes.VAR_INT.write(buffer, t.length());
                for (final int value : t.getValue()) BedrockTypes.VAR_INT.write(buffer, value);
            }
            case LongArrayTag t -> {
                BedrockTypes.VAR_INT.write(buffer, t.length());
                for (final long value : t.getValue()) BedrockTypes.VAR_LONG.write(buffer, value);
            }
            default -> throw new IllegalArgumentException("Unknown tag " + tag.getClass().getSimpleName());
        }
    }

    private static int length(final ByteBuf buffer, final int elementSize) {
        final int length = BedrockTypes.VAR_INT.read(buffer);
        // The product is taken in long so a large count times the element size cannot wrap to a
        // small or negative int and pass the check.
        if (length < 0 || (long) length * elementSize > buffer.readableBytes()) throw new IllegalArgumentException("Bad length " + length);
        return length;
    }

    private NetworkNbt() {
    }

}
