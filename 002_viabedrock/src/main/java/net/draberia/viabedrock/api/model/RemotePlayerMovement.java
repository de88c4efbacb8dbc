/*
 * Encodes another player's movement, plus a precomputed Java-side target, as a fixed binary layout
 * on a plugin channel. read enforces a 128-byte cap, two leading VarInts (1 and 2225) and no
 * trailing bytes. write emits the same fields in the same order. The compact constructors then
 * check identities, ranges and finiteness.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

public record RemotePlayerMovement(int entityId, UUID uuid, UUID lifetime, int mode, boolean riding, Position3f position, Position3f rotation, float originOffset, short flags, long duration, boolean onGround, JavaTarget javaTarget) {

    public static final int ACTOR = -1;
    public static final String CHANNEL = "viabedrock:remote_player_movement";
    /**
     * A full message is at most 114 bytes: 3 header bytes, up to 5 for the entity id, 32 for the
     * two UUIDs and 74 bytes of fixed-width fields.
     */
    public static final int MAX_PAYLOAD_BYTES = 128;

    public static final Type<RemotePlayerMovement> TYPE = new Type<>(RemotePlayerMovement.class) {
        @Override
        public RemotePlayerMovement read(final ByteBuf buffer) {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported remote player movement");
            }
            // Java evaluates constructor arguments left to right, so each read here consumes the
            // field that write emitted in the same position.
            final RemotePlayerMovement result = new RemotePlayerMovement(
                Types.VAR_INT.readPrimitive(buffer),
                Types.UUID.read(buffer),
                Types.UUID.read(buffer),
                buffer.readByte(),
                buffer.readBoolean(),
                new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                buffer.readFloat(),
                buffer.readUnsignedByte(),
                buffer.readLong(),
                buffer.readBoolean(),
                new JavaTarget(buffer.readBoolean(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean())
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing remote player movement data");
            }
            return result;
        }

        @Override
        public void write(final ByteBuf buffer, final RemotePlayerMovement value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeByte(value.mode).writeBoolean(value.riding);
            buffer.writeFloat(value.position.x()).writeFloat(value.position.y()).writeFloat(value.position.z());
            buffer.writeFloat(value.rotation.x()).writeFloat(value.rotation.y()).writeFloat(value.rotation.z());
            buffer.writeFloat(value.originOffset).writeByte(value.flags).writeLong(value.duration).writeBoolean(value.onGround);
            final JavaTarget target = value.javaTarget;
            buffer.writeBoolean(target.position).writeDouble(target.x).writeDouble(target.y).writeDouble(target.z);
            buffer.writeFloat(target.yaw).writeFloat(target.pitch).writeBoolean(target.onGround);
        }
    };

    public RemotePlayerMovement {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(javaTarget);
        // Mode 3 carries no Java position target; every other mode does
        if (entityId < 0 || mode < ACTOR || mode > 3 || flags < 0 || flags > 0xFF || !finite(position) || !finite(rotation) || !java.lang.Float.isFinite(originOffset) || javaTarget.position != (mode != 3)) {
            throw new IllegalArgumentException("Invalid remote player movement");
        }
    }

    /**
     * Returns false for a null vector instead of throwing, so a constructor can use it inside a
     * single boolean check.
     */
    public static boolean finite(final Position3f value) {
        return value != null && java.lang.Float.isFinite(value.x()) && java.lang.Float.isFinite(value.y()) && java.lang.Float.isFinite(value.z());
    }

    /**
     * Yaw and pitch must always be finite. Without a position, x, y and z must all be zero, and
     * since -0.0 equals 0.0, negative zeros pass.
     */
    public record JavaTarget(boolean position, double x, double y, double z, float yaw, float pitch, boolean onGround) {

        public JavaTarget {
            if (!java.lang.Double.isFinite(x) || !java.lang.Double.isFinite(y) || !java.lang.Double.isFinite(z) || !java.lang.Float.isFinite(yaw) || !java.lang.Float.isFinite(pitch) || (!position && (x != 0D || y != 0D || z != 0D))) {
                throw new IllegalArgumentException("Invalid translated remote player target");
            }
        }
    }
}
