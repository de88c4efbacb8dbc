/*
 * Carries one movement correction for a player entity and converts it to and from a ByteBuf
 * through a ViaVersion Type. The payload starts with the VAR_INT header 3 then 2225, and read
 * rejects any other header or any trailing bytes. Decoded values always pass through the compact
 * constructor, so bad identity fields, null vectors or non-finite numbers surface as
 * IllegalArgumentException. A teleportId of 0 marks a vehicle correction. javaPosition and javaYaw
 * remove originOffset and yawOffset from the stored values, and differs adds them back to
 * Java-side values before comparing them against tolerances.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;

public record PlayerCorrection(
    int entityId, UUID uuid, UUID lifetime, int teleportId, long vehicleEpoch,
    MovementCorrectionTiming timing,
    Position3f position, Position3f motion, Position2f rotation, Float angularVelocity,
    float originOffset, float yawOffset, boolean onGround, boolean teleport
) {

    public static final String CHANNEL = "viabedrock:player_correction_v3";
    public static final Type<PlayerCorrection> TYPE = new Type<>(PlayerCorrection.class) {
        @Override
        public PlayerCorrection read(final ByteBuf buffer) {
            // The || short-circuits, so the second header value is only read when the first is 3;
            // either mismatch aborts before any field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 3 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported player correction");
            }
            // Java evaluates constructor arguments left to right, so the buffer is consumed in
            // exactly the order write emits fields; reordering either side corrupts every later
            // field.
            final PlayerCorrection correction = new PlayerCorrection(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                new MovementCorrectionTiming(
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer)
                ),
                readVector(buffer),
                readVector(buffer),
                new Position2f(buffer.readFloat(), buffer.readFloat()),
                buffer.readBoolean() ? buffer.readFloat() : null,
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.readBoolean()
            );
            // Any bytes left after the last boolean mean the layout does not match, so the whole
            // message is rejected instead of ignoring the extra fields.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Unexpected player correction fields");
            }
            return correction;
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerCorrection value) {
            Types.VAR_INT.writePrimitive(buffer, 3);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_INT.writePrimitive(buffer, value.teleportId);
            Types.VAR_LONG.writePrimitive(buffer, value.vehicleEpoch);
            Types.VAR_LONG.writePrimitive(buffer, value.timing.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
            writeVector(buffer, value.position);
            writeVector(buffer, value.motion);
            buffer.writeFloat(value.rotation.x());
            buffer.writeFloat(value.rotation.y());
            // Presence flag mirroring read; without it the reader could not tell whether a float
            // follows.
            buffer.writeBoolean(value.angularVelocity != null);
            if (value.angularVelocity != null) {
                buffer.writeFloat(value.angularVelocity);
            }
            buffer.writeFloat(value.originOffset);
            buffer.writeFloat(value.yawOffset);
            buffer.writeBoolean(value.onGround);
            buffer.writeBoolean(value.teleport);
        }
    };

    public PlayerCorrection {
        Objects.requireNonNull(uuid, "uuid");
        Objects.requireNonNull(lifetime, "lifetime");
        Objects.requireNonNull(timing, "timing");
        // Example: teleportId 0 with vehicleEpoch 5 passes, teleportId 0 with vehicleEpoch -2
        // fails, teleportId 7 needs vehicleEpoch exactly -1, and teleport true with teleportId 0
        // always fails.
        if (entityId < 0 || (teleportId == 0 ? vehicleEpoch < 0 : vehicleEpoch != -1) || (teleport && teleportId == 0)) {
            throw new IllegalArgumentException("Invalid player correction identity");
        }
        requireFinite(position);
        requireFinite(motion);
        // Position and motion were already null-checked by requireFinite, so rotation is the only
        // vector still needing a null check here; a null angularVelocity is allowed.
        if (rotation == null || !Float.isFinite(rotation.x()) || !Float.isFinite(rotation.y())
            || angularVelocity != null && !Float.isFinite(angularVelocity)
            || !Float.isFinite(originOffset) || !Float.isFinite(yawOffset)) {
            throw new IllegalArgumentException("Non-finite player correction");
        }
    }

    /**
     * Same as the canonical constructor with teleport fixed to false, so every validation rule
     * still applies.
     */
    public PlayerCorrection(
        final int entityId, final UUID uuid, final UUID lifetime, final int teleportId, final long vehicleEpoch,
        final MovementCorrectionTiming timing, final Position3f position, final Position3f motion,
        final Position2f rotation, final Float angularVelocity, final float originOffset,
        final float yawOffset, final boolean onGround
    ) {
        this(entityId, uuid, lifetime, teleportId, vehicleEpoch, timing, position, motion, rotation, angularVelocity, originOffset, yawOffset, onGround, false);
    }

    /**
     * Passes vehicleEpoch -1 and teleport true, so teleportId must be non-zero or the constructor
     * throws; motion, rotation, yaw offset and angular velocity are zeroed or left empty.
     */
    public static PlayerCorrection teleport(
        final int entityId, final UUID uuid, final UUID lifetime, final int teleportId,
        final MovementCorrectionTiming timing, final Position3f position, final float originOffset
    ) {
        return new PlayerCorrection(entityId, uuid, lifetime, teleportId, -1, timing, position, Position3f.ZERO, new Position2f(0, 0), null, originOffset, 0, false, true);
    }

    public boolean vehicle() {
        return this.teleportId == 0;
    }

    public Position3f javaPosition() {
        return this.position.subtract(0, this.originOffset, 0);
    }

    public float javaYaw() {
        // Example: rotation y 100 with yawOffset 10 gives a Java yaw of 90.
        return this.rotation.y() - this.yawOffset;
    }

    public boolean differs(
        final Position3f javaPosition, final Position3f javaMotion, final boolean javaOnGround,
        final Position2f javaRotation, final Float javaAngularVelocity
    ) {
        final Position3f nativePosition = javaPosition.add(0, this.originOffset, 0);
        // && binds tighter than ||, so the ground check is skipped only for teleports, and the
        // rotation and angular-velocity checks apply only to vehicle corrections.
        return !this.teleport && this.onGround != javaOnGround
            || squaredDifference(this.position, nativePosition) > 1.0e-5f
            || squaredDifference(this.motion, javaMotion) > 1.0e-5f
            || this.vehicle() && (squaredDifference(this.rotation, new Position2f(javaRotation.x(), javaRotation.y() + this.yawOffset)) > 1.0e-5f
            || this.angularVelocity != null && javaAngularVelocity != null &&
            Math.abs(javaAngularVelocity - this.angularVelocity) > 1.0e-4f);
    }

    /**
     * Returns the squared distance without a square root, which is why callers compare it against
     * a squared tolerance.
     */
    private static float squaredDifference(final Position3f first, final Position3f second) {
        final float x = first.x() - second.x();
        final float y = first.y() - second.y();
        final float z = first.z() - second.z();
        return x * x + y * y + z * z;
    }

    private static float squaredDifference(final Position2f first, final Position2f second) {
        final float x = first.x() - second.x();
        final float y = first.y() - second.y();
        return x * x + y * y;
    }

    /**
     * Rejects null as well as NaN or infinite components, so position and motion can never be null
     * in a built record.
     */
    private static void requireFinite(final Position3f value) {
        if (value == null || !Float.isFinite(value.x()) || !Float.isFinite(value.y()) || !Float.isFinite(value.z())) {
            throw new IllegalArgumentException("Non-finite player correction");
        }
    }

    /**
     * Reads x, y, z in the same order writeVector writes them.
     */
    private static Position3f readVector(final ByteBuf buffer) {
        return new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat());
    }

    private static void writeVector(final ByteBuf buffer, final Position3f position) {
        buffer.writeFloat(position.x());
        buffer.writeFloat(position.y());
        buffer.writeFloat(position.z());
    }

}
