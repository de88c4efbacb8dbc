/*
 * Hooks the avatar renderer twice. Construction appends a BedrockEquippedAttachableLayer to each
 * new renderer. The end of extractRenderState writes the frame's Bedrock data into the render
 * state in a fixed order: GUI context, pitch, pose, body visibility, then attachables. All writes
 * go through the interfaces that MixinBedrockPlayerRenderState adds to AvatarRenderState, so the
 * casts depend on that mixin being applied.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockEquippedAttachableLayer;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every player renderer, the Bedrock ones included, the attachable layer, and fills each
 * player render state with its Bedrock pitch, pose, body visibility and attachables.
 */
@Mixin(AvatarRenderer.class)
public abstract class MixinBedrockPlayerRenderer {

    /**
     * The injection is at the constructor's return, so the layer is added after the layers the
     * constructor registers itself.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void bedrock$addAttachableLayer(final EntityRendererProvider.Context context, final boolean slim, final CallbackInfo ci) {
        final AvatarRenderer<?> renderer = (AvatarRenderer<?>) (Object) this;
        renderer.addLayer(new BedrockEquippedAttachableLayer(renderer));
    }

    /**
     * Runs after the vanilla state is filled. The pose is sampled before the attachables, which
     * empty the vanilla equipment they cover.
     */
    @Inject(
        method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
        at = @At("RETURN")
    )
    private void bedrock$extractNativeState(final Avatar entity, final AvatarRenderState state, final float partialTick, final CallbackInfo ci) {
        // A state extracted under a GUI actor context takes its pose first.
        BedrockGuiActorContext.extracted(state);
        // This call writes into the state directly, unlike the calls below, whose results are
        // stored through the setters.
        BedrockPlayerSkins.extractPitch(entity, state, partialTick);
        final BedrockPlayerAnimationState animation = (BedrockPlayerAnimationState) state;
        animation.bedrockAnimationPose(BedrockPlayerSkins.pose(entity, state, partialTick));
        // Visibility is looked up by the player's UUID alone, without the state or the partial
        // tick.
        animation.bedrockBodyVisibility(BedrockPlayerSkins.bodyVisibility(entity.getUUID()));
        ((BedrockPlayerAttachables.State) state).bedrockAttachables(BedrockPlayerAttachables.extract(entity, state, partialTick));
    }
}
