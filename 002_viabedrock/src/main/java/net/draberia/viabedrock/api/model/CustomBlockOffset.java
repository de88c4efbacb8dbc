/*
 * Turns a block position into a fixed offset per axis: at mixes the coordinates into a 64-bit
 * seed, and each Axis takes its own 16-bit slice of that seed and picks one of its steps.
 */
package net.draberia.viabedrock.api.model;

/**
 * A random per-position block offset. Each axis picks one of its steps between min and max from
 * a hash of the block position, so every client places the same block the same way.
 */
public record CustomBlockOffset(Axis x, Axis y, Axis z) {

    public static final CustomBlockOffset NONE = new CustomBlockOffset(new Axis(0.0F, 0.0F, 0L), new Axis(0.0F, 0.0F, 0L), new Axis(0.0F, 0.0F, 0L));

    public Offset at(final int blockX, final int blockY, final int blockZ) {
        // Multiplication binds tighter than ^, so each coordinate is scaled before the XOR; long
        // arithmetic wraps on overflow.
        long seed = blockX * 3129871L ^ blockZ * 116129781L ^ blockY;
        seed = seed * seed * 42317861L + seed * 11L;
        // Shifts of 16, 32 and 48 give each axis a different part of the seed.
        return new Offset(this.x.at(seed >>> 16), this.y.at(seed >>> 32), this.z.at(seed >>> 48));
    }

    /**
     * Steps 0 or 1 always give min. With n steps the values are min + (max - min) * k / (n - 1)
     * for k in 0..n-1; for example min 0, max 0.5 and 3 steps give 0, 0.25 or 0.5.
     */
    public record Axis(float min, float max, long steps) {
        float at(final long hash) {
            if (this.steps <= 1L || !(this.max > this.min)) return this.min;
            // The mask keeps 16 bits; with 4 steps, bits of 10 give step 2, so min -0.25 and max
            // 0.25 yield about 0.083.
            final long step = Long.remainderUnsigned(hash & 0xFFFFL, this.steps);
            return this.min + (this.max - this.min) * step / (this.steps - 1L);
        }
    }

    public record Offset(float x, float y, float z) {
    }
}
