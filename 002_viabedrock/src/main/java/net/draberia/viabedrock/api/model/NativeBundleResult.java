/*
 * Builds the reply to a bundle action by pairing a NativePlayerInventoryResult with a Sound. It
 * encodes a version byte 1, the fixed var-int 2225, a sound byte and then the inventory result.
 * reply derives the sound from the action kind and the outcome, and the compact constructor
 * rejects any sound that contradicts the result's accepted flag.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeBundleResult(NativePlayerInventoryResult result, Sound sound) {

    public static final String CHANNEL = "viabedrock:native_bundle_result";
    public static final Type<NativeBundleResult> TYPE = new Type<>(NativeBundleResult.class) {
        @Override
        public NativeBundleResult read(final ByteBuf buffer) {
            // Replies with more than 52 readable bytes are refused before any decoding.
            if (buffer.readableBytes() > 52 || buffer.readUnsignedByte() != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native bundle reply");
            }
            final int sound = buffer.readUnsignedByte();
            // The sound byte indexes Sound by ordinal, so it must be below the number of
            // constants.
            if (sound >= Sound.values().length) {
                throw new IllegalArgumentException("Unknown native bundle sound");
            }
            return new NativeBundleResult(NativePlayerInventoryResult.TYPE.read(buffer), Sound.values()[sound]);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBundleResult value) {
            buffer.writeByte(1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            buffer.writeByte(value.sound.ordinal());
            NativePlayerInventoryResult.TYPE.write(buffer, value.result);
        }
    };

    public NativeBundleResult {
        Objects.requireNonNull(result);
        Objects.requireNonNull(sound);
        // NONE fits any result. Otherwise INSERT_FAIL needs a rejected result, and INSERT or
        // REMOVE_ONE need an accepted one.
        if (sound != Sound.NONE && result.accepted() != (sound != Sound.INSERT_FAIL)) {
            throw new IllegalArgumentException("Bundle sound differs from its operation result");
        }
    }

    /**
     * A null successful gives Sound.NONE and an unaccepted result, because only Boolean.TRUE
     * counts as accepted. The opening, generation and request come from the action, and the
     * revision comes from the caller.
     */
    public static NativeBundleResult reply(final NativeBundleAction action, final long revision, final Boolean successful) {
        final Sound sound = sound(action.kind(), successful);
        return new NativeBundleResult(new NativePlayerInventoryResult(action.opening(), action.generation(), action.request(), revision, Boolean.TRUE.equals(successful)), sound);
    }

    public static Sound sound(final NativeBundleAction.Kind kind, final Boolean successful) {
        // PRIMARY maps true to INSERT and false to INSERT_FAIL; SECONDARY maps true to REMOVE_ONE
        // and false to NONE.
        return successful == null ? Sound.NONE : kind == NativeBundleAction.Kind.PRIMARY ? successful ? Sound.INSERT : Sound.INSERT_FAIL : successful ? Sound.REMOVE_ONE : Sound.NONE;
    }

    public enum Sound {
        NONE(""), INSERT("bundle.insert"), INSERT_FAIL("bundle.insert_fail"), REMOVE_ONE("bundle.remove_one");

        private final String event;

        Sound(final String event) {
            this.event = event;
        }

        public String event() {
            return this.event;
        }
    }

}
