/*
 * Wraps RenderSystem's compiled pipeline lookup so that compilation runs inside
 * BedrockShaderPipelines.compiling for that pipeline, whose no-argument form the Iris lookup
 * mixins query. The pipeline's alpha reference and its MASKED_MULTITEXTURE and PLAYER_NEAR_FADE
 * flags are then handed to the backend pipeline for use at bind time.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.frontend.FrontendRenderPipeline;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockShaderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(RenderSystem.class)
public abstract class MixinNativeShaderCompilation {

    @WrapMethod(method = "getCompiledPipelineNullable")
    private static CompiledRenderPipeline bedrock$material(final RenderPipeline pipeline, final Operation<CompiledRenderPipeline> original) {
        final CompiledRenderPipeline compiled = BedrockShaderPipelines.compiling(pipeline, () -> original.call(pipeline));
        // Only a frontend pipeline whose backend implements IBedrockShaderPipeline receives the
        // material, and it is rewritten on every call; a null result or any other type is returned
        // untouched.
        if ((Object) compiled instanceof FrontendRenderPipeline frontend && frontend.backendRenderPipeline() instanceof IBedrockShaderPipeline material) {
            material.bedrock$material(
                BedrockShaderPipelines.alphaReference(pipeline),
                pipeline.getShaderDefines().flags().contains("MASKED_MULTITEXTURE"),
                pipeline.getShaderDefines().flags().contains("PLAYER_NEAR_FADE")
            );
        }
        return compiled;
    }
}
