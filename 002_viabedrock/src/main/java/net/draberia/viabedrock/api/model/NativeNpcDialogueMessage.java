/*
 * Carries an NPC dialogue response, made of a context, a viabedrock:npc/ identifier and optional
 * inputs text, over a plugin channel. TYPE encodes and decodes it, and the compact constructor
 * applies the same limits to decoded and locally built instances alike. Decoding checks sizes
 * before the inputs string is read.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record NativeNpcDialogueMessage(int context, String responseIdentifier, String inputs) {

    public static final String CHANNEL = "viabedrock:native_npc_dialogue_inputs_v1";
    public static final String EDITOR_CHANNEL = "viabedrock:native_npc_editor_inputs_v1";
    public static final int MAX_PAYLOAD_BYTES = 1024 * 1024;

    public static final Type<NativeNpcDialogueMessage> TYPE = new Type<>(NativeNpcDialogueMessage.class) {
        @Override
        public NativeNpcDialogueMessage read(final ByteBuf buffer) {
            // The whole buffer may exceed the inputs cap by at most 128 bytes of header, and the
            // two leading VarInts must be 1 and 2225.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES + 128 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native NPC message");
            }
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final String identifier = Types.STRING.read(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // Length -1 encodes null inputs; otherwise the length must equal exactly the remaining
            // bytes, so trailing data is rejected and -1 requires an empty remainder.
            if (length < -1 || length > MAX_PAYLOAD_BYTES || (length == -1 ? 0 : length) != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native NPC inputs length");
            }
            return new NativeNpcDialogueMessage(context, identifier, length == -1 ? null : buffer.readCharSequence(length, StandardCharsets.UTF_8).toString());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeNpcDialogueMessage value) {
            // This limit counts UTF-8 bytes while the constructor counts UTF-16 chars, so 600000
            // copies of 'é' pass the constructor but fail here at 1200000 bytes.
            final byte[] bytes = value.inputs == null ? null : value.inputs.getBytes(StandardCharsets.UTF_8);
            if (bytes != null && bytes.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native NPC inputs exceed the payload limit");
            }
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.STRING.write(buffer, value.responseIdentifier);
            Types.VAR_INT.writePrimitive(buffer, bytes == null ? -1 : bytes.length);
            if (bytes != null) buffer.writeBytes(bytes);
        }
    };

    /**
     * Rejects a context below 1, a null identifier, or one outside the viabedrock:npc/ namespace
     * or longer than 64 chars.
     */
    public NativeNpcDialogueMessage {
        if (context < 1 || responseIdentifier == null || !responseIdentifier.startsWith("viabedrock:npc/")
            || responseIdentifier.length() > 64 || inputs != null && inputs.length() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid native NPC message");
        }
    }
}
