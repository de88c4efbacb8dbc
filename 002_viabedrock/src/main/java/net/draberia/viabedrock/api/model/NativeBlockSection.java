/*
 * Stores one chunk section immutably. The constructor checks the palette, the data length and
 * every packed index. state reads a block through entry, and with builds a fresh section by
 * repacking all 4096 entries through put. The palette and data arrays are cloned on the way in and
 * on the way out, so callers never share them.
 */
package net.draberia.viabedrock.api.model;

import java.util.Arrays;

/**
 * A 16x16x16 section of block states: a palette and the palette indices of all 4096 blocks, packed
 * tightly (entries may span two longs) with ceil(log2(palette size)) bits each. A one-entry
 * palette has no data, and 4096 entries need 12 bits, so data is at most 768 longs.
 */
public final class NativeBlockSection {

    private static final int BLOCKS = 4096;

    private final int[] palette;
    private final long[] data;
    private final int bits;

    public NativeBlockSection(final int[] palette, final long[] data) {
        if (palette.length == 0 || palette.length > BLOCKS) throw new IllegalArgumentException("Invalid native block palette size");
        this.bits = bits(palette.length);
        // Example: a 5-entry palette needs 3 bits per block, so data must hold 3 * 4096 / 64 = 192
        // longs.
        if (data.length != this.bits * BLOCKS / 64) throw new IllegalArgumentException("Native block data does not match its palette");
        this.palette = palette.clone();
        this.data = data.clone();
        // Every stored index must name a palette entry; with 0 bits there is nothing to check.
        for (int index = 0; index < BLOCKS && this.bits > 0; index++) {
            if (this.entry(index) >= palette.length) throw new IllegalArgumentException("Native block data exceeds its palette");
        }
    }

    /**
     * y is the slowest axis and x the fastest; each coordinate uses its low four bits.
     */
    public static int index(final int x, final int y, final int z) {
        // Example: (1, 2, 3) gives 2 << 8 | 3 << 4 | 1 = 561.
        return (y & 15) << 8 | (z & 15) << 4 | x & 15;
    }

    public int[] palette() {
        return this.palette.clone();
    }

    public long[] data() {
        return this.data.clone();
    }

    public int state(final int index) {
        return this.palette[this.entry(index)];
    }

    /**
     * Returns a new section with one block changed; this section stays as it is. A state not yet
     * in the palette is appended, and the data is repacked when it needs another bit.
     */
    public NativeBlockSection with(final int index, final int state) {
        int entry = -1;
        for (int candidate = 0; candidate < this.palette.length; candidate++) {
            // The loop does not break, so when states are duplicated the last match is used.
            if (this.palette[candidate] == state) entry = candidate;
        }
        // The palette only grows; states that are no longer used stay in it.
        final int[] palette = entry < 0 ? Arrays.copyOf(this.palette, this.palette.length + 1) : this.palette;
        if (entry < 0) {
            entry = this.palette.length;
            palette[entry] = state;
        }
        final int bits = bits(palette.length);
        final long[] data = new long[bits * BLOCKS / 64];
        for (int block = 0; block < BLOCKS; block++) {
            // The new array starts zeroed, which put relies on because it only ORs bits in. The
            // index is masked to 12 bits, the same way entry masks it.
            put(data, bits, block, block == (index & 0xFFF) ? entry : this.entry(block));
        }
        return new NativeBlockSection(palette, data);
    }

    private int entry(final int index) {
        if (this.bits == 0) return 0;
        final long bit = (long) (index & 0xFFF) * this.bits;
        final int word = (int) (bit >>> 6);
        final int shift = (int) (bit & 63);
        long value = this.data[word] >>> shift;
        // Example: at 3 bits, index 21 starts at bit 63, so two of its bits come from the next
        // long.
        if (shift + this.bits > 64) value |= this.data[word + 1] << (64 - shift);
        return (int) (value & ((1L << this.bits) - 1));
    }

    private static void put(final long[] data, final int bits, final int index, final int value) {
        if (bits == 0) return;
        final long bit = (long) index * bits;
        final int word = (int) (bit >>> 6);
        final int shift = (int) (bit & 63);
        data[word] |= (long) value << shift;
        if (shift + bits > 64) data[word + 1] |= (long) value >>> (64 - shift);
    }

    private static int bits(final int size) {
        // Example: size 5 gives 32 - 29 = 3 bits, size 2 gives 1 bit, and size 4096 gives 12 bits.
        return size <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(size - 1);
    }
}
