// Stand-in for the protocol library's StringType: a VarInt byte length and UTF-8 bytes, with a length limit in chars.
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class StringType extends Type<String> {

    private final int maxLength;

    public StringType() {
        this(Short.MAX_VALUE);
    }

    public StringType(final int maxLength) {
        super("String", String.class);
        this.maxLength = maxLength;
    }

    @Override
    public String read(final ByteBuf buffer) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // A UTF-8 char takes at most 3 bytes, so the byte length is checked before decoding.
        if (length < 0 || length > this.maxLength * 3) throw new IllegalArgumentException("String byte length " + length + " exceeds " + this.maxLength * 3);
        if (length > buffer.readableBytes()) throw new IndexOutOfBoundsException("String byte length " + length + " exceeds the readable bytes");
        final String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > this.maxLength) throw new IllegalArgumentException("String length " + value.length() + " exceeds " + this.maxLength);
        return value;
    }

    @Override
    public void write(final ByteBuf buffer, final String value) {
        if (value.length() > this.maxLength) throw new IllegalArgumentException("String length " + value.length() + " exceeds " + this.maxLength);
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Types.VAR_INT.writePrimitive(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

}
