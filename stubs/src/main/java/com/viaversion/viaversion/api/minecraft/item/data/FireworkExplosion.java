// Stand-in for the protocol library's FireworkExplosion: one firework explosion (shape, colours, trail, twinkle).
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record FireworkExplosion(int shape, int[] colors, int[] fadeColors, boolean hasTrail, boolean hasTwinkle) {

    public static final Type<FireworkExplosion> TYPE = new Type<>(FireworkExplosion.class) {
        @Override
        public FireworkExplosion read(final ByteBuf buffer) {
            return new FireworkExplosion(Types.VAR_INT.readPrimitive(buffer), ints(buffer), ints(buffer), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final FireworkExplosion value) {
            Types.VAR_INT.writePrimitive(buffer, value.shape);
            writeInts(buffer, value.colors);
            writeInts(buffer, value.fadeColors);
            buffer.writeBoolean(value.hasTrail);
            buffer.writeBoolean(value.hasTwinkle);
        }
    };

    private static int[] ints(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        if (count < 0 || count > buffer.readableBytes() / 4) throw new IllegalArgumentException("Bad colour count " + count);
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) values[i] = buffer.readInt();
        return values;
    }

    private static void writeInts(final ByteBuf buffer, final int[] values) {
        Types.VAR_INT.writePrimitive(buffer, values.length);
        for (final int value : values) buffer.writeInt(value);
    }

}
