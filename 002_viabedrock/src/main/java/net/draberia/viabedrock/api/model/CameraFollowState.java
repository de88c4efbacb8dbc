/*
 * Carries one boom-camera snapshot and its wire codec: a var-long sequence, a presence flag with
 * an optional long id, a float radius, then the offset vector.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * A boom camera that orbits an actor: the snapshot sequence it belongs to, the actor's unique id
 * (null for the local player), the orbit radius and an offset added to the actor's centre.
 */
public record CameraFollowState(long sequence, Long targetUniqueId, float radius, CameraPose.Vector offset) {

    public static final String CHANNEL = "viabedrock:camera_follow";
    /**
     * The target is a presence flag followed by the id when there is one.
     */
    public static final Type<CameraFollowState> TYPE = new Type<>(CameraFollowState.class) {
        @Override
        public CameraFollowState read(final ByteBuf buffer) {
            // The arguments are read in the listed order and the constructor then checks them, so
            // a bad packet fails with an exception.
            return new CameraFollowState(Types.VAR_LONG.readPrimitive(buffer), buffer.readBoolean() ? buffer.readLong() : null, buffer.readFloat(), CameraPose.Vector.TYPE.read(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final CameraFollowState value) {
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            buffer.writeBoolean(value.targetUniqueId != null);
            if (value.targetUniqueId != null) buffer.writeLong(value.targetUniqueId);
            buffer.writeFloat(value.radius);
            CameraPose.Vector.TYPE.write(buffer, value.offset);
        }
    };

    public CameraFollowState {
        Objects.requireNonNull(offset);
        // Negative sequences are refused, as is a radius that is zero, negative, NaN or infinite;
        // CameraFollowRuntime compares sequences to order snapshots.
        if (sequence < 0L || !(radius > 0.0F) || !Float.isFinite(radius)) throw new IllegalArgumentException("Invalid camera follow state");
    }
}
