/*
 * Adds three per-frame Bedrock fields to every avatar render state: the bone pose, the body
 * visibility and the attachable surfaces. They are exposed through the BedrockPlayerAnimationState
 * and BedrockPlayerAttachables.State interfaces. MixinBedrockPlayerRenderer writes them after
 * vanilla extraction, and render code reads them back by casting the state to those interfaces.
 * The defaults are an empty pose, UNSPECIFIED visibility and an empty list, so a state never
 * filled holds no Bedrock data.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;

import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Every player render state carries the Bedrock pose, body visibility and attachables extracted
 * for its frame; a state nothing filled holds none of them.
 */
@Mixin(AvatarRenderState.class)
public abstract class MixinBedrockPlayerRenderState implements BedrockPlayerAnimationState, BedrockPlayerAttachables.State {

    /**
     * Maps a bone name to its transform. The setter stores the given map without copying it.
     */
    @Unique
    private Map<String, BedrockBoneAnimation.Transform> bedrock$pose = Map.of();

    @Unique
    private BedrockActorAnimation.Visibility bedrock$visibility = BedrockActorAnimation.Visibility.UNSPECIFIED;

    /**
     * The list starts as an immutable empty list, and the setter replaces the reference instead of
     * adding to it.
     */
    @Unique
    private List<BedrockPlayerAttachables.Surface> bedrock$attachables = List.of();

    @Override
    public Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose() {
        return bedrock$pose;
    }

    @Override
    public void bedrockAnimationPose(final Map<String, BedrockBoneAnimation.Transform> pose) {
        bedrock$pose = pose;
    }

    @Override
    public BedrockActorAnimation.Visibility bedrockBodyVisibility() {
        return bedrock$visibility;
    }

    @Override
    public void bedrockBodyVisibility(final BedrockActorAnimation.Visibility visibility) {
        bedrock$visibility = visibility;
    }

    @Override
    public List<BedrockPlayerAttachables.Surface> bedrockAttachables() {
        return bedrock$attachables;
    }

    @Override
    public void bedrockAttachables(final List<BedrockPlayerAttachables.Surface> surfaces) {
        bedrock$attachables = surfaces;
    }
}
