/*
 * Encodes a recipe-book search text together with the control that activated it. The wire form is
 * a one-byte length, the NativeCookingControl encoding, a varlong request sequence, and the text
 * as a bounded string. Write backfills the length byte once the control is written, and read uses
 * that length to cut the control out as a slice.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

/**
 * A bounded recipe-book text query, tied to the activating control of a native cooking menu.
 */
public record NativeCookingQuery(NativeCookingControl source, long requestSequence, String text) {

    public static final String CHANNEL = "viabedrock:native_cooking_query_v1";
    public static final int MAX_TEXT_LENGTH = 8192;

    /**
     * One bounded string codec serves both directions.
     */
    private static final StringType TEXT = new StringType(MAX_TEXT_LENGTH);
    public static final Type<NativeCookingQuery> TYPE = new Type<>(NativeCookingQuery.class) {
        @Override
        public NativeCookingQuery read(ByteBuf buffer) {
            // Cap on the whole encoded query, checked before any field is parsed.
            if (buffer.readableBytes() > MAX_ENCODED_BYTES) {
                throw new IllegalArgumentException("Invalid native cooking query length");
            }
            // The source must be 1–64 bytes and fully present. Decoding it from a slice keeps the
            // control reader out of the sequence bytes that follow.
            final int sourceLength = buffer.readUnsignedByte();
            if (sourceLength == 0 || sourceLength > 64 || sourceLength > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native cooking query source");
            }
            final NativeCookingQuery query = new NativeCookingQuery(
                NativeCookingControl.TYPE.read(buffer.readSlice(sourceLength)),
                Types.VAR_LONG.readPrimitive(buffer),
                TEXT.read(buffer));
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking query fields");
            }
            return query;
        }

        @Override
        public void write(ByteBuf buffer, NativeCookingQuery query) {
            // Writes a placeholder length byte, then the control, then patches the placeholder. A
            // 10-byte control written at index 0 leaves writerIndex at 11, so the byte becomes 11
            // − 0 − 1 = 10.
            final int lengthIndex = buffer.writerIndex();
            buffer.writeByte(0);
            NativeCookingControl.TYPE.write(buffer, query.source);
            buffer.setByte(lengthIndex, buffer.writerIndex() - lengthIndex - 1);
            Types.VAR_LONG.writePrimitive(buffer, query.requestSequence);
            TEXT.write(buffer, query.text);
        }
    };

    /**
     * A compile-time constant, so read can use it even though it is declared after TYPE.
     */
    static final int MAX_ENCODED_BYTES = 24656;

    public NativeCookingQuery {
        Objects.requireNonNull(source);
        Objects.requireNonNull(text);
        // Only ACTIVATE controls, positive request sequences, and texts of at most 8192 chars
        // (counted by String.length) are allowed.
        if (source.mode() != NativeCookingControl.Mode.ACTIVATE || requestSequence <= 0L
                || text.length() > MAX_TEXT_LENGTH) {
            throw new IllegalArgumentException("Invalid native cooking query");
        }
    }

    /**
     * Builds the query on an ACTIVATE control derived from the message by
     * NativeCookingControl.forMessage.
     */
    public static NativeCookingQuery forMessage(final NativeCookingMessage message, final long requestSequence,
                                                final String text) {
        return new NativeCookingQuery(
            NativeCookingControl.forMessage(message, NativeCookingControl.Mode.ACTIVATE),
            requestSequence,
            text);
    }
}
