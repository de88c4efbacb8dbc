/*
 * Adjusts GameRenderer.renderItemInHand for players with a native first-person appearance. The
 * hand projection is built with the field of view and near plane that BedrockPlayerSkins derives
 * from the avatar, the fluid at the camera and the partial tick. View bobbing is first offered to
 * BedrockPlayerSkins, and vanilla's bobbing runs only when it declines.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A player with a native first-person appearance sees the hands with the Bedrock projection and
 * view bobbing.
 */
@Mixin(GameRenderer.class)
public abstract class MixinBedrockFirstPersonView {

    @WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;getProjectionMatrix(FF)Lorg/joml/Matrix4f;"))
    private Matrix4f bedrock$handProjection(
        final GameRenderer renderer,
        final float fov,
        final float nearPlane,
        final Operation<Matrix4f> original,
        @Local(argsOnly = true) final float partialTick,
        @Local(argsOnly = true) final AvatarRenderState avatar
    ) {
        // A null projection means no native appearance applies, so vanilla's own field of view and
        // near plane are used. Otherwise, only those two arguments change, and vanilla still
        // builds the matrix.
        final BedrockPlayerSkins.FirstPersonProjection projection = BedrockPlayerSkins.firstPersonProjection(
            avatar, renderer.mainCamera().getFluidInCamera(), partialTick
        );
        return projection == null
            ? original.call(renderer, fov, nearPlane)
            : original.call(renderer, projection.fieldOfView(), projection.nearPlane());
    }

    @WrapOperation(method = "renderItemInHand", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/GameRenderer;bobView(Lcom/mojang/blaze3d/vertex/PoseStack;F)V"))
    private void bedrock$handBobbing(
        final GameRenderer renderer,
        final PoseStack poses,
        final float partialTick,
        final Operation<Void> original,
        @Local(argsOnly = true) final AvatarRenderState avatar
    ) {
        // firstPersonBobbing reports whether it handled the bobbing on the given pose stack, and
        // vanilla bobView runs only when it returns false.
        if (!BedrockPlayerSkins.firstPersonBobbing(avatar, poses, partialTick)) original.call(renderer, poses, partialTick);
    }
}
