/*
 * Encodes and decodes the fixed-layout reply sent on the CHANNEL plugin channel. The layout is two
 * header var-ints, four var-longs and one flag byte. TYPE.read builds its value through the
 * compact constructor. A decoded result therefore meets the same rules as one built in code: no
 * negative field and a request of at least 1.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

/**
 * The reply to a player inventory input: the opening, generation and request it answers, the
 * inventory revision after it, and whether it was accepted.
 */
public record NativePlayerInventoryResult(long opening, long generation, long request, long revision, boolean accepted) {

    public static final String CHANNEL = "viabedrock:native_player_result";
    /**
     * Header var-ints (3 bytes), four var-longs (at most 40) and the flag: 44 bytes at most.
     */
    static final int MAX_ENCODED_BYTES = 44;
    public static final Type<NativePlayerInventoryResult> TYPE = new Type<>(NativePlayerInventoryResult.class) {
        @Override
        public NativePlayerInventoryResult read(final ByteBuf buffer) {
            // The size check runs before any byte is consumed, so an oversized payload fails
            // without partial parsing. A header that differs from the two expected var-ints fails
            // the same way, and short-circuiting means the second var-int is only read when the
            // first one matched.
            if (buffer.readableBytes() > MAX_ENCODED_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native player inventory result");
            }
            final long opening = Types.VAR_LONG.readPrimitive(buffer);
            final long generation = Types.VAR_LONG.readPrimitive(buffer);
            final long request = Types.VAR_LONG.readPrimitive(buffer);
            final long revision = Types.VAR_LONG.readPrimitive(buffer);
            // The flag is read as an unsigned byte rather than a boolean so that values above 1
            // can be rejected. Any byte left over after it is also an error, so the payload must
            // end exactly here.
            final int accepted = buffer.readUnsignedByte();
            if (accepted > 1 || buffer.isReadable()) throw new IllegalArgumentException("Invalid native player inventory result");
            // The record constructor runs here too, so a wire value with request 0 or a negative
            // field throws IllegalArgumentException from the constructor.
            return new NativePlayerInventoryResult(opening, generation, request, revision, accepted == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativePlayerInventoryResult value) {
            // Writes exactly the layout read expects. A value that passed the constructor always
            // round-trips, and writeBoolean emits 1 or 0.
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_LONG.writePrimitive(buffer, value.opening);
            Types.VAR_LONG.writePrimitive(buffer, value.generation);
            Types.VAR_LONG.writePrimitive(buffer, value.request);
            Types.VAR_LONG.writePrimitive(buffer, value.revision);
            buffer.writeBoolean(value.accepted);
        }
    };

    /**
     * Requests start at 1, like the inputs they answer; the other values may not be negative.
     */
    public NativePlayerInventoryResult {
        if (opening < 0L || generation < 0L || request <= 0L || revision < 0L) {
            throw new IllegalArgumentException("Invalid native player inventory result");
        }
    }
}
