// Stand-in for the protocol library's Holder: either a registry id or a value given in place.
package com.viaversion.viaversion.api.minecraft;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record Holder<T>(int id, T value) {

    public static <T> Holder<T> of(final int id) {
        if (id < 0) throw new IllegalArgumentException("Negative registry id " + id);
        return new Holder<>(id, null);
    }

    public static <T> Holder<T> of(final T value) {
        return new Holder<>(-1, value);
    }

    public boolean hasId() {
        return this.id >= 0;
    }

    public boolean isDirect() {
        return this.id < 0;
    }

    /**
     * On the wire: VarInt id + 1, or 0 followed by the value.
     */
    public static <T> Type<Holder<T>> type(final Type<T> valueType) {
        return new Type<>("Holder", Holder.class) {
            @Override
            public Holder<T> read(final ByteBuf buffer) {
                final int id = Types.VAR_INT.readPrimitive(buffer);
                return id == 0 ? Holder.of(valueType.read(buffer)) : Holder.of(id - 1);
            }

            @Override
            public void write(final ByteBuf buffer, final Holder<T> value) {
                Types.VAR_INT.writePrimitive(buffer, value.hasId() ? value.id + 1 : 0);
                if (value.isDirect()) valueType.write(buffer, value.value);
            }
        };
    }

}
