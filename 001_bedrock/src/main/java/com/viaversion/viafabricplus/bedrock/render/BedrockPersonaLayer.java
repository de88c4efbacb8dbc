/*
 * Draws the persona surface model over the player model. submit() skips the surface when the
 * server hides the body, copies the state's animation into the surface model and chooses either
 * the native cutout material or a translucent vanilla type. submitHand() prepares one arm with
 * prepareHand() and always uses the native material. Native render types are cached once per
 * nether-lighting setting.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/// Renders the persona surface model over the player model.
final class BedrockPersonaLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    private final PlayerModel surfaceModel;
    private final Identifier surfaceTexture;
    /**
     * Holds at most two entries, one per nether-lighting setting.
     */
    private final Map<Boolean, RenderType> nativeMaterials = new HashMap<>();

    BedrockPersonaLayer(
        final AvatarRenderer<?> parent,
        final PlayerModel surfaceModel,
        final Identifier surfaceTexture
    ) {
        super(parent);
        this.surfaceModel = surfaceModel;
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void submit(
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final int packedLight,
        final AvatarRenderState state,
        final float yRot,
        final float xRot
    ) {
        // Skip the surface while the server hides the body.
        if (!BedrockPlayerSkins.serverBodyVisible(state)) return;
        surfaceModel.setupAnim(state);
        final RenderType nativeType;
        // The visibility argument comes from the state's invisibility flag; otherwise the same
        // texture is drawn with the translucent vanilla type.
        if (BedrockPlayerRenderer.usesNativeMaterial(state, !state.isInvisible, false)) {
            nativeType = BedrockActorRenderTypes.forPlayer(nativeMaterial());
        } else {
            nativeType = RenderTypes.entityTranslucent(surfaceTexture);
        }
        // Submitted in order group 1 with the state's outline color.
        collector.order(1).submitModel(
            surfaceModel,
            state,
            poseStack,
            nativeType,
            packedLight,
            OverlayTexture.NO_OVERLAY,
            state.outlineColor
        );
    }

    void submitHand(
        final PoseStack poseStack,
        final SubmitNodeCollector collector,
        final int packedLight,
        final boolean right,
        final boolean hasSleeve
    ) {
        // Unlike submit(), hand drawing always uses the native material.
        final ModelPart arm = prepareHand(surfaceModel, right, hasSleeve);
        collector.order(1).submitModelPart(
            arm,
            poseStack,
            nativeMaterial(),
            packedLight,
            OverlayTexture.NO_OVERLAY,
            null
        );
    }

    static ModelPart prepareHand(
        final PlayerModel model,
        final boolean right,
        final boolean hasSleeve
    ) {
        final ModelPart arm = right ? model.rightArm : model.leftArm;
        // Resets every part of the arm so rotations left by the last full-body setupAnim do not
        // carry into the hand.
        arm.getAllParts().forEach(ModelPart::resetPose);
        arm.visible = true;
        // Both sleeves are set, not only the one on the chosen arm.
        model.leftSleeve.visible = hasSleeve;
        model.rightSleeve.visible = hasSleeve;
        // Slight outward roll of both arms.
        model.leftArm.zRot = -0.1F;
        model.rightArm.zRot = 0.1F;
        return arm;
    }

    private RenderType nativeMaterial() {
        // The flag is read on every call, so a lighting change selects the other cached type
        // without rebuilding it.
        final boolean netherLighting = BedrockActorRenderTypes.usesNetherLighting();
        return nativeMaterials.computeIfAbsent(netherLighting, nether -> BedrockActorRenderTypes.create(
            List.of(surfaceTexture),
            BedrockActorMaterialDefinitions.Material.CUTOUT,
            false,
            1,
            BedrockActorUvTransform.IDENTITY,
            netherLighting
        ));
    }
}
