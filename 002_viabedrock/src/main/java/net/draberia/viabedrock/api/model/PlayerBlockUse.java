/*
 * Wire record carrying one flag, held, on the block_use plugin channel. TYPE writes the VarInt
 * header pair 1 and 2225 followed by a boolean. read throws on any other header before it reads
 * the flag.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerBlockUse(boolean held) {

    public static final String CHANNEL = "viabedrock:block_use";
    public static final Type<PlayerBlockUse> TYPE = new Type<>(PlayerBlockUse.class) {
        @Override
        public PlayerBlockUse read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player block use");
            }
            return new PlayerBlockUse(buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerBlockUse value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            buffer.writeBoolean(value.held);
        }
    };

}
