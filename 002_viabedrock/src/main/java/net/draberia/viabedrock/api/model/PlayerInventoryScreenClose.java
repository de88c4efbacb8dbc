/*
 * Carries the opening id of a closed inventory screen through a Type that writes the VAR_INT
 * header 1 then 2225, followed by a VAR_LONG. read rejects buffers over 18 readable bytes before
 * decoding, and rejects any bytes left after the id.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerInventoryScreenClose(long opening) {

    public static final String CHANNEL = "viabedrock:player_inventory_screen_close_v1";
    public static final Type<PlayerInventoryScreenClose> TYPE = new Type<>(PlayerInventoryScreenClose.class) {
        @Override
        public PlayerInventoryScreenClose read(final ByteBuf buffer) {
            // The size cap is checked first, so an oversized buffer fails without consuming any
            // bytes.
            if (buffer.readableBytes() > 18 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported inventory screen message");
            }
            final PlayerInventoryScreenClose value = new PlayerInventoryScreenClose(Types.VAR_LONG.readPrimitive(buffer));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing inventory screen fields");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenClose value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
        }
    };

    public PlayerInventoryScreenClose {
        // Opening ids must be positive, so a decoded 0 or negative value throws just as a direct
        // construction would.
        if (opening <= 0) {
            throw new IllegalArgumentException("Invalid inventory screen opening");
        }
    }

}
