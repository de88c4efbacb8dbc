/*
 * Adjusts FogRenderer.computeFogColor when blindness and night vision overlap. Three wrapped calls
 * share one LocalRef within each computeFogColor invocation. The darkness call stores a squared
 * visibility, the nightVisionScale call multiplies night vision strength by it, and the second
 * Math.max call floors its result at 1/255. When the conditions fail the ref stays null, and the
 * other two hooks return vanilla's values.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapExtractor;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.fog.environment.BlindnessFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.draberia.viabedrock.protocol.data.enums.Dimension;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FogRenderer.class)
public abstract class MixinBedrockVisionFog {

    /**
     * When blindness and night vision are both active (without darkness, outside fluids, in the
     * overworld), records the squared remaining visibility so the night vision strength and the
     * colour normalization below can be adjusted.
     */
    @WrapOperation(
            method = "computeFogColor",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/fog/environment/FogEnvironment;getModifiedDarkness(Lnet/minecraft/world/entity/LivingEntity;FF)F"
            )
    )
    private float captureBlindnessVisibility(
            final FogEnvironment environment,
            final LivingEntity camera,
            final float y,
            final float levelDarkness,
            final Operation<Float> original,
            @Local(argsOnly = true) final Camera cameraState,
            @Share("blindnessVisibility") final LocalRef<Float> visibility
    ) {
        // Vanilla's darkness is always computed and returned unchanged; it is only read here.
        final float modifiedDarkness = original.call(environment, camera, y, levelDarkness);
        if (environment instanceof BlindnessFogEnvironment
                && camera.hasEffect(MobEffects.NIGHT_VISION)
                && !camera.hasEffect(MobEffects.DARKNESS)
                && cameraState.getFluidInCamera() == FogType.NONE
                && BedrockLightmapExtractor.dimension(Minecraft.getInstance()) == Dimension.OVERWORLD) {
            // A darkness of 0.25 gives a factor of 0.75 and a stored visibility of 0.5625.
            final float visibilityFactor = 1.0F - modifiedDarkness;
            visibility.set(visibilityFactor * visibilityFactor);
        }
        return modifiedDarkness;
    }

    @WrapOperation(
            method = "computeFogColor",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/renderer/GameRenderer;nightVisionScale(Lnet/minecraft/world/entity/LivingEntity;F)F"
            )
    )
    private float fadeNightVision(
            final LivingEntity camera,
            final float partialTicks,
            final Operation<Float> original,
            @Share("blindnessVisibility") final LocalRef<Float> visibility
    ) {
        final float strength = original.call(camera, partialTicks);
        // A strength of 1.0 with visibility 0.5625 becomes 0.5625; with nothing stored, strength
        // is returned as-is.
        return visibility.get() == null ? strength : strength * visibility.get();
    }

    /**
     * Targets the second Math.max call in computeFogColor (ordinal 1).
     */
    @WrapOperation(
            method = "computeFogColor",
            at = @At(
                    value = "INVOKE",
                    target = "Ljava/lang/Math;max(FF)F",
                    ordinal = 1
            )
    )
    private float boundBlindnessNormalization(
            final float a,
            final float b,
            final Operation<Float> original,
            @Share("blindnessVisibility") final LocalRef<Float> visibility
    ) {
        final float native255Minimum = 1.0F / 255.0F;

        if (visibility.get() == null) {
            return original.call(a, b);
        }

        // With a visibility stored, a result of 0 from the original max is raised to 1/255, about
        // 0.0039.
        return Math.max(original.call(a, b), native255Minimum);
    }
}
