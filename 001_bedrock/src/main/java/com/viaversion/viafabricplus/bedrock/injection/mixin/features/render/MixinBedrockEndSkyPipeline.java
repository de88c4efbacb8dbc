/*
 * Appends BedrockEndSkyPipeline.PIPELINE to the list RenderPipelines.requiredPipelines returns, so
 * the pipeline that the sky renderer hook swaps in belongs to that set.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockEndSkyPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public abstract class MixinBedrockEndSkyPipeline {
    @ModifyReturnValue(method = "requiredPipelines", at = @At("RETURN"))
    private static List<RenderPipeline> includeNativeEndSky(final List<RenderPipeline> pipelines) {
        // The returned list is copied, never changed in place, and the Bedrock pipeline goes after
        // every original entry.
        final List<RenderPipeline> result = new ArrayList<>(pipelines);
        result.add(BedrockEndSkyPipeline.PIPELINE);
        return result;
    }
}
