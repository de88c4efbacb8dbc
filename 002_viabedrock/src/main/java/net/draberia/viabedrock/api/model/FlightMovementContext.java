/*
 * Carries the per-entity values that FlightMovement needs and encodes them in a fixed binary
 * layout for a plugin channel. The layout is a VarInt 1, a VarInt 2225, then the seven components
 * in declaration order. read refuses any other pair of leading numbers. The compact constructor
 * refuses non-finite floats whether a value is built locally or decoded.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record FlightMovementContext(
    int entityId,
    int gameType,
    int levelGameType,
    float verticalSpeed,
    boolean legacyFriction,
    float frictionModifier,
    float dragModifier
) {
    public static final String CHANNEL = "viabedrock:flight_movement";

    public static final Type<FlightMovementContext> TYPE = new Type<>(FlightMovementContext.class) {
        @Override
        public FlightMovementContext read(final ByteBuf buffer) {
            // Both header numbers come before any field, and || stops at the first mismatch, so a
            // wrong version fails without the second number being read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported flight movement context");
            }
            // Arguments are evaluated left to right, so this order must match the write calls
            // below field for field.
            return new FlightMovementContext(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.FLOAT.readPrimitive(buffer),
                Types.BOOLEAN.read(buffer),
                Types.FLOAT.readPrimitive(buffer),
                Types.FLOAT.readPrimitive(buffer)
            );
        }

        @Override
        public void write(final ByteBuf buffer, final FlightMovementContext value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId());
            Types.VAR_INT.writePrimitive(buffer, value.gameType());
            Types.VAR_INT.writePrimitive(buffer, value.levelGameType());
            Types.FLOAT.writePrimitive(buffer, value.verticalSpeed());
            Types.BOOLEAN.write(buffer, value.legacyFriction());
            Types.FLOAT.writePrimitive(buffer, value.frictionModifier());
            Types.FLOAT.writePrimitive(buffer, value.dragModifier());
        }
    };

    public FlightMovementContext {
        // NaN or infinite attributes would spread through every multiplication in FlightMovement,
        // so they are refused at construction.
        if (!Float.isFinite(verticalSpeed) || !Float.isFinite(frictionModifier) || !Float.isFinite(dragModifier)) {
            throw new IllegalArgumentException("Invalid flight movement attributes");
        }
    }
}
