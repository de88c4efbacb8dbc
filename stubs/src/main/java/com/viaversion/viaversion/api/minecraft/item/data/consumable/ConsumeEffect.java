// Stand-in for the protocol library's ConsumeEffect: one effect applied when an item is consumed; only the effects without data are modelled.
package com.viaversion.viaversion.api.minecraft.item.data.consumable;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record ConsumeEffect(int type) {

    public static final Type<ConsumeEffect> TYPE = new Type<>(ConsumeEffect.class) {
        @Override
        public ConsumeEffect read(final ByteBuf buffer) {
            return new ConsumeEffect(Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final ConsumeEffect value) {
            Types.VAR_INT.writePrimitive(buffer, value.type);
        }
    };

}
