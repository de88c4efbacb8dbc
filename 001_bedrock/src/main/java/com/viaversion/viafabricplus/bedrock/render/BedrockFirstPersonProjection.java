/*
 * Computes the fixed first-person FOV, narrowed under water and during death.
 */
package com.viaversion.viafabricplus.bedrock.render;

/** The field of view of Bedrock's first-person arms and items, independent of the world FOV. */
final class BedrockFirstPersonProjection {
    private static final float FIELD_OF_VIEW = 70.0F;
    private static final float UNDERWATER_FIELD_OF_VIEW = 60.0F;

    private BedrockFirstPersonProjection() {
    }

    /// 70 degrees, narrowed to 60 under water when FOV effects are on; a dying player's view
    /// closes in over the 20 ticks of the death animation.
    static float fieldOfView(final boolean fovEffects, final boolean underwater, final boolean alive, final int deathTime, final float partialTick) {
        float fov = fovEffects && underwater ? UNDERWATER_FIELD_OF_VIEW : FIELD_OF_VIEW;
        if (!alive) {
            final float dying = Math.min(deathTime + partialTick, 20.0F);
            // Example: 20 ticks into dying, 1 - 500 / 520 is about 0.038, so the divisor is about
            // 1.077 and 70 degrees becomes about 65.
            fov /= (1.0F - 500.0F / (dying + 500.0F)) * 2.0F + 1.0F;
        }
        return fov;
    }
}
