/*
 * Holds a 7-bit raw input mask and converts it through a Type that writes the VAR_INT header 1
 * then 2225, followed by a single unsigned byte. The accessors decode it: bit 4 is jump, bit 5 is
 * sneak, and bits 0 to 3 form a movement vector.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.Position2f;

public record PlayerInput(int flags) {

    public static final String CHANNEL = "viabedrock:raw_input";
    public static final PlayerInput NONE = new PlayerInput(0);
    public static final Type<PlayerInput> TYPE = new Type<>(PlayerInput.class) {
        @Override
        public PlayerInput read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported raw player input");
            }
            // An unsigned byte can be 0 to 255; values with bit 7 set are then rejected by the
            // constructor.
            return new PlayerInput(buffer.readUnsignedByte());
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInput value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            buffer.writeByte(value.flags);
        }
    };

    public PlayerInput {
        // Only bits 0 to 6 may be set, so 0x80 or any negative int throws.
        if ((flags & ~0x7f) != 0) {
            throw new IllegalArgumentException("Invalid player input bits");
        }
    }

    public boolean jumping() {
        return (this.flags & 1 << 4) != 0;
    }

    public boolean sneaking() {
        return (this.flags & 1 << 5) != 0;
    }

    public Position2f movement() {
        // x is bit 2 minus bit 3 and y is bit 0 minus bit 1; setting both bits of a pair cancels
        // that axis to 0.
        float x = (((this.flags & 1 << 2) != 0) ? 1.0f : 0.0f) - (((this.flags & 1 << 3) != 0) ? 1.0f : 0.0f);
        float y = (((this.flags & 1 << 0) != 0) ? 1.0f : 0.0f) - (((this.flags & 1 << 1) != 0) ? 1.0f : 0.0f);
        // Diagonal input is scaled to unit length: (1, 1) becomes roughly (0.7071, 0.7071).
        if (x != 0.0f && y != 0.0f) {
            x *= (float) (1.0 / Math.sqrt(2.0));
            y *= (float) (1.0 / Math.sqrt(2.0));
        }
        return new Position2f(x, y);
    }

}
