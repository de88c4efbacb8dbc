/*
 * Checks where MovementCorrectionTiming places corrections and motion relative to a recorded input
 * tick and frame.
 */
package net.draberia.viabedrock.api.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class MovementCorrectionTimingTest {

    @Test
    void correctionLandsOnTheFrameAfterItsTick() {
        // Input tick 100 was frame 10; with frame 15 completed the clock is at 105.
        final MovementCorrectionTiming past = new MovementCorrectionTiming(103L, 100L, 10L, 0L, -1L);
        // Tick 103 lands on frame 14 and tick 105 on frame 16, and only the later one sets the
        // third Placement flag.
        assertEquals(new MovementCorrectionTiming.Placement(14L, true, false), past.locate(5L, 15L));
        final MovementCorrectionTiming now = new MovementCorrectionTiming(105L, 100L, 10L, 0L, -1L);
        assertEquals(new MovementCorrectionTiming.Placement(16L, true, true), now.locate(5L, 15L));
    }

    @Test
    void staleMotionIsDroppedWhileAStaleCorrectionStillApplies() {
        // Tick 98 maps to frame 8, and frame 8 already left a history that starts at 9.
        final MovementCorrectionTiming stale = new MovementCorrectionTiming(99L, 100L, 10L, 0L, 9L);
        // With a last argument of 9, the correction still gets a placement, with both flags false,
        // while locateMotion returns null for the same inputs.
        assertEquals(new MovementCorrectionTiming.Placement(15L, false, false), stale.locate(9L, 15L));
        assertNull(stale.locateMotion(9L, 15L));
    }
}
