/*
 * A pseudo mixin, applied only when the Iris class is present. At the head of getPipeline it swaps
 * the pipeline argument for the one BedrockShaderPipelines.equivalent returns, so Iris resolves
 * its program for that pipeline instead.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * A native Bedrock pipeline is drawn with the shader-pack program of its equivalent game
 * pipeline; the alpha patch and uniforms then apply the Bedrock material on top.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisPipelines", remap = false)
public abstract class MixinIrisNativePipelines {

    /**
     * argsOnly targets the method parameter itself, so every later use inside getPipeline sees the
     * replaced pipeline.
     */
    @ModifyVariable(method = "getPipeline", at = @At("HEAD"), argsOnly = true)
    private static RenderPipeline bedrock$equivalent(final RenderPipeline pipeline) {
        return BedrockShaderPipelines.equivalent(pipeline);
    }
}
