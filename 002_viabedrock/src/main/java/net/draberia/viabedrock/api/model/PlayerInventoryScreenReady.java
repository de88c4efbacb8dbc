/*
 * Carries the opening id of an inventory screen that is ready, using the same layout as the close
 * message: the VAR_INT header 1 then 2225, and a VAR_LONG id. read caps input at 18 readable bytes
 * and rejects trailing data.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerInventoryScreenReady(long opening) {

    public static final String CHANNEL = "viabedrock:player_inventory_screen_ready_v1";
    public static final Type<PlayerInventoryScreenReady> TYPE = new Type<>(PlayerInventoryScreenReady.class) {
        @Override
        public PlayerInventoryScreenReady read(final ByteBuf buffer) {
            // Checking the length before the header lets an oversized payload fail without any
            // bytes being read.
            if (buffer.readableBytes() > 18 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported inventory screen message");
            }
            final PlayerInventoryScreenReady value = new PlayerInventoryScreenReady(Types.VAR_LONG.readPrimitive(buffer));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing inventory screen fields");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenReady value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
        }
    };

    public PlayerInventoryScreenReady {
        // A zero or negative opening id is rejected here, including values produced by read.
        if (opening <= 0) {
            throw new IllegalArgumentException("Invalid inventory screen opening");
        }
    }

}
