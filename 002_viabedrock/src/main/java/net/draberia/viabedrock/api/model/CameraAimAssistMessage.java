/*
 * Defines the camera aim-assist messages sent over a plugin channel: four record kinds, each
 * stamped with a non-negative sequence, and a single codec. The codec writes a shared two-VarInt
 * header, a kind byte and the sequence, then the fields for that kind. encode turns a view into
 * bytes, and split cuts those bytes into bounded Fragment messages. On the receiving side, read
 * checks each fragment range with the same validate that split and the Fragment constructor use.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

public sealed interface CameraAimAssistMessage {

    String CHANNEL = "viabedrock:camera_aim_assist_v2";
    /**
     * Largest payload of a single fragment (262144 bytes), which is the chunk size split uses and
     * the largest data length validate accepts.
     */
    int FRAGMENT_BYTES = 256 * 1024;
    /**
     * Cap of 67108864 bytes on a whole encoded view; it bounds both encode's buffer and the
     * totalLength that any fragment may declare.
     */
    int MAX_VIEW_BYTES = 64 * 1024 * 1024;

    Type<CameraAimAssistMessage> TYPE = new Type<>(CameraAimAssistMessage.class) {
        @Override
        public CameraAimAssistMessage read(ByteBuf b) {
            // Both leading VarInts must match exactly, 2 and then 2225, in the same order write
            // emits them; anything else is rejected before the kind byte is read.
            if (Types.VAR_INT.readPrimitive(b) != 2 || Types.VAR_INT.readPrimitive(b) != 2225)
                throw new IllegalArgumentException("Unsupported aim-assist transport");
            final int kind = b.readUnsignedByte();
            final long sequence = b.readLong();
            // Rejects a negative sequence before any kind-specific field is parsed; every record
            // constructor repeats this check.
            CameraAimAssistMessage.sequence(sequence);
            final CameraAimAssistMessage message = switch (kind) {
                case 0 -> {
                    final boolean reset = b.readBoolean();
                    final int total = b.readInt();
                    final int offset = b.readInt();
                    // The fragment payload is everything left in the buffer, so its length is the
                    // readable byte count, checked against total and offset before it is copied.
                    validate(total, offset, b.readableBytes());
                    final byte[] data = new byte[b.readableBytes()];
                    b.readBytes(data);
                    yield new Fragment(sequence, reset, total, offset, data);
                }
                // Java evaluates constructor arguments left to right, so these reads happen in
                // record field order, which matches the order write uses.
                case 1 -> new Binding(
                        sequence, Types.UUID.read(b), Types.UUID.read(b), b.readLong(),
                        b.readInt(), b.readInt(), b.readInt(), b.readBoolean()
                );
                case 2 -> new Remove(sequence, Types.UUID.read(b), Types.UUID.read(b));
                case 3 -> new Withdraw(sequence);
                default -> throw new IllegalArgumentException("Unknown aim-assist message");
            };
            // Leftover bytes fail the message; a Fragment has already consumed the rest, so only
            // the fixed-size kinds can trip this.
            if (b.isReadable()) throw new IllegalArgumentException("Unexpected aim-assist transport fields");
            return message;
        }

        @Override
        public void write(ByteBuf b, CameraAimAssistMessage value) {
            Types.VAR_INT.writePrimitive(b, 2);
            Types.VAR_INT.writePrimitive(b, 2225);
            // These kind numbers must stay in step with the cases of the read switch.
            b.writeByte(switch (value) {
                case Fragment ignored -> 0;
                case Binding ignored -> 1;
                case Remove ignored -> 2;
                case Withdraw ignored -> 3;
            });
            b.writeLong(value.sequence());
            switch (value) {
                case Fragment s -> b.writeBoolean(s.resetBindings).writeInt(s.totalLength).writeInt(s.offset).writeBytes(s.data);
                case Binding s -> {
                    Types.UUID.write(b, s.actor);
                    Types.UUID.write(b, s.lifetime);
                    b.writeLong(s.uniqueId).writeInt(s.presetId).writeInt(s.categoryId)
                            .writeInt(s.actorId).writeBoolean(s.localPlayer);
                }
                case Remove s -> {
                    Types.UUID.write(b, s.actor);
                    Types.UUID.write(b, s.lifetime);
                }
                case Withdraw ignored -> {}
            }
        }
    };

    long sequence();

    static byte[] encode(CameraAimAssistView view) {
        // Initial capacity 256 and maximum capacity MAX_VIEW_BYTES; a view whose encoding would go
        // past the maximum makes the write throw instead of growing the buffer.
        final ByteBuf b = Unpooled.buffer(256, MAX_VIEW_BYTES);
        try {
            CameraAimAssistView.TYPE.write(b, view);
            final byte[] bytes = new byte[b.readableBytes()];
            b.readBytes(bytes);
            return bytes;
        } finally {
            b.release();
        }
    }

    /**
     * The validate call on the first chunk rejects an empty array or one longer than
     * MAX_VIEW_BYTES. The loop then sends consecutive copies of at most FRAGMENT_BYTES, all with
     * the same sequence, reset flag and total length. For 614400 bytes it sends three fragments at
     * offsets 0, 262144 and 524288, and the last one holds 90112 bytes.
     */
    static void split(long sequence, boolean resetBindings, byte[] bytes, Consumer<CameraAimAssistMessage> send) {
        validate(bytes.length, 0, Math.min(bytes.length, FRAGMENT_BYTES));
        for (int offset = 0; offset < bytes.length; offset += FRAGMENT_BYTES) {
            send.accept(new Fragment(
                    sequence, resetBindings, bytes.length, offset,
                    Arrays.copyOfRange(bytes, offset, Math.min(offset + FRAGMENT_BYTES, bytes.length))
            ));
        }
    }

    private static void sequence(long value) {
        if (value < 0) throw new IllegalArgumentException("Negative aim-assist sequence");
    }

    /**
     * Accepts total from 1 to MAX_VIEW_BYTES, offset from 0 to total-1, and a length from 1 to
     * FRAGMENT_BYTES that ends inside total; with total 1000 and offset 900, length 100 passes and
     * 101 throws.
     */
    private static void validate(int total, int offset, int length) {
        if (total <= 0 || total > MAX_VIEW_BYTES || offset < 0 || offset >= total
                || length <= 0 || length > FRAGMENT_BYTES || length > total - offset)
            throw new IllegalArgumentException("Invalid aim-assist fragment range");
    }

    record Fragment(
            long sequence,
            boolean resetBindings,
            int totalLength,
            int offset,
            byte[] data
    ) implements CameraAimAssistMessage {

        /**
         * Validates the range and then copies the array, so later changes to the caller's array do
         * not reach the record; data() hands out a fresh copy for the same reason.
         */
        public Fragment {
            CameraAimAssistMessage.sequence(sequence);
            validate(totalLength, offset, data.length);
            data = data.clone();
        }

        @Override
        public byte[] data() {
            return data.clone();
        }

    }

    record Binding(
            long sequence,
            UUID actor,
            UUID lifetime,
            long uniqueId,
            int presetId,
            int categoryId,
            int actorId,
            boolean localPlayer
    ) implements CameraAimAssistMessage {

        public Binding {
            CameraAimAssistMessage.sequence(sequence);
            Objects.requireNonNull(actor);
            Objects.requireNonNull(lifetime);
        }

        /**
         * Copy with only the sequence replaced; the constructor checks the new value again.
         */
        public Binding withSequence(long newSequence) {
            return new Binding(newSequence, actor, lifetime, uniqueId, presetId, categoryId, actorId, localPlayer);
        }

    }

    record Remove(long sequence, UUID actor, UUID lifetime) implements CameraAimAssistMessage {
        public Remove {
            CameraAimAssistMessage.sequence(sequence);
            Objects.requireNonNull(actor);
            Objects.requireNonNull(lifetime);
        }
    }

    record Withdraw(long sequence) implements CameraAimAssistMessage {
        public Withdraw {
            CameraAimAssistMessage.sequence(sequence);
        }
    }

}
