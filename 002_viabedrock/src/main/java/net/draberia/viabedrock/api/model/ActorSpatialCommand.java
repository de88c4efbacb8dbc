/*
 * Defines an entity spatial command, either a move or a clear-interpolation action, and its
 * fixed-layout codec for a plugin channel. The command carries an entity id, UUIDs, a revision, a
 * position, a flag byte, a duration, three booleans and an origin offset. `TYPE.read` checks the
 * size and the version 2 and magic header, reads the fields in the order `TYPE.write` emits them,
 * and rejects trailing bytes. The compact constructor validates every decoded or built value.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

public record ActorSpatialCommand(
        Action action,
        int entityId,
        UUID uuid,
        UUID lifetime,
        boolean localPlayer,
        long revision,
        Position3f position,
        short flags,
        long duration,
        boolean predictionComponent,
        boolean headRotation,
        boolean clientPredicted,
        float originOffset
) {

    public static final String CHANNEL = "viabedrock:actor_spatial";
    /**
     * The worst-case encoding is 2+1+1+5+32+1+8+12+1+8+3+4 = 78 bytes, well under this cap.
     */
    public static final int MAX_PAYLOAD_BYTES = 128;
    private static final int VERSION = 2;
    private static final int MAGIC = 2225;

    public enum Action {
        MOVE,
        CLEAR_INTERPOLATION
    }

    public static final Type<ActorSpatialCommand> TYPE = new Type<>(ActorSpatialCommand.class) {
        @Override
        public ActorSpatialCommand read(final ByteBuf buffer) {
            // Because `||` short-circuits, the size is checked before any read and the magic is
            // read only when the version is 2.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != VERSION || Types.VAR_INT.readPrimitive(buffer) != MAGIC) {
                throw new IllegalArgumentException("Unsupported actor spatial command");
            }
            // The field order must match `write`: action byte, var-int id, two UUIDs, boolean,
            // long revision, three floats, flag byte, long duration, three booleans, then the
            // offset float.
            final ActorSpatialCommand value = new ActorSpatialCommand(
                    readAction(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.UUID.read(buffer),
                    Types.UUID.read(buffer),
                    buffer.readBoolean(),
                    buffer.readLong(),
                    new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat()),
                    buffer.readUnsignedByte(),
                    buffer.readLong(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readFloat()
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing actor spatial command data");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final ActorSpatialCommand value) {
            Types.VAR_INT.writePrimitive(buffer, VERSION);
            Types.VAR_INT.writePrimitive(buffer, MAGIC);
            // The action goes out as its ordinal, and `readAction` maps 0 and 1 back. Reordering
            // or inserting enum constants would change the wire values unless `readAction` changes
            // with them.
            buffer.writeByte(value.action.ordinal());
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            buffer.writeBoolean(value.localPlayer).writeLong(value.revision);
            buffer.writeFloat(value.position.x()).writeFloat(value.position.y()).writeFloat(value.position.z());
            // `writeByte` keeps the low 8 bits, which loses nothing only because the constructor
            // limits flags to 0..255.
            buffer.writeByte(value.flags).writeLong(value.duration)
                    .writeBoolean(value.predictionComponent).writeBoolean(value.headRotation).writeBoolean(value.clientPredicted)
                    .writeFloat(value.originOffset);
        }
    };

    public ActorSpatialCommand {
        Objects.requireNonNull(action);
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(position);
        // The revision must be non-negative, and the flags must fit an unsigned byte. The offset
        // and position components must be finite. The duration is not range-checked.
        if (revision < 0 || flags < 0 || flags > 255 || !Float.isFinite(originOffset)
                || !Float.isFinite(position.x()) || !Float.isFinite(position.y()) || !Float.isFinite(position.z())) {
            throw new IllegalArgumentException("Invalid actor spatial command");
        }
    }

    /**
     * Any action byte other than 0 or 1 fails decoding with `IllegalArgumentException`.
     */
    private static Action readAction(final ByteBuf buffer) {
        return switch (buffer.readUnsignedByte()) {
            case 0 -> Action.MOVE;
            case 1 -> Action.CLEAR_INTERPOLATION;
            default -> throw new IllegalArgumentException("Unknown actor spatial action");
        };
    }

}
