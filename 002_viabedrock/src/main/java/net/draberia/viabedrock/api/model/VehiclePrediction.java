/*
 * Carries one frame of vehicle prediction on the CHANNEL plugin channel. The wire form is the
 * header and context handled by VehiclePredictionContext, then the frame id as a var-long, then
 * position and velocity as six floats. Reading calls the same helpers in the same order. The
 * compact constructor validates decoded and constructed values alike. matches compares the stored
 * position with an expected one within a small tolerance.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The client's predicted vehicle state for one frame, bound to the vehicle context it was made
 * under. The wire form is the context message followed by the frame.
 */
public record VehiclePrediction(long frameId, VehiclePredictionContext context, Position3f position, Position3f velocity) {

    public static final String CHANNEL = "viabedrock:vehicle_prediction";
    public static final Type<VehiclePrediction> TYPE = new Type<>(VehiclePrediction.class) {
        @Override
        public VehiclePrediction read(final ByteBuf buffer) {
            // Consumes the header before the context so the following reads stay aligned; nothing
            // from it is kept here.
            VehiclePredictionContext.readHeader(buffer);
            final VehiclePredictionContext context = VehiclePredictionContext.readContext(buffer);
            // Java evaluates arguments left to right, so frame id, position and velocity are read
            // in wire order. The constructor then rejects a negative frame id or a non-finite
            // float.
            final VehiclePrediction prediction = new VehiclePrediction(Types.VAR_LONG.readPrimitive(buffer), context, vector(buffer), vector(buffer));
            // The payload must end exactly after the velocity; extra bytes fail instead of being
            // ignored.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected vehicle prediction fields");
            return prediction;
        }

        @Override
        public void write(final ByteBuf buffer, final VehiclePrediction value) {
            VehiclePredictionContext.writeHeader(buffer);
            VehiclePredictionContext.writeContext(buffer, value.context);
            Types.VAR_LONG.writePrimitive(buffer, value.frameId);
            // ByteBuf.writeFloat writes big-endian, matching readFloat in vector.
            buffer.writeFloat(value.position.x()).writeFloat(value.position.y()).writeFloat(value.position.z());
            buffer.writeFloat(value.velocity.x()).writeFloat(value.velocity.y()).writeFloat(value.velocity.z());
        }
    };

    /**
     * A prediction needs a non-negative frame, a context with a vehicle and finite vectors.
     */
    public VehiclePrediction {
        Objects.requireNonNull(context, "context");
        // A NaN would make every close check false, and infinities are rejected with it.
        // context.vehicle() must be non-null.
        if (frameId < 0 || context.vehicle() == null || !finite(position) || !finite(velocity)) {
            throw new IllegalArgumentException("Invalid vehicle prediction");
        }
    }

    /**
     * Compares the position only, with the tolerance PlayerPrediction uses: the larger of 0.001
     * and two ulps of the expected value.
     */
    public boolean matches(final Position3f expected) {
        return close(this.position.x(), expected.x()) && close(this.position.y(), expected.y()) && close(this.position.z(), expected.z());
    }

    private static boolean close(final float first, final float second) {
        // For ordinary coordinates the bound is the absolute 0.001. Two ulps exceed it only from
        // magnitude 8192 upward; near 65536 an ulp is 0.0078125, so the allowance becomes
        // 0.015625.
        return Math.abs(first - second) <= Math.max(0.001F, Math.ulp(second) * 2F);
    }

    private static boolean finite(final Position3f value) {
        // A null vector counts as not finite, so the constructor rejects it with the same
        // exception.
        return value != null && Float.isFinite(value.x()) && Float.isFinite(value.y()) && Float.isFinite(value.z());
    }

    private static Position3f vector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }
}
