/*
 * Defines a block-use prediction result and two wire codecs for it. `TYPE` uses header version 2
 * without an air flag, and `AIR_TYPE` uses version 3 with a trailing air-allowed boolean. Both
 * codecs share one factory and differ only in the version number and that final boolean. Every
 * decoded value passes through the validating compact constructor.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record BlockUsePrediction(int sequence, Result result, Position3f cursor, boolean airAllowed) {

    public static final String CHANNEL = "viabedrock:block_use_prediction";
    public static final String AIR_CHANNEL = "viabedrock:block_use_prediction_v3";
    /**
     * When decoding with this codec, `airAllowed` is always true, because no boolean is read.
     */
    public static final Type<BlockUsePrediction> TYPE = codec(false);
    public static final Type<BlockUsePrediction> AIR_TYPE = codec(true);

    /**
     * This defaults `airAllowed` to true, the same value that a version 2 decode produces.
     */
    public BlockUsePrediction(final int sequence, final Result result, final Position3f cursor) {
        this(sequence, result, cursor, true);
    }

    public BlockUsePrediction {
        Objects.requireNonNull(result);
        Objects.requireNonNull(cursor);
        // The cursor components must be finite, and the sequence must be zero or greater.
        if (!Float.isFinite(cursor.x()) || !Float.isFinite(cursor.y()) || !Float.isFinite(cursor.z())) {
            throw new IllegalArgumentException("Non-finite block-use cursor");
        }
        if (sequence < 0) throw new IllegalArgumentException("Negative block-use prediction sequence");
    }

    private static Type<BlockUsePrediction> codec(final boolean withAirAdmission) {
        return new Type<>(BlockUsePrediction.class) {
            @Override
            public BlockUsePrediction read(final ByteBuf buffer) {
                // The magic 2225 is checked only if the version matched; a version 2 payload given
                // to `AIR_TYPE` fails here.
                if (Types.VAR_INT.readPrimitive(buffer) != (withAirAdmission ? 3 : 2) || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported player block use");
                }
                return new BlockUsePrediction(
                        Types.VAR_INT.readPrimitive(buffer),
                        Result.read(buffer.readUnsignedByte()),
                        BedrockTypes.POSITION_3F.read(buffer),
                        !withAirAdmission || buffer.readBoolean());
            }

            @Override
            public void write(final ByteBuf buffer, final BlockUsePrediction value) {
                Types.VAR_INT.writePrimitive(buffer, withAirAdmission ? 3 : 2);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                Types.VAR_INT.writePrimitive(buffer, value.sequence());
                // The result is written as its explicit id, not its ordinal, and `Result.read`
                // maps the same ids back.
                buffer.writeByte(value.result().id);
                BedrockTypes.POSITION_3F.write(buffer, value.cursor());
                // This boolean is only emitted for version 3, which keeps the two layouts
                // distinct.
                if (withAirAdmission) buffer.writeBoolean(value.airAllowed());
            }
        };
    }

    public enum Result {
        FAILED(0),
        INTERACTED(1),
        PLACED(2);

        private final int id;

        Result(final int id) {
            this.id = id;
        }

        /**
         * Ids outside 0..2 make decoding throw instead of yielding a default result.
         */
        static Result read(final int id) {
            return switch (id) {
                case 0 -> FAILED;
                case 1 -> INTERACTED;
                case 2 -> PLACED;
                default -> throw new IllegalArgumentException("Unknown block-use prediction result");
            };
        }
    }

}
