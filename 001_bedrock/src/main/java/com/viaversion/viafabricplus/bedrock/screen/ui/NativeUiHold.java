package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * Emits repeated drag-hold samples while a press is held.
 */
public final class NativeUiHold {
    private boolean active;
    private float startX;
    private float startY;
    private float remaining;
    private float repeat;
    private long frame;

    public NativeUiHold(final long now) {
        this.frame = now;
    }

    /** Applies a frame's result mask; a release in the same mask as a press wins. */
    public void result(final int mask, final float x, final float y) {
        // Bit 3 discards the whole mask. Bit 1 starts a hold with a 0.3 s delay, and bit 2 ends
        // it. Release is checked after press, so both in one mask leave the hold inactive.
        if ((mask & (1 << 3)) != 0) return;
        if ((mask & (1 << 1)) != 0) {
            active = true;
            startX = x;
            startY = y;
            remaining = 0.3f;
            repeat = 0f;
        }
        if ((mask & (1 << 2)) != 0) active = false;
    }

    /** Advances the interval and emits the current drag delta when it expires. */
    public Event frame(final long now, final float x, final float y) {
        // Nanoseconds become seconds. The timestamp advances even while inactive, so a new hold
        // does not absorb idle time.
        final float delta = (now - frame) / 1_000_000_000f;
        frame = now;
        if (!active) return null;
        remaining -= delta;
        if (!(remaining < 0f)) return null;
        final float dx = startX - x;
        final float dy = startY - y;
        // repeat is 0, so after the first sample one is emitted every frame.
        remaining = repeat;
        // The delta is start minus current, so moving right gives a negative dx. A sample counts
        // as moved when either axis exceeds 5.
        return new Event(startX, startY, dx, dy, Math.abs(dx) > 5 || Math.abs(dy) > 5);
    }

    public record Event(float startX, float startY, float dx, float dy, boolean moved) {
    }
}
