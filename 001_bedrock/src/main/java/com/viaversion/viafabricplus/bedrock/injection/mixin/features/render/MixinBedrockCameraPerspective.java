/*
 * Passes every result of Options.getCameraType to BedrockCameraPosition.perspective, which
 * receives the player's chosen perspective and returns the one the game uses.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.CameraType;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The perspective the game renders with follows the Bedrock camera: the server's camera mode, or
 * the death camera, replaces the player's chosen one.
 */
@Mixin(Options.class)
public abstract class MixinBedrockCameraPerspective {

    /**
     * As a return-value hook on Options, this affects every caller of getCameraType, not only the
     * renderer.
     */
    @ModifyReturnValue(method = "getCameraType", at = @At("RETURN"))
    private CameraType bedrock$serverPerspective(final CameraType local) {
        return BedrockCameraPosition.perspective(local);
    }
}
