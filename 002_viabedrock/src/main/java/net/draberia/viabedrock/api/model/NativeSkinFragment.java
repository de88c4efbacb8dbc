/*
 * Turns a player's SkinData into bytes and splits them into fragments that belong to one transfer,
 * for a plugin channel. encode writes the skin with BedrockTypes.SKIN into a heap buffer capped at
 * MAX_SKIN_BYTES. split then gives all fragments one fresh random transfer UUID and passes them to
 * the consumer in offset order. TYPE writes the header pair 1 and 2225, the player UUID, the
 * localPlayer flag, the transfer UUID, the total length, the offset and the remaining bytes. The
 * constructor and read apply the same range rules, and data is copied in and out.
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

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record NativeSkinFragment(UUID player, boolean localPlayer, UUID transfer, int totalLength, int offset, byte[] data) {

    public static final String CHANNEL = "viabedrock:player_skin";
    /**
     * 16 times NativeSkinChange.FRAGMENT_BYTES, which is 256 KiB per fragment.
     */
    public static final int FRAGMENT_BYTES = NativeSkinChange.FRAGMENT_BYTES * 16;
    public static final int MAX_SKIN_BYTES = 64 * 1024 * 1024;
    public static final Type<NativeSkinFragment> TYPE = new Type<>(NativeSkinFragment.class) {
        @Override
        public NativeSkinFragment read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native skin format");
            }
            final UUID player = Types.UUID.read(buffer);
            final boolean localPlayer = buffer.readBoolean();
            final UUID transfer = Types.UUID.read(buffer);
            final int totalLength = Types.VAR_INT.readPrimitive(buffer);
            final int offset = Types.VAR_INT.readPrimitive(buffer);
            // The fragment length is not sent; it is whatever is left in the buffer after the
            // offset.
            final int length = buffer.readableBytes();
            validate(totalLength, offset, length);
            final byte[] data = new byte[length];
            buffer.readBytes(data);
            return new NativeSkinFragment(player, localPlayer, transfer, totalLength, offset, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeSkinFragment value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.UUID.write(buffer, value.player);
            buffer.writeBoolean(value.localPlayer);
            Types.UUID.write(buffer, value.transfer);
            Types.VAR_INT.writePrimitive(buffer, value.totalLength);
            Types.VAR_INT.writePrimitive(buffer, value.offset);
            buffer.writeBytes(value.data);
        }
    };

    public NativeSkinFragment {
        Objects.requireNonNull(player);
        Objects.requireNonNull(transfer);
        validate(totalLength, offset, data.length);
        data = data.clone();
    }

    @Override
    public byte[] data() {
        return this.data.clone();
    }

    public static byte[] encode(final SkinData skin) {
        // The 64 MiB maximum capacity makes the write fail once the buffer would have to grow past
        // MAX_SKIN_BYTES, instead of producing a skin that split's range check would reject
        // anyway.
        final ByteBuf buffer = Unpooled.buffer(256, MAX_SKIN_BYTES);
        try {
            BedrockTypes.SKIN.write(buffer, skin);
            final byte[] encoded = new byte[buffer.readableBytes()];
            buffer.readBytes(encoded);
            return encoded;
        } finally {
            // Releasing in finally frees the buffer even when the skin write throws.
            buffer.release();
        }
    }

    public static void split(final UUID player, final boolean localPlayer, final byte[] skin, final Consumer<NativeSkinFragment> send) {
        validate(skin.length, 0, Math.min(FRAGMENT_BYTES, skin.length));
        // Every fragment from one call shares this UUID, which keeps it apart from fragments of
        // another transfer for the same player.
        final UUID transfer = UUID.randomUUID();
        for (int offset = 0; offset < skin.length; ) {
            // Example: 600000 bytes give fragments at offsets 0, 262144 and 524288, and the last
            // one holds 75712 bytes.
            send.accept(new NativeSkinFragment(player, localPlayer, transfer, skin.length, offset, Arrays.copyOfRange(skin, offset, Math.min(offset + FRAGMENT_BYTES, skin.length))));
            offset += FRAGMENT_BYTES;
        }
    }

    private static void validate(final int totalLength, final int offset, final int length) {
        if (totalLength <= 0 || totalLength > MAX_SKIN_BYTES || offset < 0 || offset >= totalLength || length <= 0 || length > FRAGMENT_BYTES || length > totalLength - offset) {
            throw new IllegalArgumentException("Invalid native skin fragment range");
        }
    }

}
