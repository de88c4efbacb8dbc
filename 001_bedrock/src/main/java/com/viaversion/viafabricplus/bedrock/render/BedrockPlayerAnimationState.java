/*
 * Getter and setter pairs that store a pose of bone transforms keyed by name, plus a body
 * visibility, on the render state so they can be read back while drawing the same frame.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

/** Implemented by the player render state: the Bedrock pose and body visibility sampled for the frame. */
public interface BedrockPlayerAnimationState {
    Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose();

    BedrockActorAnimation.Visibility bedrockBodyVisibility();

    void bedrockAnimationPose(Map<String, BedrockBoneAnimation.Transform> pose);

    void bedrockBodyVisibility(BedrockActorAnimation.Visibility visibility);
}
