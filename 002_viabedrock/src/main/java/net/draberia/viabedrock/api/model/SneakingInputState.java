/*
 * Holds the sneaking speed scale from step to step. snapshot and restore copy both fields out and
 * back in together, so a saved state can be reinstated exactly.
 */
package net.draberia.viabedrock.api.model;

/**
 * The speed scale for sneaking input. The swift sneak level is read when a crouch or crawl begins
 * and kept until it ends, so changing leggings mid-crouch does not change the speed.
 */
public final class SneakingInputState {

    private static final float BASE = 0.3F;

    private float scale = BASE;
    /**
     * True when the previous step was crouching or crawling; while it stays true, the scale is not
     * recomputed.
     */
    private boolean latched;

    /**
     * Advances one step from the posture of the previous step. Each swift sneak level adds 0.15,
     * up to 1.0; for example level 2 gives 0.6.
     */
    public float advance(final PlayerPosture previous, final int swiftSneakLevel) {
        final boolean lowered = previous.sneaking() || previous.crawling();
        // Recomputed when the previous step was not lowered, and on the first lowered step after
        // an unlowered one. Negative levels count as 0. Level 4 gives 0.9, and level 5 reaches the
        // 1.0 cap because 0.3 + 0.75 = 1.05.
        if (!lowered || !this.latched) {
            this.scale = Math.min(1.0F, BASE + 0.15F * Math.max(0, swiftSneakLevel));
        }
        this.latched = lowered;
        return this.scale;
    }

    public Snapshot snapshot() {
        return new Snapshot(this.scale, this.latched);
    }

    public void restore(final Snapshot snapshot) {
        this.scale = snapshot.scale();
        this.latched = snapshot.latched();
    }

    public record Snapshot(float scale, boolean latched) {
    }
}
