/*
 * Reassembles skins sent in fragments, keeping at most one unfinished Transfer per player UUID and
 * a running total of the bytes reserved by all of them. accept allocates the full target array
 * when a transfer's first fragment arrives and copies each following fragment at its offset. Once
 * the array is full, it decodes the buffer with BedrockTypes.SKIN. pendingBytes always equals the
 * summed array lengths held in transfers, and only drop and clear lower it. State is a plain
 * HashMap and a long counter with no synchronization.
 */
package net.draberia.viabedrock.api.model;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Joins skin fragments back into a skin, one transfer per player. Fragments of a transfer must
 * come in order; a fragment of a new transfer replaces the player's unfinished one.
 */
public final class NativeSkinAssembler {

    /**
     * Together the unfinished transfers may hold at most this many bytes (64 MiB).
     */
    private static final long MAX_PENDING_BYTES = NativeSkinFragment.MAX_SKIN_BYTES;

    /**
     * Unfinished transfers keyed by player; the array length of every entry is counted in
     * pendingBytes.
     */
    private final Map<UUID, Transfer> transfers = new HashMap<>();
    private long pendingBytes;

    /**
     * Returns the decoded skin once the last byte has arrived, else null. A fragment out of order,
     * a length that changes within a transfer, a skin that does not decode exactly, or too much
     * unfinished data throws, and the player's transfer is dropped.
     */
    public SkinData accept(final NativeSkinFragment fragment) {
        // A fragment with an unknown transfer id starts over. The player's previous transfer is
        // dropped first, so its bytes are released before the limit check. For example, with 40
        // MiB pending for other players, a new 30 MiB skin passes the 64 MiB cap and throws, and
        // the player is left with no transfer.
        Transfer transfer = this.transfers.get(fragment.player());
        if (transfer == null || !transfer.id.equals(fragment.transfer())) {
            this.drop(fragment.player());
            if (fragment.offset() != 0) throw new IllegalArgumentException("Native skin transfer does not start at its first fragment");
            if (this.pendingBytes + fragment.totalLength() > MAX_PENDING_BYTES) throw new IllegalArgumentException("Too many unfinished native skins");
            transfer = new Transfer(fragment.transfer(), new byte[fragment.totalLength()]);
            this.transfers.put(fragment.player(), transfer);
            this.pendingBytes += fragment.totalLength();
        }
        final byte[] data = fragment.data();
        // This check also covers the first fragment, whose offset 0 equals received of the fresh
        // transfer. Requiring offset equal to received keeps every fragment contiguous with the
        // previous one.
        if (fragment.totalLength() != transfer.data.length || fragment.offset() != transfer.received) {
            this.drop(fragment.player());
            throw new IllegalArgumentException("Native skin fragment out of order");
        }
        System.arraycopy(data, 0, transfer.data, transfer.received, data.length);
        transfer.received += data.length;
        // Not complete yet: the transfer stays registered and its bytes stay counted.
        if (transfer.received < transfer.data.length) return null;
        // The transfer is dropped before decoding, so a skin that fails to decode or leaves
        // trailing bytes still frees the player's entry and its reserved bytes.
        this.drop(fragment.player());
        final ByteBuf buffer = Unpooled.wrappedBuffer(transfer.data);
        final SkinData skin = BedrockTypes.SKIN.read(buffer);
        if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native skin data");
        return skin;
    }

    public void clear() {
        this.transfers.clear();
        this.pendingBytes = 0L;
    }

    /**
     * Removing a player with no transfer is a no-op and leaves the counter unchanged.
     */
    private void drop(final UUID player) {
        final Transfer removed = this.transfers.remove(player);
        if (removed != null) this.pendingBytes -= removed.data.length;
    }

    /**
     * One player's transfer in progress. id identifies it and data is sized to the total length.
     * received is both the number of bytes copied so far and the offset the next fragment must
     * carry.
     */
    private static final class Transfer {
        private final UUID id;
        private final byte[] data;
        private int received;

        private Transfer(final UUID id, final byte[] data) {
            this.id = id;
            this.data = data;
        }
    }
}
