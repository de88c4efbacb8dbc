/*
 * Computes per-corner and per-vertex lighting for custom block faces from a caller-supplied
 * Neighborhood that reports light, ambient and opacity for cell offsets. sample handles
 * axis-aligned faces: it reads the cell along the face normal, the four edge neighbours in the
 * face plane and the diagonals, then averages ambient per corner into a Face that can be shaded
 * bilinearly. perVertex tells whether a quad qualifies for per-vertex sampling, and sampleVertices
 * builds one Cache of the 3x3x3 cells around the quad and weights those cells per vertex by
 * inverse squared distance. Light values pack block light in the low byte and sky light in bits
 * 16-23, and they are merged per channel by CustomBlockLighting.maximumLight.
 */
package net.draberia.viabedrock.api.model;

public final class CustomBlockFaceLighting {

    /**
     * Indexed by Direction ordinal: the four in-plane directions in cyclic order. Each consecutive
     * pair, wrapping from the last to the first, meets at one face corner.
     */
    private static final CustomBlockCulling.Direction[][] SIDES = {
            {CustomBlockCulling.Direction.NORTH, CustomBlockCulling.Direction.WEST, CustomBlockCulling.Direction.SOUTH, CustomBlockCulling.Direction.EAST},
            {CustomBlockCulling.Direction.NORTH, CustomBlockCulling.Direction.EAST, CustomBlockCulling.Direction.SOUTH, CustomBlockCulling.Direction.WEST},
            {CustomBlockCulling.Direction.UP, CustomBlockCulling.Direction.WEST, CustomBlockCulling.Direction.DOWN, CustomBlockCulling.Direction.EAST},
            {CustomBlockCulling.Direction.UP, CustomBlockCulling.Direction.EAST, CustomBlockCulling.Direction.DOWN, CustomBlockCulling.Direction.WEST},
            {CustomBlockCulling.Direction.UP, CustomBlockCulling.Direction.SOUTH, CustomBlockCulling.Direction.DOWN, CustomBlockCulling.Direction.NORTH},
            {CustomBlockCulling.Direction.UP, CustomBlockCulling.Direction.NORTH, CustomBlockCulling.Direction.DOWN, CustomBlockCulling.Direction.SOUTH}
    };

    private CustomBlockFaceLighting() {
    }

    /**
     * Uses a 0.0005 tolerance: bound 0.9996 counts as outer for UP, while 0.01 does not count for
     * DOWN.
     */
    public static boolean outerPlane(final CustomBlockCulling.Direction direction, final float bound) {
        return direction.positive() ? bound >= 0.9995F : bound <= 0.0005F;
    }

    /**
     * Keeps the sky byte and raises the block byte to at least emission times 16, with emission
     * clamped to 0–15. Example: light 0xF00010 with emission 10 gives max(0x10, 0xA0), so the
     * result is 0xF000A0.
     */
    public static int withBlockEmission(final int light, final int emission) {
        return (light & 0xFF0000) | Math.max(light & 0xFF, Math.clamp(emission, 0, 15) << 4);
    }

    /**
     * The Face fields are filled in the corner index order built below, so corners[0..3] map to
     * lowerLower, upperLower, lowerUpper and upperUpper.
     */
    public static Face sample(final CustomBlockCulling.Direction direction, final boolean outer, final boolean sourceOpaque, final int sourceLight, final CustomBlockLighting material, final float directional, final Neighborhood neighborhood) {
        final int nx = step(direction, 0);
        final int ny = step(direction, 1);
        final int nz = step(direction, 2);
        final Sample normal = neighborhood.sample(nx, ny, nz);
        // An outer face of an opaque block takes its base light from the cell it faces; in every
        // other case the caller's sourceLight is used.
        final int baseLight = outer && sourceOpaque ? normal.light() : sourceLight;
        // Outer faces sample the layer of cells beyond the face, and inner faces sample the
        // block's own layer.
        final int px = outer ? nx : 0;
        final int py = outer ? ny : 0;
        final int pz = outer ? nz : 0;
        final CustomBlockCulling.Direction[] directions = SIDES[direction.ordinal()];
        final Sample[] sides = new Sample[4];
        for (int i = 0; i < 4; i++) {
            sides[i] = neighborhood.sample(px + step(directions[i], 0), py + step(directions[i], 1), pz + step(directions[i], 2));
        }
        final Corner[] corners = new Corner[4];
        for (int i = 0; i < 4; i++) {
            final int next = (i + 1) & 3;
            final int x = step(directions[i], 0) + step(directions[next], 0);
            final int y = step(directions[i], 1) + step(directions[next], 1);
            final int z = step(directions[i], 2) + step(directions[next], 2);
            // When both edge neighbours are opaque, the diagonal is not read and sides[next]
            // stands in for it.
            final Sample diagonal = sides[i].opaque() && sides[next].opaque()
                    ? sides[next] : neighborhood.sample(px + x, py + y, pz + z);
            final float ambient = (normal.ambient() + sides[i].ambient() + sides[next].ambient() + diagonal.ambient()) * 0.25F;
            // inner and outerAxis are the two in-plane axes: z and y for x faces, x and z for y
            // faces, x and y for z faces. Example for UP: NORTH+EAST gives x=1, z=-1, so index 1;
            // the four pairs fill indexes 1, 3, 2 and 0.
            final int inner = direction.axis() == 0 ? z : x;
            final int outerAxis = direction.axis() == 1 ? z : y;
            final int index = (inner > 0 ? 1 : 0) | (outerAxis > 0 ? 2 : 0);
            // Corner light is the per-channel maximum of the two edges, the diagonal and
            // baseLight. The shade applies the material's exponent and optional directional
            // dimming to the averaged ambient.
            corners[index] = new Corner(CustomBlockLighting.maximumLight(sides[i].light(), sides[next].light(), diagonal.light(), baseLight), material.shade(ambient, directional));
        }
        return new Face(corners[0], corners[1], corners[2], corners[3]);
    }

    /**
     * True when the material's ambient occlusion is non-zero and the diagonal from positions[0] to
     * positions[2] has squared length at most 3.515625, which is a length of 1.875 or less.
     */
    public static boolean perVertex(final CustomBlockLighting material, final float[][] positions) {
        final float x = positions[0][0] - positions[2][0];
        final float y = positions[0][1] - positions[2][1];
        final float z = positions[0][2] - positions[2][2];
        return material.ambientOcclusion() != 0.0F && x * x + y * y + z * z <= 3.515625F;
    }

    public static Vertex[] sampleVertices(final float[][] positions, final float[] normal, final Neighborhood neighborhood) {
        // The centroid is nudged 0.01 along the normal before flooring, so a face lying on a cell
        // boundary picks the cell in front of it. Example: centroid (0.5, 1.0, 0.5) with normal
        // (0, 1, 0) floors to cell (0, 1, 0).
        final float bias = 0.01F;
        final int ox = (int) Math.floor((positions[0][0] + positions[1][0] + positions[2][0] + positions[3][0]) * 0.25F + normal[0] * bias);
        final int oy = (int) Math.floor((positions[0][1] + positions[1][1] + positions[2][1] + positions[3][1]) * 0.25F + normal[1] * bias);
        final int oz = (int) Math.floor((positions[0][2] + positions[1][2] + positions[2][2] + positions[3][2]) * 0.25F + normal[2] * bias);
        // One cache serves all four vertices, so the neighbourhood is read at most 27 times per
        // quad.
        final Cache cache = Cache.build(ox, oy, oz, neighborhood);
        final Vertex[] vertices = new Vertex[4];
        for (int i = 0; i < 4; i++) {
            vertices[i] = cache.vertex(ox, oy, oz, positions[i], normal);
        }
        return vertices;
    }

    /**
     * Returns 1 or -1 on the direction's own axis and 0 on the other two.
     */
    private static int step(final CustomBlockCulling.Direction direction, final int axis) {
        return direction.axis() == axis ? (direction.positive() ? 1 : -1) : 0;
    }

    @FunctionalInterface
    public interface Neighborhood {

        Sample sample(int x, int y, int z);
    }

    public record Sample(int light, float ambient, boolean opaque) {
    }

    public record Corner(int light, float shade) {
    }

    /**
     * lower and upper refer to the inner and outer in-plane axes, in that order.
     */
    public record Face(Corner lowerLower, Corner upperLower, Corner lowerUpper, Corner upperUpper) {

        public Corner corner(final boolean upperInner, final boolean upperOuter) {
            return upperOuter ? (upperInner ? upperUpper : lowerUpper) : (upperInner ? upperLower : lowerLower);
        }

        /**
         * inner and outer are fractions from 0 to 1 along those axes.
         */
        public float shade(final float inner, final float outer) {
            return CustomBlockLighting.interpolate(this.lowerLower.shade(), this.upperLower.shade(), this.lowerUpper.shade(), this.upperUpper.shade(), inner, outer);
        }
    }

    public record Vertex(int light, float ambient) {
    }

    /**
     * Light and ambient samples of the 3x3x3 cells around a vertex origin. Opaque cells contribute
     * their ambient value but no light.
     */
    private record Cache(int lightMask, int skipMask, int[] lights, float[] ambient) {

        /**
         * Offsets relative to origin minus one, listed as face neighbours, then edge neighbours,
         * then corners. Slot i+1 of lights and ambient and bit i+1 of both masks belong to
         * OFFSETS[i]; slot and bit 0 belong to the centre.
         */
        private static final int[][] OFFSETS = {
                {0, 1, 1}, {1, 1, 0}, {1, 0, 1}, {1, 2, 1}, {1, 1, 2}, {2, 1, 1},
                {0, 1, 0}, {0, 0, 1}, {0, 2, 1}, {0, 1, 2}, {1, 0, 0}, {1, 2, 0},
                {1, 0, 2}, {1, 2, 2}, {2, 1, 0}, {2, 0, 1}, {2, 2, 1}, {2, 1, 2},
                {0, 0, 0}, {0, 2, 0}, {0, 0, 2}, {0, 2, 2}, {2, 0, 0}, {2, 2, 0},
                {2, 0, 2}, {2, 2, 2}
        };
        /**
         * Each entry is a bit mask checked against the bits already set. A cell is dropped once
         * every bit in its mask is marked, so only earlier cells can cause a skip.
         */
        private static final int[] DEPENDENCIES = {
                1, 1, 1, 1, 1, 1,
                6, 10, 18, 34, 12, 20,
                40, 48, 68, 72, 80, 96,
                2432, 4736, 9472, 17920, 100352, 167936,
                335872, 409600
        };
        /**
         * NORMAL_BIAS shifts the front-facing test 0.45 along the normal. RADIUS_SQUARED keeps
         * only cells whose centres lie within 1.5 of the vertex. WEIGHT_EPSILON keeps
         * inverse-distance weights finite when a centre coincides with the vertex.
         */
        private static final float NORMAL_BIAS = 0.45F;
        private static final float CENTER_WEIGHT = Float.intBitsToFloat(1068134526);
        private static final float RADIUS_SQUARED = 2.25F;
        private static final float WEIGHT_EPSILON = 0.001F;

        private static Cache build(final int ox, final int oy, final int oz, final Neighborhood neighborhood) {
            final int[] lights = new int[27];
            final float[] ambient = new float[27];
            final Sample center = neighborhood.sample(ox, oy, oz);
            ambient[0] = center.ambient();
            if (center.opaque()) {
                // The masks mark every cell as lightless and every cell except the centre as
                // skipped, so only the centre's ambient can contribute.
                return new Cache(-1, -2, lights, ambient);
            }
            lights[0] = center.light();
            int lightMask = 0;
            int skipMask = 0;
            for (int i = 0; i < OFFSETS.length; i++) {
                final int bit = 1 << (i + 1);
                // A cell whose bounding cells are all opaque or skipped is never read, and it
                // counts as both skipped and lightless.
                if ((DEPENDENCIES[i] & ~lightMask) == 0) {
                    skipMask |= bit;
                    lightMask |= bit;
                    continue;
                }
                final Sample sample = neighborhood.sample(ox - 1 + OFFSETS[i][0], oy - 1 + OFFSETS[i][1], oz - 1 + OFFSETS[i][2]);
                ambient[i + 1] = sample.ambient();
                // Opaque cells keep their ambient value, but they are marked in lightMask so their
                // light is ignored.
                if (sample.opaque()) {
                    lightMask |= bit;
                } else {
                    lights[i + 1] = sample.light();
                }
            }
            return new Cache(lightMask, skipMask, lights, ambient);
        }

        /**
         * skip starts from the cache's mask and grows as cells are ruled out for this vertex.
         */
        private Vertex vertex(final int ox, final int oy, final int oz, final float[] position, final float[] normal) {
            final float px = position[0];
            final float py = position[1];
            final float pz = position[2];
            final float nx = normal[0];
            final float ny = normal[1];
            final float nz = normal[2];
            final float bx = nx * NORMAL_BIAS;
            final float by = ny * NORMAL_BIAS;
            final float bz = nz * NORMAL_BIAS;
            int skip = this.skipMask;
            int light = 0;
            float total = 0.0F;
            float weights = 0.0F;
            // The centre counts when the vector from the vertex to the centre, biased along the
            // normal, has a non-negative dot product with the normal.
            if ((skip & 1) == 0
                    && 0.0F <= (oz + 0.5F - pz + bz) * nz + (ox + 0.5F - px + bx) * nx + (oy + 0.5F - py + by) * ny) {
                if ((this.lightMask & 1) == 0) {
                    light = this.lights[0];
                }
                total = this.ambient[0] * CENTER_WEIGHT + 0.0F;
                weights = CENTER_WEIGHT;
            }
            for (int i = 0; i < OFFSETS.length; i++) {
                final int bit = 1 << (i + 1);
                if ((skip & bit) != 0) {
                    continue;
                }
                // Cells whose bounding cells are all skipped for this vertex are skipped as well,
                // and so are cells beyond the radius. Both kinds are added to skip, so later cells
                // that depend on them also drop out.
                if ((DEPENDENCIES[i] & ~skip) != 0) {
                    final float dy = OFFSETS[i][1] + oy - 1 + 0.5F - py;
                    final float dz = OFFSETS[i][2] + oz - 1 + 0.5F - pz;
                    final float dx = OFFSETS[i][0] + ox - 1 + 0.5F - px;
                    final float distance = dz * dz + dx * dx + dy * dy;
                    if (distance <= RADIUS_SQUARED) {
                        // A cell within range but behind the face is ignored without being added
                        // to skip. Example weight: a squared distance of 0.75 gives 1/0.751, about
                        // 1.33.
                        if (0.0F <= (dz + bz) * nz + (dx + bx) * nx + (dy + by) * ny) {
                            if ((this.lightMask & bit) == 0) {
                                light = CustomBlockLighting.maximumLight(light, this.lights[i + 1], 0, 0);
                            }
                            final float weight = 1.0F / (distance + WEIGHT_EPSILON);
                            weights += weight;
                            total += weight * this.ambient[i + 1];
                        }
                        continue;
                    }
                }
                skip |= bit;
            }
            // With no contributing cell the ambient is 0; the result is clamped to [0, 1].
            final float ambient = weights != 0.0F ? total / weights : 0.0F;
            return new Vertex(light, Math.min(Math.max(ambient, 0.0F), 1.0F));
        }
    }
}
