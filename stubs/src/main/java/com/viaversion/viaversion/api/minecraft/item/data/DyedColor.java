// Stand-in for the protocol library's DyedColor: the RGB colour of dyed armour.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record DyedColor(int rgb) {

    public static final Type<DyedColor> TYPE = new Type<>(DyedColor.class) {
        @Override
        public DyedColor read(final ByteBuf buffer) {
            return new DyedColor(buffer.readInt());
        }

        @Override
        public void write(final ByteBuf buffer, final DyedColor value) {
            buffer.writeInt(value.rgb);
        }
    };

}
