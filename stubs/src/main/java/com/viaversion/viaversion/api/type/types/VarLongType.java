// Stand-in for the protocol library's VarLongType: a signed long as 1-10 bytes of 7 bits, low group first.
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public class VarLongType extends Type<Long> {

    public VarLongType() {
        super("VarLong", Long.class);
    }

    public long readPrimitive(final ByteBuf buffer) {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            final byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarLong too big");
    }

    public void writePrimitive(final ByteBuf buffer, final long value) {
        long rest = value;
        while ((rest & ~0x7FL) != 0) {
            buffer.writeByte((int) (rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte((int) rest);
    }

    @Override
    public Long read(final ByteBuf buffer) {
        return this.readPrimitive(buffer);
    }

    @Override
    public void write(final ByteBuf buffer, final Long value) {
        this.writePrimitive(buffer, value);
    }

}
