/*
 * Applies the server's Bedrock air fog at two points in the fog renderer. After the fog
 * environment's setupFog has filled the frame's FogData, BedrockFog.applyDistance sets the
 * distances from the server's fog. computeFogColor then takes the server colour in place of the
 * environment's base colour, so the effects applied afterwards still act on it. When
 * BedrockFog.air finds no air fog for the camera and level, the colour stays as vanilla computed
 * it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.draberia.viabedrock.api.model.FogState;

import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the server's Bedrock air fog: its distances once the fog environment has set up the
 * frame's fog, and its colour as the base colour, so blindness, darkness and night vision still
 * act on it.
 */
@Mixin(FogRenderer.class)
public abstract class MixinBedrockServerFog {

    /**
     * The injection is placed after the environment call rather than at HEAD, so the vanilla
     * values already exist and the server's distances are written over them rather than under
     * them.
     */
    @Inject(
        method = "setupFog",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;setupFog", shift = At.Shift.AFTER)
    )
    private void bedrock$applyServerFogDistance(
        final CallbackInfoReturnable<Vector4f> cir,
        @Local final FogData fog,
        @Local(argsOnly = true) final Camera camera,
        @Local(argsOnly = true) final ClientLevel level,
        @Local(argsOnly = true) final int renderDistance
    ) {
        // The render distance comes in chunks; the fog works in blocks.
        BedrockFog.applyDistance(fog, camera, level, renderDistance * 16.0F);
    }

    @ModifyExpressionValue(
        method = "computeFogColor",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;getBaseColor")
    )
    private int bedrock$serverFogColor(
        final int original,
        @Local(argsOnly = true) final Camera camera,
        @Local(argsOnly = true) final ClientLevel level
    ) {
        final FogState.Distance air = BedrockFog.air(camera, level);
        if (air == null) return original;
        // The colour is derived from the server's fog colour, the current dimension from the
        // lightmap extractor and the level's day time, and comes back as float channels that the
        // packing below scales from 0–1 to 0–255.
        final Vector3f rgb = BedrockFog.color(air.color(), BedrockLightmapExtractor.dimension(Minecraft.getInstance()), level.getDayTime());
        // Keeps the base colour's alpha; each channel is rounded to 8 bits.
        return original & 0xFF000000 | Math.round(rgb.x * 255.0F) << 16 | Math.round(rgb.y * 255.0F) << 8 | Math.round(rgb.z * 255.0F);
    }
}
