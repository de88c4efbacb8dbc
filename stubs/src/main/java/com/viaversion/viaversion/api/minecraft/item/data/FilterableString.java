// Stand-in for the protocol library's FilterableString: a text with an optional filtered version.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record FilterableString(String raw, String filtered) {

    public static final Type<FilterableString> TYPE = new Type<>(FilterableString.class) {
        @Override
        public FilterableString read(final ByteBuf buffer) {
            return new FilterableString(Types.STRING.read(buffer), buffer.readBoolean() ? Types.STRING.read(buffer) : null);
        }

        @Override
        public void write(final ByteBuf buffer, final FilterableString value) {
            Types.STRING.write(buffer, value.raw);
            buffer.writeBoolean(value.filtered != null);
            if (value.filtered != null) Types.STRING.write(buffer, value.filtered);
        }
    };

}
