// Stand-in for the protocol library's FloatType: a big-endian IEEE 754 float.
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public class FloatType extends Type<Float> {

    public FloatType() {
        super("Float", Float.class);
    }

    public float readPrimitive(final ByteBuf buffer) {
        return buffer.readFloat();
    }

    public void writePrimitive(final ByteBuf buffer, final float value) {
        buffer.writeFloat(value);
    }

    @Override
    public Float read(final ByteBuf buffer) {
        return this.readPrimitive(buffer);
    }

    @Override
    public void write(final ByteBuf buffer, final Float value) {
        this.writePrimitive(buffer, value);
    }

}
