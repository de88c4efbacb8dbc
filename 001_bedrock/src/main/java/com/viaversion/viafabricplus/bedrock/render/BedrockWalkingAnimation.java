/*
 * Keeps each value next to its previous-tick copy. tick saves the old values before advancing
 * them, and both sample and matrix interpolate from previous to current by the partial tick.
 */
package com.viaversion.viafabricplus.bedrock.render;

import org.joml.Matrix4f;

/**
 * A player's walked distance and view bob, advanced once per tick from its horizontal movement
 * and read interpolated for the walk_distance query and first-person bobbing.
 */
public final class BedrockWalkingAnimation {
    public final ViewBobbing viewBobbing = new ViewBobbing();
    private float distance;
    private float previousDistance;

    /// One tick: the distance grows by 0.6 of the horizontal step; the bob eases toward the step
    /// length (at most 0.1) on the ground and toward 0 in the air.
    public void tick(final double horizontalDistance, final boolean onGround) {
        this.previousDistance = this.distance;
        // From a distance of 1.0, a step of 0.25 gives 1.15.
        this.distance += (float) horizontalDistance * 0.6F;
        this.viewBobbing.previous = this.viewBobbing.bob;
        final float target = onGround ? Math.min(0.1F, (float) horizontalDistance) : 0.0F;
        // The bob eases 40% of the way per tick. From 0 with a 0.25 ground step, the target is 0.1
        // and the bob becomes 0.04.
        this.viewBobbing.bob += (target - this.viewBobbing.bob) * 0.4F;
    }

    public float sample(final float partialTick) {
        return this.previousDistance + (this.distance - this.previousDistance) * partialTick;
    }

    public interface Provider {
        BedrockWalkingAnimation bedrockWalkingAnimation();
    }

    public static final class ViewBobbing {
        private float bob;
        private float previous;

        /// The view sway at a walked distance: a sideways and downward swing with a matching roll
        /// and nod, scaled by the interpolated bob.
        public Matrix4f matrix(final float walked, final float partialTick) {
            // At bob 0.1 and walked 0.5 the phase is -π/2. That gives a sideways shift of -0.05,
            // no downward shift, and a -0.3° roll.
            final float bob = this.previous + (this.bob - this.previous) * partialTick;
            final float phase = -walked * (float) Math.PI;
            return new Matrix4f()
                .translate((float) Math.sin(phase) * bob * 0.5F, -Math.abs((float) Math.cos(phase) * bob), 0.0F)
                .rotateZ((float) Math.toRadians(Math.sin(phase) * bob * 3.0F))
                .rotateX((float) Math.toRadians(Math.abs(Math.cos(phase - 0.2F) * bob) * 5.0F));
        }
    }
}
