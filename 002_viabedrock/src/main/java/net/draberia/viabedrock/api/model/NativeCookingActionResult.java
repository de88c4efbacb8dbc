/*
 * Carries the reply to a cooking recipe action over a plugin channel. TYPE reads the action
 * through NativeCookingAction.TYPE from all but the last two bytes, then reads the two flag bytes,
 * and it writes the same layout back.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * Echoes a recipe action with whether it was accepted and whether the menu it named was still
 * the current one.
 */
public record NativeCookingActionResult(NativeCookingAction action, boolean accepted, boolean current) {

    public static final String CHANNEL = "viabedrock:native_cooking_action_result_v5";
    public static final Type<NativeCookingActionResult> TYPE = new Type<>(NativeCookingActionResult.class) {
        @Override
        public NativeCookingActionResult read(final ByteBuf buffer) {
            // The action bytes followed by exactly two flag bytes.
            if (buffer.readableBytes() < 3 || buffer.readableBytes() > NativeCookingAction.MAX_ENCODED_BYTES + 2) {
                throw new IllegalArgumentException("Invalid native cooking action result length");
            }
            // The slice keeps the action's trailing-byte check away from the flags.
            final NativeCookingAction action = NativeCookingAction.TYPE.read(buffer.readSlice(buffer.readableBytes() - 2));
            // Each flag must be exactly 0 or 1; writeBoolean on the write side only produces those
            // values.
            final int accepted = buffer.readUnsignedByte();
            final int current = buffer.readUnsignedByte();
            if (accepted > 1 || current > 1) {
                throw new IllegalArgumentException("Invalid native cooking action result flag");
            }
            return new NativeCookingActionResult(action, accepted == 1, current == 1);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingActionResult result) {
            // No length prefix is written, so a reader relies on the payload ending right after
            // the two flags.
            NativeCookingAction.TYPE.write(buffer, result.action);
            buffer.writeBoolean(result.accepted);
            buffer.writeBoolean(result.current);
        }
    };

    public NativeCookingActionResult {
        Objects.requireNonNull(action);
    }
}
