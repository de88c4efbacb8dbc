/*
 * Carries one server camera request and its ByteBuf encoding on the camera_position channel. TYPE
 * reads the fields in exactly the order write emits them, with mode and ease sent as VarInt
 * ordinals, so reordering either enum changes the wire format. The compact constructor rejects
 * missing parts and bad durations for decoded and locally built states alike.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * The camera the server asks for. A newer sequence replaces an older one; live snapshots that
 * follow each other ease over their duration, others cut. position, pitch and yaw (degrees, Java
 * convention) place a FREE camera; playerAudio keeps hearing from the player instead of the
 * camera.
 */
public record CameraPositionState(long sequence, Mode mode, boolean live, float duration, CameraEase ease, boolean playerAudio, CameraPose.Vector position, float pitch, float yaw) {

    public static final String CHANNEL = "viabedrock:camera_position";
    public static final Type<CameraPositionState> TYPE = new Type<>(CameraPositionState.class) {
        @Override
        public CameraPositionState read(final ByteBuf buffer) {
            // Arguments are evaluated left to right, so this single expression consumes the buffer
            // in write's order. An ordinal beyond an enum throws ArrayIndexOutOfBoundsException.
            return new CameraPositionState(Types.VAR_LONG.readPrimitive(buffer), Mode.values()[Types.VAR_INT.readPrimitive(buffer)], buffer.readBoolean(), buffer.readFloat(),
                CameraEase.values()[Types.VAR_INT.readPrimitive(buffer)], buffer.readBoolean(), CameraPose.Vector.TYPE.read(buffer), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final CameraPositionState value) {
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.mode.ordinal());
            buffer.writeBoolean(value.live).writeFloat(value.duration);
            Types.VAR_INT.writePrimitive(buffer, value.ease.ordinal());
            buffer.writeBoolean(value.playerAudio);
            CameraPose.Vector.TYPE.write(buffer, value.position);
            buffer.writeFloat(value.pitch).writeFloat(value.yaw);
        }
    };

    /**
     * Placeholder state: sequence -1 sits below every non-negative sequence, with LOCAL mode, no
     * duration, no player audio and a zero position.
     */
    public static final CameraPositionState EMPTY = new CameraPositionState(-1L, Mode.LOCAL, false, 0.0F, CameraEase.LINEAR, false, new CameraPose.Vector(0.0F, 0.0F, 0.0F), 0.0F, 0.0F);

    public CameraPositionState {
        Objects.requireNonNull(mode);
        Objects.requireNonNull(ease);
        Objects.requireNonNull(position);
        // Written as a negated test so that NaN, which fails every comparison, is rejected along
        // with negative values.
        if (!(duration >= 0.0F)) throw new IllegalArgumentException("Invalid camera duration");
    }

    /**
     * LOCAL is the player's own camera. The ordinals are the rendering modes of CameraPose.
     */
    public enum Mode {
        /**
         * Keep this order: a constant's position in the list is the VarInt that TYPE sends.
         */
        LOCAL,
        FIRST_PERSON,
        THIRD_PERSON,
        THIRD_PERSON_FRONT,
        FREE,
        BOOM
    }
}
