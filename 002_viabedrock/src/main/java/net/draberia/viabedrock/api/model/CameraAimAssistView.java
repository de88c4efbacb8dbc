/*
 * Wraps aim-assist definition text together with the codec that frames it as two fixed var-int
 * header values, a byte length and the UTF-8 bytes; it also declares the camera context and the
 * base camera kinds that go with it.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import net.draberia.viabedrock.protocol.model.CameraPreset;

/**
 * The aim-assist definitions (presets and categories, as JSON) the client aims with. It travels in
 * CameraAimAssistMessage fragments: the var-ints 1 and 2225, then the UTF-8 text with its length.
 */
public record CameraAimAssistView(String definitions) {

    public static final Type<CameraAimAssistView> TYPE = new Type<>(CameraAimAssistView.class) {
        @Override
        public CameraAimAssistView read(final ByteBuf buffer) {
            // The second value is read only when the first is 1; any other pair is rejected before
            // the length is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported aim-assist view");
            }
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // The length must cover exactly the rest of the buffer, so this value has to be the
            // last thing in it; trailing bytes and a short buffer both fail.
            if (length < 0 || length != buffer.readableBytes()) throw new IllegalArgumentException("Invalid aim-assist view length");
            try {
                // The strict decoder reports bad UTF-8 instead of replacing it, unlike
                // NbtUtf8.decode, and readSlice moves the reader past the text.
                return new CameraAimAssistView(StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(buffer.readSlice(length).nioBuffer()).toString());
            } catch (final CharacterCodingException invalid) {
                throw new IllegalArgumentException("Invalid aim-assist view text", invalid);
            }
        }

        @Override
        public void write(final ByteBuf buffer, final CameraAimAssistView value) {
            final byte[] text = value.definitions.getBytes(StandardCharsets.UTF_8);
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            // The length counts UTF-8 bytes, not characters, which is what read compares against
            // readableBytes.
            Types.VAR_INT.writePrimitive(buffer, text.length);
            buffer.writeBytes(text);
        }
    };

    public CameraAimAssistView {
        // Null text is refused, so write can always call getBytes.
        Objects.requireNonNull(definitions);
    }

    /**
     * The camera the player currently looks through: its index among the server's camera
     * presets, the preset, and the built-in camera it derives from.
     */
    public record Context(int presetIndex, CameraPreset preset, Base base) {
        public Context {
            Objects.requireNonNull(preset);
            Objects.requireNonNull(base);
        }
    }

    /**
     * The built-in cameras every preset derives from.
     */
    public enum Base {
        FIRST_PERSON,
        THIRD_PERSON,
        THIRD_PERSON_FRONT,
        FREE,
        FOLLOW_ORBIT,
        FIXED_BOOM
    }
}
