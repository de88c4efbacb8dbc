/*
 * Extends the list that RenderPipelines.requiredPipelines returns with the Bedrock actor pipelines
 * and the shader emission pipelines, so both sets join the required pipelines.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorRenderTypes;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RenderPipelines.class)
public abstract class MixinBedrockActorPipelines {
    /**
     * Adds the pre-built Bedrock actor pipelines and their emission passes to the required set, so
     * they are compiled with Java's own.
     */
    @ModifyReturnValue(method = "requiredPipelines", at = @At("RETURN"))
    private static List<RenderPipeline> bedrock$includeActorPipelines(final List<RenderPipeline> pipelines) {
        // The entries are copied into a new list, so the list vanilla returned is never modified.
        // The vanilla entries keep their order, followed by the actor pipelines and then the
        // emission pipelines.
        final List<RenderPipeline> result = new ArrayList<>(pipelines);
        result.addAll(BedrockActorRenderTypes.PIPELINES);
        result.addAll(BedrockShaderEmission.PIPELINES);
        return result;
    }
}
