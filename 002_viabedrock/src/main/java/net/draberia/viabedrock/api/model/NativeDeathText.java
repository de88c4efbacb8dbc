/*
 * Holds a death message in its source and projected forms, tied to a lifetime UUID, together with
 * a versioned codec. The constructor and canEncode apply the same limits, so callers can test text
 * before they construct a value.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;

import io.netty.buffer.ByteBuf;

import java.util.Objects;
import java.util.UUID;

public record NativeDeathText(UUID lifetime, String source, String projected) {

    public static final String CHANNEL = "viabedrock:native_death_text_v1";
    public static final int MAX_TEXT_LENGTH = 32768;
    private static final StringType TEXT = new StringType(MAX_TEXT_LENGTH);

    public NativeDeathText {
        Objects.requireNonNull(lifetime);
        // Both strings must be non-null and at most 32768 characters long; decoded strings pass
        // through this check too.
        if (!canEncode(source, projected)) throw new IllegalArgumentException("Native death text exceeds limits");
    }

    public static boolean canEncode(final String source, final String projected) {
        return source != null && projected != null && source.length() <= MAX_TEXT_LENGTH && projected.length() <= MAX_TEXT_LENGTH;
    }

    public static final Type<NativeDeathText> TYPE = new Type<>(NativeDeathText.class) {

        @Override
        public NativeDeathText read(final ByteBuf buffer) {
            // The total length is capped before parsing, and the version 1 and the fixed 2225
            // marker must match.
            if (buffer.readableBytes() > 262_176 || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225)
                throw new IllegalArgumentException("Unsupported native death text");
            // Left-to-right argument evaluation reads the UUID, then source, then projected, the
            // same order write emits them.
            final NativeDeathText result = new NativeDeathText(Types.UUID.read(buffer), TEXT.read(buffer), TEXT.read(buffer));
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native death text data");
            return result;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeDeathText value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.UUID.write(buffer, value.lifetime); TEXT.write(buffer, value.source); TEXT.write(buffer, value.projected);
        }
    };
}
