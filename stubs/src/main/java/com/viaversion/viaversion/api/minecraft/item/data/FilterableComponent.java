// Stand-in for the protocol library's FilterableComponent: a text component (as NBT) with an optional filtered version.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.nbt.tag.Tag;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record FilterableComponent(Tag raw, Tag filtered) {

    public static final Type<FilterableComponent> TYPE = new Type<>(FilterableComponent.class) {
        @Override
        public FilterableComponent read(final ByteBuf buffer) {
            return new FilterableComponent(Types.TAG.read(buffer), buffer.readBoolean() ? Types.TAG.read(buffer) : null);
        }

        @Override
        public void write(final ByteBuf buffer, final FilterableComponent value) {
            Types.TAG.write(buffer, value.raw);
            buffer.writeBoolean(value.filtered != null);
            if (value.filtered != null) Types.TAG.write(buffer, value.filtered);
        }
    };

}
