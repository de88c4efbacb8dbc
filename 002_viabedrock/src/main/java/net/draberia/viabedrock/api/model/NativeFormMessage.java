/*
 * Carries a form over a plugin channel as a record of context, form id and form text. The codec
 * frames it as varints for the format, the constant 2225, the context and the id, then a varint
 * byte length and the UTF-8 text. Reading rejects the message before decoding the form if the
 * buffer is oversized, the header differs, or the declared length does not exactly consume the
 * rest.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public record NativeFormMessage(int context, int formId, String form) {

    public static final String CHANNEL = "viabedrock:native_form_inputs_v1";
    public static final int MAX_PAYLOAD_BYTES = 1_048_576;

    private static final int FORMAT = 1;

    public static final Type<NativeFormMessage> TYPE = new Type<>(NativeFormMessage.class) {
        @Override
        public NativeFormMessage read(final ByteBuf buffer) {
            // The extra 32 bytes cover the five header varints, at most 5 bytes each. The size
            // check runs first, so no header is read from an oversized buffer.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES + 32 || Types.VAR_INT.readPrimitive(buffer) != FORMAT || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native form message");
            }
            final int context = Types.VAR_INT.readPrimitive(buffer);
            final int formId = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // Requiring the length to equal the remaining bytes rejects both truncated and
            // trailing data.
            if (length < 0 || length > MAX_PAYLOAD_BYTES || length != buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native form length");
            }
            return new NativeFormMessage(context, formId, buffer.readCharSequence(length, StandardCharsets.UTF_8).toString());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFormMessage value) {
            final byte[] bytes = value.form.getBytes(StandardCharsets.UTF_8);
            // The constructor limits characters, not bytes: 600,000 three-byte characters pass it
            // but encode to 1,800,000 bytes and fail here.
            if (bytes.length > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native form exceeds the payload limit");
            }
            Types.VAR_INT.writePrimitive(buffer, FORMAT);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.context);
            Types.VAR_INT.writePrimitive(buffer, value.formId);
            Types.VAR_INT.writePrimitive(buffer, bytes.length);
            buffer.writeBytes(bytes);
        }
    };

    public NativeFormMessage {
        if (context < 1 || form == null || form.length() > MAX_PAYLOAD_BYTES) {
            throw new IllegalArgumentException("Invalid native form");
        }
    }
}
