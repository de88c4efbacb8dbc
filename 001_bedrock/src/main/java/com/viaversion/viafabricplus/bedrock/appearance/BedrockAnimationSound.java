package com.viaversion.viafabricplus.bedrock.appearance;

/**
 * A sound an animation asks for: the short effect name the actor maps to a sound event, and the
 * locator it plays at (empty for the actor's position).
 */
public record BedrockAnimationSound(String effect, String locator) {
}
