/*
 * Turns an 8-bit coverage bitmap into an 8-bit signed distance field. The bitmap is padded by one
 * empty pixel, then placed in a float grid with a further 4-cell margin. Pixels where coverage
 * crosses the midpoint become seeds, each given a subpixel distance estimated from its coverage
 * gradient. Two raster passes then propagate the nearest-edge vectors through left(), right() and
 * update(). The output is 8 pixels larger in each dimension, so source pixel (x, y) lands at (x +
 * 4, y + 4), with rows padded to a multiple of four bytes.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

/** Builds a signed distance field from glyph coverage by dead-reckoning distance propagation. */
public final class OreUiDistanceField {
    private OreUiDistanceField() {
    }

    /**
     * stride is width rounded up to a multiple of four, and pixels holds stride * height bytes.
     */
    public record Field(int width, int height, int stride, byte[] pixels) {
    }

    /**
     * The source rows must be tightly packed, because pitch must equal width. For example, a 10 by
     * 12 bitmap must be exactly 120 bytes.
     */
    public static Field generate(byte[] source, int width, int height, int pitch) {
        if (width <= 0 || height <= 0 || width > 2048 || height > 2048 || pitch != width
            || source.length != pitch * height) {
            throw new IllegalArgumentException("Invalid OreUI distance-field source");
        }
        // The empty border means a glyph touching the bitmap edge still meets zero coverage, so
        // its outline is marked as an edge.
        int sw = width + 2, sh = height + 2;
        byte[] padded = new byte[sw * sh];
        for (int y = 0; y < height; y++) System.arraycopy(source, y * pitch, padded, (y + 1) * sw + 1, width);
        width = sw;
        height = sh;

        // The margin keeps every neighbour read at i ± w ± 1 in bounds during seeding and
        // propagation. Margin cells keep zero coverage and are never seeds.
        int w = width + 8, h = height + 8;
        float[] a = new float[w * h], d = new float[w * h], dx = new float[a.length], dy;
        dy = new float[a.length];
        boolean[] edge = new boolean[a.length];
        // These are the 8 neighbour offsets, as paired x and y entries.
        int[] nx = {-1, 1, -1, 0, 1, -1, 0, 1}, ny = {0, 0, -1, -1, -1, 1, 1, 1};
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            int sample = Byte.toUnsignedInt(padded[y * width + x]);
            int index = (y + 4) * w + x + 4;
            // Full coverage maps to exactly 1, rather than to 255 multiplied by the rounded
            // reciprocal.
            a[index] = sample == 255 ? 1F : sample * INV_255;
            for (int i = 0; i < 8; i++) {
                int px = x + nx[i], py = y + ny[i];
                int other = px < 0 || px >= width || py < 0 || py >= height ? 0
                    : Byte.toUnsignedInt(padded[py * width + px]);
                // A pixel is a seed where coverage crosses the half threshold, or
                // where two partially covered pixels below it meet.
                boolean fill = sample >= 128, neighborFill = other >= 128;
                if (fill != neighborFill || (!fill && sample != 0 && other != 0)) {
                    edge[index] = true;
                    break;
                }
            }
        }

        // Every cell starts with the vector (1000, 1000), whose squared length is 2,000,000, so
        // the incremental updates below stay consistent. Only seeds are then replaced.
        for (int i = 0; i < a.length; i++) {
            d[i] = 2_000_000F;
            dx[i] = 1000F;
            dy[i] = 1000F;
            if (!edge[i]) continue;
            // A 3 by 3 coverage gradient, with heavier weight on the direct horizontal and
            // vertical taps. Seeds lie inside the margin, so all taps are valid.
            float gx = a[i - w + 1] - a[i - w - 1] + SQRT_2 * a[i + 1] - SQRT_2 * a[i - 1]
                + a[i + w + 1] - a[i + w - 1];
            float gy = a[i + w - 1] - a[i - w - 1] + SQRT_2 * a[i + w]
                - SQRT_2 * a[i - w] + a[i + w + 1] - a[i - w + 1];
            // A near-zero gradient is left unnormalized. edgeDistance then treats it as
            // axis-aligned and returns 0.5 minus the coverage.
            if (Math.abs(gx) > EPSILON || Math.abs(gy) > EPSILON) {
                float len = 1F / sqrt(gx * gx + gy * gy);
                gx *= len;
                gy *= len;
            }
            // For seeds, dx and dy hold the vector along the gradient, and d holds its squared
            // length.
            float distance = edgeDistance(gx, gy, a[i]);
            dx[i] = distance * gx;
            dy[i] = distance * gy;
            d[i] = distance * distance;
        }

        // This is the forward pass. Each non-seed cell tries its up-left, up and up-right
        // neighbours and then its left neighbour, and a right-to-left sweep then tries its right
        // neighbour. A candidate is |v + o|² = d + 2v·o + |o|². For up-left, o = (-1, -1), which
        // gives d - 2(dx + dy - 1).
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                if (edge[i]) continue;
                int s = i - w - 1;
                float trialDx = dx[s], trialDy = dy[s], t = trialDy + trialDx - 1F;
                update(i, s, d[s] - (t + t), -1F, -1F, d, dx, dy);
                s = i - w;
                trialDy = dy[s];
                update(i, s, d[s] - (trialDy + trialDy) + 1F, 0F, -1F, d, dx, dy);
                s = i - w + 1;
                trialDx = dx[s];
                trialDy = dy[s];
                t = trialDx - trialDy + 1F;
                update(i, s, t + t + d[s], 1F, -1F, d, dx, dy);
                left(i, d, dx, dy);
            }
            for (int x = w - 2; x >= 1; x--) {
                int i = y * w + x;
                if (!edge[i]) right(i, d, dx, dy);
            }
        }
        // This is the backward pass, from row h - 2 up to row 1. Each row first sweeps left to
        // right using left neighbours, then right to left using the right neighbour and the three
        // cells below.
        int i = (h - 2) * w + 1;
        for (int y = 0; y < h - 2; y++, i -= w) {
            for (int x = 0, j = i; x < w - 2; x++, j++) if (!edge[j]) left(j, d, dx, dy);
            for (int x = 0, j = i + w - 3; x < w - 2; x++, j--) {
                if (edge[j]) continue;
                right(j, d, dx, dy);
                int s = j + w - 1;
                float trialDx = dx[s], trialDy = dy[s], t = trialDx - trialDy - 1F;
                update(j, s, d[s] - (t + t), -1F, 1F, d, dx, dy);
                s = j + w;
                trialDy = dy[s];
                update(j, s, trialDy + trialDy + d[s] + 1F, 0F, 1F, d, dx, dy);
                s = j + w + 1;
                trialDx = dx[s];
                trialDy = dy[s];
                t = trialDx + trialDy + 1F;
                update(j, s, t + t + d[s], 1F, 1F, d, dx, dy);
            }
        }

        // Only the outermost margin ring is dropped, so the output is the source size plus 8.
        width = w - 2;
        height = h - 2;
        // Rows are padded to a multiple of four bytes.
        int aligned = (width + 3) & ~3;
        byte[] pixels = new byte[aligned * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            // Cells with more than half coverage are inside, and their distance is made negative.
            // Values are clamped at ±SDF_EXTENT and mapped linearly in between, so larger bytes
            // mean deeper inside.
            float distance = sqrt(d[(y + 1) * w + x + 1]);
            if (a[(y + 1) * w + x + 1] > .5F) distance = -distance;
            int value = distance <= -SDF_EXTENT ? 255
                : distance > SDF_EXTENT ? 0
                    : (int) ((SDF_EXTENT - distance) * SDF_STRENGTH / SDF_EXTENT);
            pixels[y * aligned + x] = (byte) value;
        }
        return new Field(width, height, aligned, pixels);
    }

    /**
     * The left neighbour gives offset (-1, 0), so the candidate is d - 2dx + 1.
     */
    private static void left(int i, float[] d, float[] dx, float[] dy) {
        int s = i - 1;
        float trialDx = dx[s];
        update(i, s, d[s] - (trialDx + trialDx) + 1F, -1F, 0F, d, dx, dy);
    }

    /**
     * The right neighbour gives offset (1, 0), so the candidate is d + 2dx + 1.
     */
    private static void right(int i, float[] d, float[] dx, float[] dy) {
        int s = i + 1;
        float trialDx = dx[s];
        update(i, s, trialDx + trialDx + d[s] + 1F, 1F, 0F, d, dx, dy);
    }

    /**
     * A strict less-than keeps the earlier winner on ties. The stored vector is the source's
     * vector plus the step, so later cells can extend it.
     */
    private static void update(int i, int source, float distance,
                               float offsetX, float offsetY, float[] d, float[] dx, float[] dy) {
        if (distance < d[i]) {
            d[i] = distance;
            dx[i] = dx[source] + offsetX;
            dy[i] = dy[source] + offsetY;
        }
    }

    /**
     * Estimates the distance from the pixel centre to the edge line, given a unit gradient and the
     * coverage d. The estimate depends on whether the line cuts a corner of the pixel or crosses
     * it fully. With an axis-aligned gradient, coverage 0.5 gives 0 and coverage 0.25 gives 0.25.
     */
    private static float edgeDistance(float x, float y, float d) {
        if (Math.abs(x) <= EPSILON || Math.abs(y) <= EPSILON) return .5F - d;
        float largest = Math.max(Math.abs(x), Math.abs(y));
        float smallest = Math.min(Math.abs(x), Math.abs(y));
        float p = smallest * .5F, q = largest * d;
        if (p <= q) {
            float r = largest - p;
            if (r <= q) return sqrt((largest + largest) * smallest * (1F - d)) - (smallest + largest) * .5F;
            return (.5F - d) * largest;
        }
        return (largest + smallest) * .5F - sqrt((largest + largest) * smallest * d);
    }

    private static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    /** 4 pixels on each side before 8-bit quantization, normalized by the extent below. */
    private static final float SDF_EXTENT = Float.intBitsToFloat(0x40800000);
    /** Reciprocal of 255, avoiding a division per pixel. */
    private static final float INV_255 = Float.intBitsToFloat(0x3b808080);
    /** Output scale; a distance of zero maps to this value. */
    private static final float SDF_STRENGTH = Float.intBitsToFloat(0x43000000);
    /**
     * This is the weight on the direct neighbour taps in the seed gradient.
     */
    private static final float SQRT_2 = Float.intBitsToFloat(0x3FB504F3);
    /**
     * Gradient components at or below this size count as zero, both for normalizing and for the
     * axis-aligned case in edgeDistance.
     */
    private static final float EPSILON = 1E-3F;
}
