// Stand-in for the protocol library's Types: the Java edition's wire codecs (big-endian numbers, VarInts, UTF-8 strings).
package com.viaversion.viaversion.api.type;

import com.viaversion.nbt.io.NBTIO;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.types.BooleanType;
import com.viaversion.viaversion.api.type.types.FloatType;
import com.viaversion.viaversion.api.type.types.StringType;
import com.viaversion.viaversion.api.type.types.VarIntType;
import com.viaversion.viaversion.api.type.types.VarLongType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class Types {

    public static final BooleanType BOOLEAN = new BooleanType();
    public static final Type<Byte> BYTE = of("Byte", Byte.class, ByteBuf::readByte, (b, v) -> b.writeByte(v));
    public static final Type<Short> UNSIGNED_BYTE = of("UnsignedByte", Short.class, ByteBuf::readUnsignedByte, (b, v) -> b.writeByte(v));
    public static final Type<Short> SHORT = of("Short", Short.class, ByteBuf::readShort, (b, v) -> b.writeShort(v));
    public static final Type<Integer> UNSIGNED_SHORT = of("UnsignedShort", Integer.class, ByteBuf::readUnsignedShort, ByteBuf::writeShort);
    public static final Type<Integer> INT = of("Int", Integer.class, ByteBuf::readInt, ByteBuf::writeInt);
    public static final Type<Long> LONG = of("Long", Long.class, ByteBuf::readLong, ByteBuf::writeLong);
    public static final FloatType FLOAT = new FloatType();
    public static final Type<Double> DOUBLE = of("Double", Double.class, ByteBuf::readDouble, ByteBuf::writeDouble);
    public static final VarIntType VAR_INT = new VarIntType();
    public static final VarLongType VAR_LONG = new VarLongType();
    public static final StringType STRING = new StringType();
    public static final Type<UUID> UUID = of("UUID", UUID.class, b -> new UUID(b.readLong(), b.readLong()), (b, v) -> {
        b.writeLong(v.getMostSignificantBits());
        b.writeLong(v.getLeastSignificantBits());
    });
    public static final Type<UUID[]> UUID_ARRAY = array(UUID, UUID[]::new);
    public static final Type<String[]> STRING_ARRAY = array(STRING, String[]::new);
    public static final Type<byte[]> REMAINING_BYTES = of("RemainingBytes", byte[].class, b -> {
        final byte[] bytes = new byte[b.readableBytes()];
        b.readBytes(bytes);
        return bytes;
    }, ByteBuf::writeBytes);
    public static final Type<byte[]> BYTE_ARRAY_PRIMITIVE = of("ByteArray", byte[].class, b -> {
        final int length = VAR_INT.readPrimitive(b);
        if (length < 0 || length > b.readableBytes()) throw new IndexOutOfBoundsException("Byte array length " + length);
        final byte[] bytes = new byte[length];
        b.readBytes(bytes);
        return bytes;
    }, (b, v) -> {
        VAR_INT.writePrimitive(b, v.length);
        b.writeBytes(v);
    });
    public static final Type<int[]> VAR_INT_ARRAY_PRIMITIVE = of("VarIntArray", int[].class, b -> {
        final int[] values = new int[count(b)];
        for (int i = 0; i < values.length; i++) values[i] = VAR_INT.readPrimitive(b);
        return values;
    }, (b, v) -> {
        VAR_INT.writePrimitive(b, v.length);
        for (final int value : v) VAR_INT.writePrimitive(b, value);
    });
    /**
     * A block position packed in one long: x in the top 26 bits, z in the next 26, y in the low 12.
     */
    public static final Type<BlockPosition> BLOCK_POSITION1_14 = of("BlockPosition", BlockPosition.class, b -> {
        final long packed = b.readLong();
        return new BlockPosition((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }, (b, v) -> b.writeLong(((long) v.x() & 0x3FFFFFF) << 38 | ((long) v.z() & 0x3FFFFFF) << 12 | (long) v.y() & 0xFFF));
    /**
     * A nameless network tag: its id byte then its payload; id 0 stands for null.
     */
    public static final Type<Tag> TAG = of("Tag", Tag.class, b -> {
        final int id = b.readUnsignedByte();
        if (id == 0) return null;
        try {
            return NBTIO.readPayload(new ByteBufInputStream(b), id, TagLimiter.create(2_097_152, 512), 0);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }, (b, v) -> {
        if (v == null) {
            b.writeByte(0);
            return;
        }
        try {
            NBTIO.writeTag(new ByteBufOutputStream(b), v, false);
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    });
    public static final Type<CompoundTag> COMPOUND_TAG = of("CompoundTag", CompoundTag.class, b -> {
        final Tag tag = TAG.read(b);
        if (tag != null && !(tag instanceof CompoundTag)) throw new IllegalArgumentException("Expected a compound tag");
        return (CompoundTag) tag;
    }, TAG::write);

    /**
     * A VarInt element count, checked against the readable bytes so a bad count cannot allocate.
     */
    private static int count(final ByteBuf buffer) {
        final int count = VAR_INT.readPrimitive(buffer);
        if (count < 0 || count > buffer.readableBytes()) throw new IllegalArgumentException("Bad element count " + count);
        return count;
    }

    /**
     * A VarInt count followed by the elements.
     */
    public static <T> Type<T[]> array(final Type<T> element, final java.util.function.IntFunction<T[]> factory) {
        return new Type<>(element.getTypeName() + "[]", Object[].class) {
            @Override
            public T[] read(final ByteBuf buffer) {
                final T[] values = factory.apply(count(buffer));
                for (int i = 0; i < values.length; i++) values[i] = element.read(buffer);
                return values;
            }

            @Override
            public void write(final ByteBuf buffer, final T[] value) {
                VAR_INT.writePrimitive(buffer, value.length);
                for (final T element1 : value) element.write(buffer, element1);
            }
        };
    }

    /**
     * A boolean presence flag followed by the value when present.
     */
    public static <T> Type<T> optional(final Type<T> value) {
        return new Type<>("Optional" + value.getTypeName(), value.getOutputClass()) {
            @Override
            public T read(final ByteBuf buffer) {
                return buffer.readBoolean() ? value.read(buffer) : null;
            }

            @Override
            public void write(final ByteBuf buffer, final T v) {
                buffer.writeBoolean(v != null);
                if (v != null) value.write(buffer, v);
            }
        };
    }

    private static <T> Type<T> of(final String name, final Class<T> type, final Function<ByteBuf, T> reader, final BiConsumer<ByteBuf, T> writer) {
        return new Type<>(name, type) {
            @Override
            public T read(final ByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public void write(final ByteBuf buffer, final T value) {
                writer.accept(buffer, value);
            }
        };
    }

    private Types() {
    }

}
