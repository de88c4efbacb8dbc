/*
 * Draws Bedrock attachable models on players as a layer of the avatar renderer. For each
 * attachable surface in the player's render state, it submits one model draw. Each draw carries
 * the owner model's bone deformations and bone matrices, plus the surface's bindings, selection
 * and pose. The render type comes from the surface, and light is adjusted by the selection's
 * ignore-lighting flag.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Map;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/** Draws a player's Bedrock attachable models, posed by the player's animated bones. */
public final class BedrockEquippedAttachableLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    public BedrockEquippedAttachableLayer(AvatarRenderer<?> parent) {
        // The generic cast is unchecked, so the parent must render avatar states with a player
        // model.
        super((RenderLayerParent<AvatarRenderState, PlayerModel>) parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light,
                       AvatarRenderState state, float yaw, float pitch) {
        // Only states carrying Bedrock attachables are drawn, and spectators get none.
        if (!(state instanceof BedrockPlayerAttachables.State nativeState) || state.isSpectator) {
            return;
        }

        PlayerModel owner = BedrockPlayerSkins.equipmentOwner(state, getParentModel());
        // Deformations are computed once and shared by every surface, while bone matrices are
        // fetched anew for each draw below.
        Map<String, Matrix4f> deformations = BedrockAnimatedModel.deformations(owner);
        for (BedrockPlayerAttachables.Surface surface : nativeState.bedrockAttachables()) {
            collector.order(1).submitModel(
                    surface.model(), new BedrockPlayerAttachables.Draw(
                            deformations, BedrockAnimatedModel.boneMatrices(owner), surface.bindings(),
                            surface.selection(), surface.pose()), poses,
                    BedrockActorRenderTypes.forPlayer(surface.renderType()),
                    BedrockActorRenderTypes.lightCoords(light, surface.selection().ignoreLighting()),
                    OverlayTexture.NO_OVERLAY, state.outlineColor);
        }
    }
}
