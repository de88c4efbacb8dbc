/*
 * Keeps a list of running shakes with their remaining time and a shared clock. add appends a
 * shake, advance moves the clock and counts every shake down, and snapshot and offset read the
 * summed intensity per type at the current clock, so callers advance first and sample afterwards.
 * stop empties the list without resetting the clock.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The running camera shakes. Each type's intensities add up (at most 4), and the offsets are
 * sums of sine waves of that size, different per axis so the motion does not look regular.
 */
public final class CameraShakeTimeline {

    private static final float MAX_INTENSITY = 4.0F;
    /**
     * Blocks of movement and radians of turn per unit of intensity.
     */
    private static final float POSITION_SCALE = 0.1F;
    private static final float ROTATION_SCALE = 0.05F;

    private final List<Running> shakes = new ArrayList<>();
    /**
     * Total seconds advanced; the sine waves in offset are functions of it.
     */
    private float time;

    public void add(final CameraShakeState shake) {
        this.shakes.add(new Running(shake, shake.duration()));
    }

    public void stop() {
        this.shakes.clear();
    }

    /**
     * Moves on by delta seconds and drops the shakes that ran out.
     */
    public void advance(final float delta) {
        this.time += Math.max(0.0F, delta);
        for (final Running shake : this.shakes) shake.remaining -= Math.max(0.0F, delta);
        // A shake with duration 0 starts at remaining 0 and is dropped on the next advance, even
        // one with delta 0.
        this.shakes.removeIf(shake -> shake.remaining <= 0.0F);
    }

    public CameraShakeState.Snapshot snapshot() {
        return new CameraShakeState.Snapshot(this.intensity(CameraShakeState.POSITIONAL), this.intensity(CameraShakeState.ROTATIONAL));
    }

    /**
     * The offset of a type now: blocks for POSITIONAL, radians (x pitch, y yaw, z roll) for
     * ROTATIONAL.
     */
    public Offset offset(final int type) {
        final float amplitude = this.intensity(type) * (type == CameraShakeState.ROTATIONAL ? ROTATION_SCALE : POSITION_SCALE);
        final double t = this.time * Math.PI * 2.0;
        // Each axis mixes two waves weighted 0.6 and 0.4, so its value stays within plus or minus
        // amplitude; with time in seconds the frequencies are cycles per second. At the cap of 4 a
        // positional shake moves up to 0.4 blocks per axis.
        return new Offset(
            amplitude * (float) (Math.sin(t * 7.3) * 0.6 + Math.sin(t * 13.1) * 0.4),
            amplitude * (float) (Math.sin(t * 9.7 + 1.3) * 0.6 + Math.sin(t * 17.9) * 0.4),
            amplitude * (float) (Math.sin(t * 8.1 + 2.1) * 0.6 + Math.sin(t * 15.3) * 0.4)
        );
    }

    private float intensity(final int type) {
        float total = 0.0F;
        for (final Running shake : this.shakes) {
            if (shake.state.type() == type) total += shake.state.intensity();
        }
        // Example: positional shakes of 2, 1.5 and 1 sum to 4.5 and are capped at 4; rotational
        // ones are summed separately.
        return Math.min(MAX_INTENSITY, total);
    }

    public record Offset(float x, float y, float z) {
    }

    private static final class Running {
        private final CameraShakeState state;
        /**
         * Counts down from the shake's duration in seconds.
         */
        private float remaining;

        private Running(final CameraShakeState state, final float remaining) {
            this.state = state;
            this.remaining = remaining;
        }
    }
}
