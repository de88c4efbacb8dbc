/*
 * Tracks elapsed seconds for a flip-book and turns them into the frame index to draw; position
 * returns that index and reset rewinds it to zero.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * Frame timing of a flip-book texture animation. Reversible books play back and forth.
 */
public final class NativeUiFlipbook {
    private final float fps;
    private final int frames;
    private final boolean looping;
    private final boolean reversible;
    private final boolean vertical;
    private float time;
    private int position;

    public NativeUiFlipbook(final float fps, final int frames, final boolean looping, final boolean reversible, final boolean vertical) {
        this.fps = fps;
        this.frames = frames;
        this.looping = looping;
        this.reversible = reversible;
        this.vertical = vertical;
    }

    /**
     * Returns false once a non-looping book has shown its last frame; it then stays on that frame.
     */
    public boolean advance(final float delta) {
        // A book that cannot step stays on its first frame; only a looping one keeps playing.
        if (this.frames <= 1 || this.fps <= 0.0F) return this.looping;
        this.time += delta;
        // A reversible book runs 0..n-1..1, a cycle of 2n - 2 frames.
        final int cycle = this.reversible ? 2 * this.frames - 2 : this.frames;
        // The step is recomputed from the total time, so the frame rate stays exact however delta
        // is split; at 10 fps, 0.35 s is step 3.
        final long step = (long) Math.floor(this.time * this.fps);
        if (!this.looping && step >= cycle) {
            // A finished reversible book rests on frame 0, where its back-and-forth run ends.
            this.position = this.reversible ? 0 : this.frames - 1;
            return false;
        }
        final int frame = (int) (step % cycle);
        // Example: four reversible frames give a cycle of 6, so steps 0 to 5 show frames 0, 1, 2,
        // 3, 2, 1.
        this.position = frame < this.frames ? frame : cycle - frame;
        return true;
    }

    public int frames() {
        return this.frames;
    }

    public float position() {
        return this.position;
    }

    public boolean vertical() {
        return this.vertical;
    }

    public void reset() {
        this.time = 0.0F;
        this.position = 0;
    }
}
