/*
 * Builds the matrices that place the first-person player model: an actor-wide turn for dying or
 * upside-down actors, and the root that maps model space to camera space.
 */
package com.viaversion.viafabricplus.bedrock.render;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Places the first-person player model relative to the camera. */
final class BedrockFirstPersonActor {
    private BedrockFirstPersonActor() {
    }

    /**
     * The actor-wide turn in blocks: a dying actor tips onto its side over 20 ticks, and one
     * named Dinnerbone or Grumm stands on its head.
     */
    static Matrix4f global(final int deathTime, final float partialTick, final String name, final float height) {
        final Matrix4f global = new Matrix4f();
        if (deathTime > 0) {
            // Example: deathTime 5 with partialTick 0 gives sqrt(4 / 20 * 1.6) = sqrt(0.32), about
            // 0.57, which is about 51 degrees; the min holds it at 90 degrees from deathTime 13.5
            // on.
            final float progress = Math.min(1.0F, (float) Math.sqrt((deathTime + partialTick - 1.0F) / 20.0F * 1.6F));
            global.rotateZ((float) Math.toRadians(progress * 90.0F));
        }
        // Lifting by height + 0.1 before the half turn about Z puts the flipped feet at height +
        // 0.1 and the head 0.1 above the original ground.
        if ("Dinnerbone".equals(name) || "Grumm".equals(name)) global.translate(0.0F, height + 0.1F, 0.0F).rotateZ((float) Math.PI);
        return global;
    }

    /**
     * Model space to camera space: the eye at the origin, the actor turn, the entity and script
     * scales, then model space, whose origin is 24 pixels above the feet with X and Y flipped.
     * pixelScale is the entity scale per model pixel; parts convert pixels to blocks themselves.
     */
    static Matrix4f root(final float eyeHeight, final float pixelScale, final Vector3f scriptScale, final boolean mirrored, final Matrix4f global) {
        // Multiplying by 16 turns the per-pixel scale into a per-block one; for example, 1/16
        // gives 1.
        final float scale = pixelScale * 16.0F;
        final Matrix4f root = new Matrix4f().translate(0.0F, -eyeHeight, 0.0F).mul(global)
            .scale(scale).scale(scriptScale).translate(0.0F, 1.5F, 0.0F).scale(-1.0F, -1.0F, 1.0F);
        // Mirroring negates X after all other steps, swapping the model's left and right sides.
        return mirrored ? root.scale(-1.0F, 1.0F, 1.0F) : root;
    }
}
