/*
 * Describes a tracking camera request and its encoding on the camera_tracking channel: a VarLong
 * sequence, the position as three floats, the target id as a fixed eight-byte long and the offset
 * as three floats. read builds the record in one expression whose arguments Java evaluates left to
 * right, matching write's order.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * A free camera at a fixed position that keeps looking at an actor's centre plus an offset.
 */
public record CameraTrackingState(long sequence, CameraPose.Vector position, long targetUniqueId, CameraPose.Vector targetOffset) {

    public static final String CHANNEL = "viabedrock:camera_tracking";
    public static final Type<CameraTrackingState> TYPE = new Type<>(CameraTrackingState.class) {
        @Override
        public CameraTrackingState read(final ByteBuf buffer) {
            return new CameraTrackingState(Types.VAR_LONG.readPrimitive(buffer), CameraPose.Vector.TYPE.read(buffer), buffer.readLong(), CameraPose.Vector.TYPE.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final CameraTrackingState value) {
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            CameraPose.Vector.TYPE.write(buffer, value.position);
            buffer.writeLong(value.targetUniqueId);
            CameraPose.Vector.TYPE.write(buffer, value.targetOffset);
        }
    };

    public CameraTrackingState {
        Objects.requireNonNull(position);
        Objects.requireNonNull(targetOffset);
        // A negative sequence is refused, which leaves -1 free as the value CameraTrackingRuntime
        // uses when it holds nothing.
        if (sequence < 0L) throw new IllegalArgumentException("Invalid camera tracking state");
    }
}
