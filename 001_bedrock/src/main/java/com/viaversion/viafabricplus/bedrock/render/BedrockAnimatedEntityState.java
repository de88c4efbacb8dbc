/*
 * Exposes a sampled bone pose and visibility, which EntityModel.setupAnim applies when a render
 * state implements this interface.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

/** A render state carrying a sampled Bedrock pose, read by the models BedrockGeometry.entityModel builds. */
public interface BedrockAnimatedEntityState {
    Map<String, BedrockBoneAnimation.Transform> pose();

    BedrockActorAnimation.Visibility visibility();
}
