/*
 * Defines an entity motion command and its plugin-channel codec. The command carries an entity id,
 * two UUIDs, a vehicle epoch, five timing counters and a motion vector. `TYPE.read` first checks
 * the size limit and the version and magic header. It then reads the fields in the same order that
 * `TYPE.write` emits them, and rejects any leftover bytes. Every decoded value passes through the
 * compact constructor, so invalid content fails as an `IllegalArgumentException` during decoding.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.Position3f;

public record ActorMotionCommand(
        int entityId,
        UUID uuid,
        UUID lifetime,
        long vehicleEpoch,
        MovementCorrectionTiming timing,
        Position3f motion
) {

    public static final String CHANNEL = "viabedrock:actor_motion_v1";
    /**
     * The largest possible encoding fits under this cap: 1 (version) + 2 (magic 2225) + up to 5
     * (entity id) + 32 (two UUIDs) + up to 60 (six var-longs) + 12 (three floats) = 112 bytes.
     */
    public static final int MAX_PAYLOAD_BYTES = 160;
    private static final int VERSION = 1;
    private static final int MAGIC = 2225;

    public static final Type<ActorMotionCommand> TYPE = new Type<>(ActorMotionCommand.class) {
        @Override
        public ActorMotionCommand read(final ByteBuf buffer) {
            // The size check covers every remaining byte before anything is consumed. The magic is
            // read only if the version matched, because `||` short-circuits.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != VERSION || Types.VAR_INT.readPrimitive(buffer) != MAGIC) {
                throw new IllegalArgumentException("Unsupported actor motion command");
            }
            // The argument order here must mirror `write` exactly; swapping two var-longs would
            // silently exchange timing fields. The constructor's checks still apply, so a zero
            // server tick or a non-finite motion component throws from `read`.
            final ActorMotionCommand value = new ActorMotionCommand(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.UUID.read(buffer),
                    Types.UUID.read(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    new MovementCorrectionTiming(
                            Types.VAR_LONG.readPrimitive(buffer),
                            Types.VAR_LONG.readPrimitive(buffer),
                            Types.VAR_LONG.readPrimitive(buffer),
                            Types.VAR_LONG.readPrimitive(buffer),
                            Types.VAR_LONG.readPrimitive(buffer)
                    ),
                    new Position3f(buffer.readFloat(), buffer.readFloat(), buffer.readFloat())
            );
            // Extra bytes after the last float mean a different layout, so decoding refuses them
            // instead of ignoring them.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing actor motion command data");
            }
            return value;
        }

        @Override
        public void write(final ByteBuf buffer, final ActorMotionCommand value) {
            Types.VAR_INT.writePrimitive(buffer, VERSION);
            Types.VAR_INT.writePrimitive(buffer, MAGIC);
            Types.VAR_INT.writePrimitive(buffer, value.entityId);
            Types.UUID.write(buffer, value.uuid);
            Types.UUID.write(buffer, value.lifetime);
            Types.VAR_LONG.writePrimitive(buffer, value.vehicleEpoch);
            // The five timing values are written in the same order in which `read` passes them to
            // the `MovementCorrectionTiming` constructor.
            Types.VAR_LONG.writePrimitive(buffer, value.timing.serverTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.inputFrame());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.historyStartTick());
            Types.VAR_LONG.writePrimitive(buffer, value.timing.followingFrame());
            buffer.writeFloat(value.motion.x());
            buffer.writeFloat(value.motion.y());
            buffer.writeFloat(value.motion.z());
        }
    };

    public ActorMotionCommand {
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(lifetime);
        Objects.requireNonNull(timing);
        Objects.requireNonNull(motion);
        // A server tick of 0 is rejected, as is any NaN or infinite motion component.
        if (timing.serverTick() == 0 || !Float.isFinite(motion.x()) || !Float.isFinite(motion.y()) || !Float.isFinite(motion.z())) {
            throw new IllegalArgumentException("Invalid actor motion command");
        }
    }

    /**
     * Only the exact value -1 means "no vehicle"; any other epoch, including other negative
     * numbers, counts as riding a vehicle.
     */
    public boolean vehicle() {
        return this.vehicleEpoch != -1L;
    }

}
