/*
 * Carries a skin as a sequence of fragments over a plugin channel, plus a Result reply that
 * confirms or rejects one request by its UUID. split cuts a byte array into fragments of at most
 * FRAGMENT_BYTES and hands them to the consumer in offset order. TYPE writes each fragment as the
 * VarInt header pair 1 and 2225, the request UUID, the total length, the offset, and then the
 * fragment bytes up to the end of the buffer. The constructor and read apply the same range check,
 * and the byte array is copied both on the way in and on the way out.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

public record NativeSkinChange(UUID request, int totalLength, int offset, byte[] data) {

    public static final String CHANNEL = "viabedrock:skin_change_v1";
    /**
     * 16 KiB per fragment; NativeSkinFragment multiplies this value to get its own, larger
     * fragment size.
     */
    public static final int FRAGMENT_BYTES = 16 * 1024;
    public static final Type<NativeSkinChange> TYPE = new Type<>(NativeSkinChange.class) {
        @Override
        public NativeSkinChange read(final ByteBuf buffer) {
            readVersion(buffer);
            final UUID request = Types.UUID.read(buffer);
            final int totalLength = Types.VAR_INT.readPrimitive(buffer);
            final int offset = Types.VAR_INT.readPrimitive(buffer);
            // The check runs before allocating, so the array below never exceeds FRAGMENT_BYTES.
            // The payload is everything left in the buffer, so no field may follow it.
            validate(totalLength, offset, buffer.readableBytes());
            final byte[] data = new byte[buffer.readableBytes()];
            buffer.readBytes(data);
            return new NativeSkinChange(request, totalLength, offset, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeSkinChange value) {
            writeVersion(buffer);
            Types.UUID.write(buffer, value.request);
            Types.VAR_INT.writePrimitive(buffer, value.totalLength);
            Types.VAR_INT.writePrimitive(buffer, value.offset);
            buffer.writeBytes(value.data);
        }
    };

    public NativeSkinChange {
        Objects.requireNonNull(request);
        validate(totalLength, offset, data.length);
        // Copying here and in data() keeps the record's array from being changed through a
        // reference the caller still holds.
        data = data.clone();
    }

    @Override
    public byte[] data() {
        return this.data.clone();
    }

    public static void split(final UUID request, final byte[] skin, final Consumer<NativeSkinChange> send) {
        // Checks the first fragment up front, so an empty skin (totalLength 0) or an oversized one
        // throws before send sees anything. Example: 40000 bytes give offsets 0, 16384 and 32768,
        // and the last fragment holds 7232 bytes.
        validate(skin.length, 0, Math.min(FRAGMENT_BYTES, skin.length));
        for (int offset = 0; offset < skin.length; offset += FRAGMENT_BYTES) {
            send.accept(new NativeSkinChange(request, skin.length, offset, Arrays.copyOfRange(skin, offset, Math.min(offset + FRAGMENT_BYTES, skin.length))));
        }
    }

    private static void validate(final int totalLength, final int offset, final int length) {
        // Example: with totalLength 40000 and offset 32768, at most 7232 bytes pass; 7233 throws.
        // The upper bound on totalLength is NativeSkinFragment.MAX_SKIN_BYTES.
        if (totalLength <= 0 || totalLength > NativeSkinFragment.MAX_SKIN_BYTES || offset < 0 || offset >= totalLength || length <= 0 || length > FRAGMENT_BYTES || length > totalLength - offset) {
            throw new IllegalArgumentException("Invalid skin change fragment range");
        }
    }

    private static void readVersion(final ByteBuf buffer) {
        // The second VarInt is read only when the first equals 1, because || short-circuits.
        if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
            throw new IllegalArgumentException("Unsupported skin change format");
        }
    }

    private static void writeVersion(final ByteBuf buffer) {
        Types.VAR_INT.writePrimitive(buffer, 1);
        Types.VAR_INT.writePrimitive(buffer, 2225);
    }

    public record Result(UUID request, boolean confirmed) {

        public static final String CHANNEL = "viabedrock:skin_change_result_v1";
        public static final Type<Result> TYPE = new Type<>(Result.class) {
            @Override
            public Result read(final ByteBuf buffer) {
                readVersion(buffer);
                final Result result = new Result(Types.UUID.read(buffer), buffer.readBoolean());
                // Trailing bytes are rejected here, unlike the fragment read, whose payload takes
                // the whole remainder.
                if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected skin change result fields");
                return result;
            }

            @Override
            public void write(final ByteBuf buffer, final Result value) {
                writeVersion(buffer);
                Types.UUID.write(buffer, value.request);
                buffer.writeBoolean(value.confirmed);
            }
        };

        public Result {
            Objects.requireNonNull(request);
        }

    }

}
