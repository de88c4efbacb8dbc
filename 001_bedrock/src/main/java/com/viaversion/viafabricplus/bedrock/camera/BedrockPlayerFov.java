/*
 * Multiplies a base FOV factor of 1 by flying, speed or slowness, swimming and bow-charge terms
 * when effects are enabled; scoping overrides the result.
 */
package com.viaversion.viafabricplus.bedrock.camera;

/**
 * Computes the player's field-of-view modifier from movement, effect and item-use state.
 */
public final class BedrockPlayerFov {
    private BedrockPlayerFov() {
    }

    public static float modifier(
            final boolean effects,
            final boolean flying,
            final float movementSpeed,
            final float walkingSpeed,
            final int slownessAmplifier,
            final float swimMultiplier,
            final boolean usingBow,
            final int useTicks,
            final boolean scoping
    ) {
        float modifier = 1.0f;
        if (effects) {
            if (flying) modifier = 1.1f;

            // A negative amplifier means no slowness, and the factor follows the speed ratio:
            // equal speeds give (1.2 + 1) / 2 = 1.1. Amplifier 2 gives 0.8, and the factor never
            // drops below 0.01.
            modifier *= slownessAmplifier < 0
                    ? (movementSpeed / walkingSpeed * 1.2f + 1.0f) * 0.5f
                    : Math.max(0.01f, slownessAmplifier * -0.1f + 1.0f);
            if (swimMultiplier > 1.0f) modifier *= 1.1f;
            if (usingBow) {
                final float charge = useTicks / 20.0f;
                final float squared = charge * charge;
                // Bow charge is squared over 20 ticks: 10 ticks give 0.25, for a factor of 0.9625;
                // 20 or more ticks give 0.85.
                modifier *= (squared > 1.0f ? 0.85f : Math.max(squared, 0.0f) * -0.15f + 1.0f);
            }
        }
        // Scoping returns 0.1 even when effects are disabled.
        return scoping ? 0.1f : modifier;
    }
}
