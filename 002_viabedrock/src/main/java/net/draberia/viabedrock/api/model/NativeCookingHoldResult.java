/*
 * Wraps a hold action with a single accepted flag, encoded as the action's bytes followed by one
 * boolean byte.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeCookingHoldResult(NativeCookingHoldAction action, boolean accepted) {
    public static final String CHANNEL = "viabedrock:native_cooking_hold_result_v1";

    public NativeCookingHoldResult {
        Objects.requireNonNull(action);
    }

    public static final Type<NativeCookingHoldResult> TYPE = new Type<>(NativeCookingHoldResult.class) {
        @Override
        public NativeCookingHoldResult read(final ByteBuf buffer) {
            // At least two bytes leave a non-empty action slice before the flag. The upper bound
            // of MAX_ENCODED_BYTES + 1 keeps that slice within the hold's own cap.
            if (buffer.readableBytes() < 2 || buffer.readableBytes() > NativeCookingHoldAction.MAX_ENCODED_BYTES + 1) {
                throw new IllegalArgumentException("Invalid native cooking hold result length");
            }
            // Slicing off all but the last byte bounds the action decoder, so its trailing-fields
            // check does not see the flag byte.
            final NativeCookingHoldAction action = NativeCookingHoldAction.TYPE.read(buffer.readSlice(buffer.readableBytes() - 1));
            final int accepted = buffer.readUnsignedByte();
            // The flag byte must be 0 or 1.
            if (accepted > 1) {
                throw new IllegalArgumentException("Invalid native cooking hold result flag");
            }
            return new NativeCookingHoldResult(action, accepted == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingHoldResult result) {
            NativeCookingHoldAction.TYPE.write(buffer, result.action);
            buffer.writeBoolean(result.accepted);
        }
    };
}
