/*
 * Carries an inventory screen request: a positive opening id and an open or close flag. A single
 * Type serves both channel names, writing the VAR_INT header 1 then 2225, a VAR_LONG id and one
 * boolean byte, and read caps input at 18 bytes and rejects trailing data.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerInventoryScreenRequest(long opening, boolean open) {

    public static final String CHANNEL = "viabedrock:player_inventory_screen_request_v1";
    public static final String DEFERRED_CHANNEL = "viabedrock:player_inventory_screen_request_ack_v1";
    public static final Type<PlayerInventoryScreenRequest> TYPE = new Type<>(PlayerInventoryScreenRequest.class) {
        @Override
        public PlayerInventoryScreenRequest read(final ByteBuf buffer) {
            if (buffer.readableBytes() > 18 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported inventory screen message");
            }
            final long opening = Types.VAR_LONG.readPrimitive(buffer);
            // The flag must be exactly 0 or 1; any other byte throws instead of being treated as
            // true.
            final int flag = buffer.readUnsignedByte();
            if (flag > 1) {
                throw new IllegalArgumentException("Invalid inventory screen flag");
            }
            // The record is built before the trailing check, so a non-positive id throws before
            // leftover bytes are looked at.
            final PlayerInventoryScreenRequest value = new PlayerInventoryScreenRequest(opening, flag == 1);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing inventory screen fields");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInventoryScreenRequest value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            // writeBoolean emits 1 or 0, which is the only flag range read accepts.
            buffer.writeBoolean(value.open);
        }
    };

    public PlayerInventoryScreenRequest {
        // A zero or negative opening id is rejected for decoded and directly built requests alike.
        if (opening <= 0) {
            throw new IllegalArgumentException("Invalid inventory screen opening");
        }
    }

}
