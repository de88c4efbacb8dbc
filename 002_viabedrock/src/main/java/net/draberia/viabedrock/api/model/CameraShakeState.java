/*
 * Describes one camera shake and its encoding on the camera_shake channel, with null standing for
 * a stop. The constructor limits type to POSITIONAL or ROTATIONAL and both numbers to non-negative
 * values, so every decoded shake passes the same checks.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * One shake the server started: its intensity, how long it lasts in seconds, and its type
 * (POSITIONAL moves the camera, ROTATIONAL turns it).
 */
public record CameraShakeState(float intensity, float duration, int type) {

    public static final String CHANNEL = "viabedrock:camera_shake";
    /**
     * A presence flag, then the shake; null (no shake) stops every running shake.
     */
    public static final Type<CameraShakeState> TYPE = new Type<>(CameraShakeState.class) {
        @Override
        public CameraShakeState read(final ByteBuf buffer) {
            // Fields are read left to right as constructor arguments, matching write's order; when
            // the flag is false nothing further is consumed.
            return buffer.readBoolean() ? new CameraShakeState(buffer.readFloat(), buffer.readFloat(), Types.VAR_INT.readPrimitive(buffer)) : null;
        }

        @Override
        public void write(final ByteBuf buffer, final CameraShakeState value) {
            buffer.writeBoolean(value != null);
            if (value == null) return;
            buffer.writeFloat(value.intensity).writeFloat(value.duration);
            Types.VAR_INT.writePrimitive(buffer, value.type);
        }
    };

    public static final int POSITIONAL = 0;
    public static final int ROTATIONAL = 1;

    public CameraShakeState {
        // The negated comparisons also reject a NaN intensity or duration.
        if (!(intensity >= 0.0F) || !(duration >= 0.0F) || type != POSITIONAL && type != ROTATIONAL) {
            throw new IllegalArgumentException("Invalid camera shake");
        }
    }

    /**
     * The summed intensity of each type at one moment.
     */
    public record Snapshot(float positional, float rotational) {
    }
}
