/*
 * Hooks the game renderer so that the death camera state in BedrockCameraPosition, advanced by the
 * camera tick hook, decides whether hurt bobbing transforms the pose stack.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class MixinBedrockDeathCameraEffects {
    /**
     * Skips Java's hurt bobbing while Bedrock's default death camera is active.
     */
    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void retainNativeDeathOrientation(
            final CameraRenderState camera,
            final PoseStack poseStack,
            final CallbackInfo ci
    ) {
        // Checked without any camera or connection test; while the death camera is inactive,
        // vanilla bobbing runs as usual.
        if (BedrockCameraPosition.defaultDeathActive()) {
            ci.cancel();
        }
    }
}
