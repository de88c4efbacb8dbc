/*
 * Intercepts the player turn in MouseHandler.turnPlayer and gives the same turn, converted to
 * degrees, to BedrockCameraPosition before the player itself turns.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The mouse turn also orbits the Bedrock follow camera, by the degrees the player turns.
 */
@Mixin(MouseHandler.class)
public abstract class MixinBedrockCameraTurn {

    @WrapOperation(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void bedrock$turnFollowCamera(final LocalPlayer player, final double yRot, final double xRot, final Operation<Void> original) {
        // Entity.turn turns by 0.15 degrees a unit.
        BedrockCameraPosition.turn((float) xRot * 0.15F, (float) yRot * 0.15F);
        // The player still turns by the original, unscaled amounts.
        original.call(player, yRot, xRot);
    }
}
