/*
 * Wraps GameRenderer.extract so that BedrockActorGlintFrames is started with the player's glint
 * speed and strength before any of the frame's extraction runs.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlintFrames;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/// Begins each rendered frame's glint state from the current glint speed and strength options,
/// clearing it if extraction fails.
@Mixin(GameRenderer.class)
public abstract class MixinBedrockActorGlintFrame {

    @Shadow
    @Final
    private Minecraft minecraft;

    @WrapMethod(method = "extract")
    private void bedrock$glintFrame(DeltaTracker delta, boolean renderLevel, Operation<Void> original) {
        // The option values are boxed Doubles and are narrowed to float once per frame.
        float speed = ((Double) minecraft.options.glintSpeed().get()).floatValue();
        float strength = ((Double) minecraft.options.glintStrength().get()).floatValue();
        BedrockActorGlintFrames.begin(speed, strength);
        try {
            original.call(delta, renderLevel);
        } catch (Throwable failure) {
            // On any failure the per-frame glint state is cleared before rethrowing, so it does
            // not carry into the next frame; on success it is left in place.
            BedrockActorGlintFrames.clear();
            throw failure;
        }
    }
}
