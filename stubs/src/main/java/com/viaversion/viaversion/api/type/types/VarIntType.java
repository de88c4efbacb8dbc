// Stand-in for the protocol library's VarIntType: a signed int as 1-5 bytes of 7 bits, low group first.
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public class VarIntType extends Type<Integer> {

    public VarIntType() {
        super("VarInt", Integer.class);
    }

    public int readPrimitive(final ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    public void writePrimitive(final ByteBuf buffer, final int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buffer.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte(rest);
    }

    @Override
    public Integer read(final ByteBuf buffer) {
        return this.readPrimitive(buffer);
    }

    @Override
    public void write(final ByteBuf buffer, final Integer value) {
        this.writePrimitive(buffer, value);
    }

}
