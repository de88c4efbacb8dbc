// Stand-in for the protocol library's BooleanType: one byte, 0 or 1.
package com.viaversion.viaversion.api.type.types;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public class BooleanType extends Type<Boolean> {

    public BooleanType() {
        super("Boolean", Boolean.class);
    }

    @Override
    public Boolean read(final ByteBuf buffer) {
        return buffer.readBoolean();
    }

    @Override
    public void write(final ByteBuf buffer, final Boolean value) {
        buffer.writeBoolean(value);
    }

}
