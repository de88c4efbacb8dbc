/*
 * Extends the vanilla player model so it can switch between its ordinary parts and a single
 * animated Bedrock root. setupAnim first restores and poses the ordinary parts. When a Bedrock
 * pose or body visibility is present, it copies that humanoid pose into the animated model and
 * leaves only the animated root drawn. translateToHand and animatedDeformations check which mode
 * is active by comparing identities.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Matrix4f;

final class BedrockPlayerModel extends PlayerModel {
    /**
     * This is a caller-supplied mutable map that is rewritten on every pose; ordinary is an
     * immutable snapshot of its starting contents used to restore it.
     */
    private final Map<String, ModelPart> children;
    private final Map<String, ModelPart> ordinary;
    private final BedrockAnimatedModel animated;
    private final float handOffset;

    BedrockPlayerModel(ModelPart root, boolean slim, Map<String, ModelPart> children, BedrockAnimatedModel animated) {
        super(root, slim);
        this.children = children;
        ordinary = Map.copyOf(children);
        this.animated = animated;
        // Slim arms get a 1/32 block sideways shift when holding items on the animated skeleton.
        handOffset = slim ? 1.0F / 32.0F : 0.0F;
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        setupAnim(state, state instanceof BedrockPlayerAnimationState native_
            ? native_.bedrockBodyVisibility() : BedrockActorAnimation.Visibility.UNSPECIFIED);
    }

    void setupAnim(AvatarRenderState state, BedrockActorAnimation.Visibility visibility) {
        // The ordinary parts are restored before the vanilla pose so super.setupAnim poses them
        // even if the last frame was animated.
        children.clear();
        children.putAll(ordinary);
        super.setupAnim(state);
        Map<String, BedrockBoneAnimation.Transform> pose = state instanceof BedrockPlayerAnimationState native_
            ? native_.bedrockAnimationPose() : Map.of();
        // With no pose and no specified visibility the vanilla tree stays in place, so ordinary
        // player rendering is unchanged.
        if (pose.isEmpty() && !visibility.specified()) {
            return;
        }

        animated.pose(pose);
        animated.visibility(visibility);
        animated.copyHumanoidPose(this);
        children.clear();
        children.put("animated", animated.model().root());
    }

    @Override
    public void translateToHand(
        AvatarRenderState state,
        net.minecraft.world.entity.HumanoidArm arm,
        PoseStack poses
    ) {
        // A bone matrix is used only when the animated root is the active child; otherwise the
        // vanilla arm transform applies.
        Matrix4f matrix = children.get("animated") == animated.model().root()
            ? animated.boneMatrix(arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? "rightarm" : "leftarm")
            : null;
        if (matrix == null) {
            super.translateToHand(state, arm, poses);
            return;
        }

        root().translateAndRotate(poses);
        // Bone translations are in pixels and become blocks by dividing by 16, e.g. a bone at x=5
        // becomes 0.3125, plus 0.03125 for a slim right arm or minus it for the left.
        matrix.m30(matrix.m30() / 16.0F + (arm == net.minecraft.world.entity.HumanoidArm.RIGHT ? handOffset : -handOffset))
            .m31(matrix.m31() / 16.0F)
            .m32(matrix.m32() / 16.0F);
        poses.mulPose(matrix);
    }

    Map<String, Matrix4f> boneMatrices() {
        return animated.boneMatrices();
    }

    Map<String, Matrix4f> animatedDeformations() {
        // Null signals that no animated deformations apply to this frame.
        return children.get("animated") == animated.model().root() ? animated.deformations() : null;
    }
}
