/*
 * Carries a field-of-view change from the server and its codec: a presence flag, the optional
 * degrees, then the ease time.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

/**
 * The field of view the server sets on the camera, in degrees (null returns to the player's own),
 * reached over easeSeconds.
 */
public record CameraFovState(Float degrees, float easeSeconds) {

    public static final String CHANNEL = "viabedrock:camera_fov";
    public static final Type<CameraFovState> TYPE = new Type<>(CameraFovState.class) {
        @Override
        public CameraFovState read(final ByteBuf buffer) {
            // The constructor checks nothing, so any float, NaN included, passes through.
            return new CameraFovState(buffer.readBoolean() ? buffer.readFloat() : null, buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final CameraFovState value) {
            // Null degrees write only a false flag, which read turns back into null.
            buffer.writeBoolean(value.degrees != null);
            if (value.degrees != null) buffer.writeFloat(value.degrees);
            buffer.writeFloat(value.easeSeconds);
        }
    };
}
