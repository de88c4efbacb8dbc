/*
 * Carries a non-negative epoch and an optional vehicle Identity on the channel named by CHANNEL.
 * TYPE reads and writes a VarInt 1 and VarInt 2225 header, then the context body, through the
 * static helpers, which can also be called on their own. The body is a VarLong epoch and one
 * presence byte, 0 or 1, which is followed by the Identity fields only when it is 1. On read, any
 * bytes left after the body are an error, so the buffer has to hold exactly one message.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

/**
 * @param epoch   Non-negative context sequence number.
 * @param vehicle Identity of the ridden vehicle, or null if there is none.
 */
public record VehiclePredictionContext(long epoch, Identity vehicle) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction_context";
    public static final Type<VehiclePredictionContext> TYPE = new Type<>(VehiclePredictionContext.class) {
        @Override
        public VehiclePredictionContext read(final ByteBuf buffer) {
            readHeader(buffer);
            final VehiclePredictionContext context = readContext(buffer);
            // Trailing bytes throw rather than being ignored, so a frame with extra fields is
            // refused.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected vehicle context fields");
            return context;
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePredictionContext context) {
            writeHeader(buffer);
            writeContext(buffer, context);
        }
    };

    public VehiclePredictionContext {
        if (epoch < 0) throw new IllegalArgumentException("Invalid vehicle prediction epoch");
    }

    /**
     * Throws on any header other than 1 followed by 2225, and with the short-circuit the second
     * VarInt is read only when the first is 1.
     */
    static void readHeader(final ByteBuf buffer) {
        if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
            throw new IllegalArgumentException("Unsupported vehicle prediction");
        }
    }

    static void writeHeader(final ByteBuf buffer) {
        Types.VAR_INT.writePrimitive(buffer, 1);
        Types.VAR_INT.writePrimitive(buffer, 2225);
    }

    static VehiclePredictionContext readContext(final ByteBuf buffer) {
        final long epoch = Types.VAR_LONG.readPrimitive(buffer);
        // The presence byte is unsigned, so 1 means a vehicle follows, 0 means none, and 2 through
        // 255 are rejected.
        final int present = buffer.readUnsignedByte();
        if (present > 1) throw new IllegalArgumentException("Invalid vehicle context presence");
        return new VehiclePredictionContext(epoch, present == 0 ? null : new Identity(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                buffer.readLong(),
                buffer.readLong()
        ));
    }

    /**
     * Writes the same layout readContext expects, with the presence byte chosen by whether the
     * vehicle is null.
     */
    static void writeContext(final ByteBuf buffer, final VehiclePredictionContext context) {
        Types.VAR_LONG.writePrimitive(buffer, context.epoch());
        buffer.writeByte(context.vehicle() != null ? 1 : 0);
        if (context.vehicle() != null) {
            final Identity vehicle = context.vehicle();
            Types.VAR_INT.writePrimitive(buffer, vehicle.javaId());
            Types.UUID.write(buffer, vehicle.javaUuid());
            Types.UUID.write(buffer, vehicle.lifetime());
            // runtimeId and uniqueId are written as plain big-endian longs, not VarLongs, matching
            // the two readLong calls.
            buffer.writeLong(vehicle.runtimeId());
            buffer.writeLong(vehicle.uniqueId());
        }
    }

    /**
     * Both UUIDs must be non-null and javaId must not be negative; a decoded negative VarInt id
     * throws here.
     */
    public record Identity(int javaId, UUID javaUuid, UUID lifetime, long runtimeId, long uniqueId) {

        public Identity {
            Objects.requireNonNull(javaUuid, "javaUuid");
            Objects.requireNonNull(lifetime, "lifetime");
            if (javaId < 0) throw new IllegalArgumentException("Invalid vehicle Java identity");
        }

    }

}
