/*
 * Pairs a cooking source action with accepted and current flags, encoded as the action's own bytes
 * followed by two flag bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeCookingSourceResult(NativeCookingSourceAction action, boolean accepted, boolean current) {

    public static final String CHANNEL = "viabedrock:native_cooking_source_result_v1";

    public NativeCookingSourceResult {
        Objects.requireNonNull(action);
    }

    public static final Type<NativeCookingSourceResult> TYPE = new Type<>(NativeCookingSourceResult.class) {

        @Override
        public NativeCookingSourceResult read(final ByteBuf buffer) {
            // The last two bytes are always the flags, so everything before them goes to the
            // action decoder as a slice, which also rejects leftover bytes. The bounds allow at
            // most the action's cap plus the two flags.
            if (buffer.readableBytes() < 3 || buffer.readableBytes() > NativeCookingSourceAction.MAX_ENCODED_BYTES + 2)
                throw new IllegalArgumentException("Invalid native cooking source result length");
            final NativeCookingSourceAction action = NativeCookingSourceAction.TYPE.read(buffer.readSlice(buffer.readableBytes() - 2));
            final int accepted = buffer.readUnsignedByte(), current = buffer.readUnsignedByte();
            // Each flag must be 0 or 1, the values writeBoolean emits.
            if (accepted > 1 || current > 1) throw new IllegalArgumentException("Invalid native cooking source result flags");
            return new NativeCookingSourceResult(action, accepted == 1, current == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingSourceResult result) {
            NativeCookingSourceAction.TYPE.write(buffer, result.action);
            buffer.writeBoolean(result.accepted).writeBoolean(result.current);
        }
    };
}
