/*
 * Binds a mode change to a tick and to input frames, and maps that binding onto a window of
 * frames. The constructor rejects a zero tick, a negative input frame, and source or following
 * frames below -1 or above the input frame. It also rejects a tick below historyStartTick in
 * unsigned order. locate returns null when the window is invalid or the placement cannot be
 * computed.
 */
package net.draberia.viabedrock.api.model;

public record PlayerModeTiming(long tick, long inputTick, long inputFrame, long historyStartTick, long sourceFrame, long followingFrame) {

    public PlayerModeTiming {
        if (tick == 0 || inputFrame < 0 || sourceFrame < -1 || followingFrame < -1 || sourceFrame > inputFrame || followingFrame > inputFrame || Long.compareUnsigned(tick, historyStartTick) < 0) {
            throw new IllegalArgumentException("Invalid player mode input binding");
        }
    }

    public MovementCorrectionTiming.Placement locate(final long oldest, final long completed) {
        if (oldest < 0 || completed < oldest || this.inputFrame > completed) {
            return null;
        }
        // Ticks advance one per frame from the inputTick/inputFrame pair. For example, inputTick
        // 100, inputFrame 10, completed 15 and oldest 12 give clock 105 and firstTick 102.
        final long clock = this.inputTick + completed - this.inputFrame;
        final long firstTick = this.inputTick + oldest - this.inputFrame;
        if (Long.compareUnsigned(this.tick, firstTick) < 0) {
            return null;
        }
        if (this.tick == clock) {
            // The null result keeps completed + 1 from overflowing.
            return completed == Long.MAX_VALUE ? null : new MovementCorrectionTiming.Placement(completed + 1, true, true);
        }
        long source = this.sourceFrame;
        long following = this.followingFrame;
        if (Long.compareUnsigned(this.tick, this.inputTick) > 0 && Long.compareUnsigned(this.tick, clock) < 0) {
            // The tick lies between the input tick and the clock: derive the source frame from the tick offset.
            source = this.inputFrame + (this.tick - this.inputTick);
            following = source + 1;
        } else if (this.tick == this.inputTick && completed > this.inputFrame) {
            source = this.inputFrame;
            following = source + 1;
        }
        if (source < oldest || source > completed) {
            return new MovementCorrectionTiming.Placement(completed, false, false);
        }
        if (following < oldest || following > completed) {
            return completed == Long.MAX_VALUE ? null : new MovementCorrectionTiming.Placement(completed + 1, true, true);
        }
        return new MovementCorrectionTiming.Placement(following, Long.compareUnsigned(this.tick, clock) < 0, false);
    }
}
