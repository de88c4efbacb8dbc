// Stand-in for the protocol library's FoodProperties1_21_2: the food component.
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record FoodProperties1_21_2(int nutrition, float saturationModifier, boolean canAlwaysEat) {

    public static final Type<FoodProperties1_21_2> TYPE = new Type<>(FoodProperties1_21_2.class) {
        @Override
        public FoodProperties1_21_2 read(final ByteBuf buffer) {
            return new FoodProperties1_21_2(Types.VAR_INT.readPrimitive(buffer), buffer.readFloat(), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final FoodProperties1_21_2 value) {
            Types.VAR_INT.writePrimitive(buffer, value.nutrition);
            buffer.writeFloat(value.saturationModifier);
            buffer.writeBoolean(value.canAlwaysEat);
        }
    };

}
