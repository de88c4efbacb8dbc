/*
 * Carries an entity id and a non-negative, finite speed on the channel named by CHANNEL. Each
 * frame is VarInt 1, VarInt 2225, the entity id as a VarInt and then the speed as a float, and
 * read rejects any other header.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record UnderwaterMovementAttribute(int entityId, float speed) {

    public static final String CHANNEL = "viabedrock:underwater_movement";
    public static final Type<UnderwaterMovementAttribute> TYPE = new Type<>(UnderwaterMovementAttribute.class) {
        @Override
        public UnderwaterMovementAttribute read(final ByteBuf buffer) {
            // When the first VarInt is not 1, the check fails without reading the second value.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported underwater movement attribute");
            }
            return new UnderwaterMovementAttribute(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.FLOAT.readPrimitive(buffer)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final UnderwaterMovementAttribute attribute) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, attribute.entityId);
            Types.FLOAT.writePrimitive(buffer, attribute.speed);
        }
    };

    public UnderwaterMovementAttribute {
        // Rejects NaN, both infinities and negative values, so a decoded frame with such a speed
        // also throws here.
        if (!Float.isFinite(speed) || speed < 0.0F) throw new IllegalArgumentException("Invalid underwater movement speed");
    }

}
