/*
 * Keeps the most recent (tick, frame) pairs the client sent. It lets callers find the frame sent
 * with a given tick and decides whether a correction tick still lies inside the kept history.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayDeque;

/**
 * Binds the client's prediction frames to the Bedrock input ticks they were sent with, over a
 * bounded history.
 */
public final class PlayerPredictionStorage implements StorableObject {

    /**
     * At most this many pairs are kept; the oldest are dropped first.
     */
    private static final int HISTORY = 1200;

    /**
     * Oldest first; each entry is {tick, frame}.
     */
    private final ArrayDeque<long[]> history = new ArrayDeque<>();

    /**
     * Frames and ticks must both increase; a frame that does not is ignored.
     */
    public void record(final long tick, final long frame) {
        final long[] last = this.history.peekLast();
        // Ticks are compared unsigned and frames signed, and negative frames are refused. Example:
        // after {10, 5}, record(11, 5) is ignored because the frame does not increase.
        if (frame < 0 || last != null && (frame <= last[1] || Long.compareUnsigned(tick, last[0]) <= 0)) return;
        this.history.addLast(new long[]{tick, frame});
        if (this.history.size() > HISTORY) this.history.removeFirst();
    }

    public long inputFrame() {
        return this.history.isEmpty() ? -1L : this.history.peekLast()[1];
    }

    public long inputTick() {
        return this.history.isEmpty() ? -1L : this.history.peekLast()[0];
    }

    public long oldestInputTick() {
        return this.history.isEmpty() ? -1L : this.history.peekFirst()[0];
    }

    /**
     * The frame sent with the given tick, or -1 when none was.
     */
    public long clientFrame(final long tick) {
        for (final long[] entry : this.history) {
            if (entry[0] == tick) return entry[1];
        }
        return -1L;
    }

    /**
     * A correction can be placed only at a nonzero tick no older than the history.
     */
    public boolean acceptsCorrectionTick(final long tick) {
        // Compared unsigned like record, so a tick earlier than the oldest kept entry is refused,
        // as is any tick while the history is empty.
        return tick != 0 && !this.history.isEmpty() && Long.compareUnsigned(tick, this.oldestInputTick()) >= 0;
    }

}
