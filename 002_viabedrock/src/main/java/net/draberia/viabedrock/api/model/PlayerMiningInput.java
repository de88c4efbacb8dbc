/*
 * Carries one mining flag through a Type that writes the VAR_INT header 1 then 2225, followed by a
 * single boolean byte.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerMiningInput(boolean continuing) {

    public static final String CHANNEL = "viabedrock:mining_input";
    public static final Type<PlayerMiningInput> TYPE = new Type<>(PlayerMiningInput.class) {
        @Override
        public PlayerMiningInput read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported mining input");
            }
            // readBoolean treats any non-zero byte as true.
            return new PlayerMiningInput(buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerMiningInput value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            buffer.writeBoolean(value.continuing);
        }
    };

}
