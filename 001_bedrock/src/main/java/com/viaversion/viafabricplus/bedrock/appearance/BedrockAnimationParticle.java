/*
 * Holds the particle cues that animations ask for; the class has no state and cannot be
 * instantiated, so it only encloses the Cue record.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

/**
 * Particle effects started by animations.
 */
public final class BedrockAnimationParticle {
    private BedrockAnimationParticle() {
    }

    /**
     * A particle an animation asks for: the short effect name the actor maps to a particle, the
     * locator, whether it follows the actor, and the script run before it starts (may be empty).
     */
    public record Cue(String effect, String locator, boolean bindToActor, String preEffectScript) {
    }
}
