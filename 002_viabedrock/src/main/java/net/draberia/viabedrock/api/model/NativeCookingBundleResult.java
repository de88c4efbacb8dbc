/*
 * Pairs a decoded NativeCookingBundleAction with an accepted flag, a current flag and a sound, and
 * encodes them as the action's bytes followed by three one-byte fields. The constructor keeps the
 * sound consistent with the accepted flag, using NativeBundleResult.sound for the action's kind.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeCookingBundleResult(
    NativeCookingBundleAction action,
    boolean accepted,
    boolean current,
    NativeBundleResult.Sound sound) {

    public static final String CHANNEL = "viabedrock:native_cooking_bundle_result_v1";

    public NativeCookingBundleResult {
        Objects.requireNonNull(action);
        Objects.requireNonNull(sound);
        // An accepted result must carry exactly sound(kind, true). A rejected one may carry NONE
        // or sound(kind, false), and any other sound throws.
        if (accepted
            ? sound != NativeBundleResult.sound(action.kind(), true)
            : sound != NativeBundleResult.Sound.NONE && sound != NativeBundleResult.sound(action.kind(), false)) {
            throw new IllegalArgumentException("Native cooking bundle sound does not match its result");
        }
    }

    /**
     * Only Boolean.TRUE is stored as accepted. The sound is chosen by passing the accepted
     * argument itself to NativeBundleResult.sound.
     */
    public static NativeCookingBundleResult reply(
        final NativeCookingBundleAction action,
        final Boolean accepted,
        final boolean current
    ) {
        return new NativeCookingBundleResult(
            action,
            Boolean.TRUE.equals(accepted),
            current,
            NativeBundleResult.sound(action.kind(), accepted)
        );
    }

    public static final Type<NativeCookingBundleResult> TYPE = new Type<>(NativeCookingBundleResult.class) {
        @Override
        public NativeCookingBundleResult read(final ByteBuf buffer) {
            // The last three bytes are the flags, so at least four bytes are needed to leave the
            // action a non-empty slice. The upper bound of MAX_ENCODED_BYTES + 3 keeps that slice
            // within the action's own cap; for example, 100 readable bytes give a 97-byte action
            // slice.
            if (buffer.readableBytes() < 4 || buffer.readableBytes() > NativeCookingBundleAction.MAX_ENCODED_BYTES + 3) {
                throw new IllegalArgumentException("Invalid native cooking bundle result length");
            }
            // Reading from a slice bounds the action decoder, so its trailing-bytes check covers
            // its own region and does not see the three flag bytes.
            final NativeCookingBundleAction action = NativeCookingBundleAction.TYPE.read(
                buffer.readSlice(buffer.readableBytes() - 3)
            );
            final int accepted = buffer.readUnsignedByte();
            final int current = buffer.readUnsignedByte();
            final int sound = buffer.readUnsignedByte();
            // Both flags must be 0 or 1, and the sound byte must be an existing Sound ordinal. The
            // constructor then rechecks the sound against accepted.
            if (accepted > 1 || current > 1 || sound >= NativeBundleResult.Sound.values().length) {
                throw new IllegalArgumentException("Invalid native cooking bundle result flags");
            }
            return new NativeCookingBundleResult(
                action,
                accepted == 1,
                current == 1,
                NativeBundleResult.Sound.values()[sound]
            );
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingBundleResult result) {
            NativeCookingBundleAction.TYPE.write(buffer, result.action);
            buffer.writeBoolean(result.accepted)
                .writeBoolean(result.current)
                .writeByte(result.sound.ordinal());
        }
    };
}
