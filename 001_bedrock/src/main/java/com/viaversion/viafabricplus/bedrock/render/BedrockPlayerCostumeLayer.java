/*
 * Draws each costume surface listed for the player's state. Each surface gets its own Draw wrapper
 * holding the state and that surface's visibility rules, which animates the surface model. The
 * model is then submitted in order group 1 with the player variant of its render type, light
 * adjusted by the surface's ignore-lighting flag and the state's outline color.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;

final class BedrockPlayerCostumeLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    BedrockPlayerCostumeLayer(final AvatarRenderer<?> parent) {
        super(parent);
    }

    @Override
    public void submit(
        final PoseStack poses,
        final SubmitNodeCollector collector,
        final int light,
        final AvatarRenderState state,
        final float yaw,
        final float pitch
    ) {
        for (final BedrockPlayerSkins.CostumeSurface surface : BedrockPlayerSkins.costumes(state)) {
            // A fresh wrapper for each surface, so each model applies only its own visibility
            // rules.
            final BedrockPlayerCostumeModel.Draw draw = new BedrockPlayerCostumeModel.Draw(state, surface.visibility());
            surface.model().setupAnim(draw);
            collector.order(1).submitModel(
                surface.model(),
                draw,
                poses,
                BedrockActorRenderTypes.forPlayer(surface.renderType()),
                BedrockActorRenderTypes.lightCoords(light, surface.ignoreLighting()),
                OverlayTexture.NO_OVERLAY,
                state.outlineColor
            );
        }
    }
}
