/*
 * Describes where a camera sits and where it faces, and builds that either from Java-style degrees
 * or from two points, converting to the radian orientation the record stores. lookingAt derives a
 * Java yaw and pitch from the direction between its points and hands them to fromDegrees, so both
 * factories share one conversion. Vector carries the arithmetic the timelines and trackers use,
 * and its TYPE encodes a point as three floats on a ByteBuf.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

/**
 * A rendered camera: position, orientation, field of view and the ordinal of the
 * CameraPositionState.Mode it renders as. Orientation angles are radians in the game's camera
 * convention: x is the pitch, positive looking up, and y is 180 degrees minus the Java yaw.
 */
public record CameraPose(Vector position, Orientation orientation, float fov, int renderingMode) {

    /**
     * Degrees-to-radians factor; 90 degrees times this is about 1.5708.
     */
    private static final float RADIANS = (float) (Math.PI / 180.0);

    /**
     * From a Java pitch (positive looking down) and yaw in degrees.
     */
    public static CameraPose fromDegrees(final Vector position, final float xRot, final float yRot, final float fov, final int renderingMode) {
        // Java pitch 30 (looking down) gives x of about -0.524, yaw 0 gives y = pi, and yaw 90
        // gives y = pi/2.
        return new CameraPose(position, new Orientation(new Vector(-xRot * RADIANS, (180.0F - yRot) * RADIANS, 0.0F)), fov, renderingMode);
    }

    /**
     * A pose at from looking at to.
     */
    public static CameraPose lookingAt(final Vector from, final Vector to, final float fov, final int renderingMode) {
        final float x = to.x() - from.x(), y = to.y() - from.y(), z = to.z() - from.z();
        // atan2(-x, z) puts yaw 0 along +z and yaw 90 along -x; from (0,0,0) towards (-1,0,0) it
        // gives 90.
        final float yRot = (float) Math.toDegrees(Math.atan2(-x, z));
        // Looking up gives a negative Java pitch: from the origin towards (0,1,1) it is -45. When
        // from equals to, both angles come out 0.
        final float xRot = (float) -Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
        return fromDegrees(from, xRot, yRot, fov, renderingMode);
    }

    public record Vector(float x, float y, float z) {
        /**
         * Three floats, as the camera payloads carry points and offsets.
         */
        public static final Type<Vector> TYPE = new Type<>(Vector.class) {
            @Override
            public Vector read(final ByteBuf buffer) {
                // Java evaluates constructor arguments left to right, so x, y and z are read in
                // the order write puts them.
                return new Vector(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
            }

            @Override
            public void write(final ByteBuf buffer, final Vector value) {
                buffer.writeFloat(value.x).writeFloat(value.y).writeFloat(value.z);
            }
        };

        public Vector add(final Vector other) {
            return new Vector(this.x + other.x, this.y + other.y, this.z + other.z);
        }

        public Vector subtract(final Vector other) {
            return new Vector(this.x - other.x, this.y - other.y, this.z - other.z);
        }

        public Vector scale(final float factor) {
            return new Vector(this.x * factor, this.y * factor, this.z * factor);
        }

        public float length() {
            return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
        }

        public Vector lerp(final Vector target, final float factor) {
            // Factor 0 returns this point and 1 returns target; (0,0,0) towards (10,0,0) at 0.25
            // gives (2.5,0,0). Factors outside 0..1 extrapolate.
            return this.add(target.subtract(this).scale(factor));
        }
    }

    public record Orientation(Vector angles) {
    }
}
