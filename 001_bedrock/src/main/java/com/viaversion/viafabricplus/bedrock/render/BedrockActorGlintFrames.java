/*
 * Records the glint parameters for the current render frame so other code can read them back
 * through `current` until the frame is cleared.
 */
package com.viaversion.viafabricplus.bedrock.render;

/// Holds the glint frame begun for the current render frame. Frame times are
/// measured with the monotonic clock from class initialization.
public final class BedrockActorGlintFrames {
    private static final long STARTED = System.nanoTime();
    /**
     * Volatile, so a frame set by `begin` is visible to any thread that later calls `current`.
     */
    private static volatile Frame current;

    private BedrockActorGlintFrames() {
    }

    public static Frame begin(final float speed, final float strength) {
        return begin((System.nanoTime() - STARTED) / 1_000_000_000F, speed, strength);
    }

    /**
     * Takes an explicit time in seconds, so it can be called without reading the clock.
     */
    static Frame begin(final float seconds, final float speed, final float strength) {
        final Frame frame = new Frame(seconds, speed, strength);
        current = frame;
        return frame;
    }

    public static Frame current() {
        return current;
    }

    public static void clear() {
        current = null;
    }

    public record Frame(float seconds, float speed, float strength) {
        /**
         * The tile color is white, with tile alpha -1 for the nether and 1 otherwise.
         */
        public BedrockActorGlint sample(final boolean nether, final float scaleU, final float scaleV) {
            return BedrockActorGlint.sample(this.seconds, this.speed, this.strength, scaleU, scaleV, 1F, 1F, 1F, nether ? -1F : 1F);
        }
    }
}
