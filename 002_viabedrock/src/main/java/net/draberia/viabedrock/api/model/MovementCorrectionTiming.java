/*
 * Maps a server movement correction onto a client frame history. locate and locateMotion share one
 * private routine. That routine turns server ticks into frames using the offset between inputTick
 * and inputFrame, then returns a Placement or null.
 */
package net.draberia.viabedrock.api.model;

/**
 * Binds a server correction to the client's frames: the server tick it describes, the input tick
 * and frame of the newest input the server had, the first tick of the server's history, and the
 * frame that follows the corrected tick (-1 when unknown). An inputFrame of -1 means the server
 * had no input yet.
 */
public record MovementCorrectionTiming(long serverTick, long inputTick, long inputFrame, long historyStartTick, long followingFrame) {

    public MovementCorrectionTiming {
        // -1 is the only negative value allowed, and it stands for an unknown value or no input.
        if (inputFrame < -1 || followingFrame < -1) {
            throw new IllegalArgumentException("Invalid movement correction timing");
        }
    }

    /**
     * Where a correction is applied in a history holding frames oldest..completed, or null when it
     * falls before the history. Example: inputTick 100, inputFrame 10, completed 15 gives clock
     * 105; serverTick 103 then lands on frame 14 and marks it dirty. A tick at the clock waits for
     * the next frame (pending); one whose frame left the history is applied at completed.
     */
    public Placement locate(final long oldest, final long completed) {
        return this.locate(oldest, completed, false);
    }

    /**
     * Like locate, but a motion whose frame already left the history is dropped (null): a stale
     * velocity applied to the newest frame would overwrite newer movement.
     */
    public Placement locateMotion(final long oldest, final long completed) {
        return this.locate(oldest, completed, true);
    }

    private Placement locate(final long oldest, final long completed, final boolean motion) {
        // A negative oldest, an empty range, or an input frame the history has not reached yet
        // gives no placement.
        if (oldest < 0 || completed < oldest || this.inputFrame > completed) {
            return null;
        }
        if (this.inputFrame < 0) {
            // Without an input binding the correction can only apply from the next frame on.
            return completed == Long.MAX_VALUE ? null : new Placement(completed + 1, true, true);
        }
        // Each frame is one tick. clock is the server tick matching frame completed, and firstTick
        // is the tick matching frame oldest. Example: inputTick 100, inputFrame 10 and oldest 12
        // give firstTick 102.
        final long clock = this.inputTick + completed - this.inputFrame;
        final long firstTick = this.inputTick + oldest - this.inputFrame;
        // Ticks are compared as unsigned values here, so a negative tick counts as larger than any
        // non-negative one.
        if (Long.compareUnsigned(this.serverTick, firstTick) < 0) {
            return null;
        }
        if (this.serverTick == clock) {
            // Like the other pending branches, this returns null at Long.MAX_VALUE because
            // completed + 1 would overflow.
            return completed == Long.MAX_VALUE ? null : new Placement(completed + 1, true, true);
        }
        long following = this.followingFrame;
        if (Long.compareUnsigned(this.serverTick, this.inputTick) > 0 && Long.compareUnsigned(this.serverTick, clock) < 0) {
            // The tick lies between the input tick and the clock, so its frame follows from the
            // tick offset.
            following = this.inputFrame + (this.serverTick - this.inputTick) + 1;
        } else if (this.serverTick == this.inputTick && completed > this.inputFrame) {
            // A tick equal to the input tick maps to the frame after the input frame, but only
            // once that frame has completed; otherwise followingFrame is kept.
            following = this.inputFrame + 1;
        }
        // source is the frame whose result the correction describes. An unknown following of -1
        // gives -1, which always lies below oldest because oldest was checked to be non-negative.
        final long source = following < 0 ? -1 : following - 1;
        if (source < oldest || source > completed) {
            return motion ? null : new Placement(completed, false, false);
        }
        if (following > completed) {
            return completed == Long.MAX_VALUE ? null : new Placement(completed + 1, true, true);
        }
        // The placement is dirty only when the tick is before the clock. Example: with inputTick
        // 100, inputFrame 10, completed 15 and oldest 10, serverTick 101 gives following 12 and
        // source 11, so the result is frame 12, dirty, not pending.
        return new Placement(following, Long.compareUnsigned(this.serverTick, clock) < 0, false);
    }

    /**
     * frame is where the correction applies; dirty asks for a replay from there; pending means
     * the frame has not been simulated yet.
     */
    public record Placement(long frame, boolean dirty, boolean pending) {
    }
}
