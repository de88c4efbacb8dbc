/*
 * Intercepts Iris shader lookups while a Bedrock pipeline carrying the GLINT define flag is
 * compiling. For the requested key and the pipeline's glint lighting it asks
 * BedrockIrisGlintPrograms for a glint-specialised program, which replaces the normal result when
 * one can be built.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisGlint;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisGlintPrograms;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.shadows.ShadowRenderingState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ShaderMap", remap = false)
public abstract class MixinIrisGlintLookup {

    @Inject(method = "getShader", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeGlint(final ShaderKey key, final CallbackInfoReturnable<GlProgram> callback) {
        final RenderPipeline pipeline = BedrockShaderPipelines.compiling();
        // The normal lookup continues when nothing is compiling, when the GLINT flag is missing,
        // while shadows render, or when the active Iris pipeline is not an IrisRenderingPipeline.
        if (pipeline == null || !pipeline.getShaderDefines().flags().contains("GLINT")
                || ShadowRenderingState.areShadowsCurrentlyBeingRendered()
                || !(Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline world)) {
            return;
        }

        // Shadow passes never receive the native glint variant.
        final GlProgram glint = ((BedrockIrisGlintPrograms) world)
            .bedrock$glintProgram(key, BedrockIrisGlint.lighting(pipeline));
        // A null result, from an unresolvable or failed variant, lets Iris return its usual shader
        // for the key.
        if (glint != null) {
            callback.setReturnValue(glint);
        }
    }
}
