/*
 * Intercepts Iris shader lookups while a Bedrock pipeline is compiling. If that pipeline has an
 * emission body pipeline, the Iris shader key for the body is found and paired with the requested
 * key through BedrockIrisEmission. A resulting program replaces the normal lookup.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisEmission;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.pipeline.IrisPipelines;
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
public abstract class MixinIrisEmissionLookup {

    @Inject(method = "getShader", at = @At("HEAD"), cancellable = true)
    private void bedrock$bodyVertexStages(final ShaderKey key, final CallbackInfoReturnable<GlProgram> callback) {
        final var body = BedrockShaderEmission.bodyPipeline(BedrockShaderPipelines.compiling());
        // Falls back to the normal lookup when there is no body pipeline, during shadow passes, or
        // when the active Iris pipeline is not an IrisRenderingPipeline.
        if (body == null || ShadowRenderingState.areShadowsCurrentlyBeingRendered() ||
            !(Iris.getPipelineManager().getPipelineNullable() instanceof IrisRenderingPipeline world)) {
            return;
        }
        final var bodyKey = IrisPipelines.getPipeline(world, body);
        // A body pipeline that has no Iris key also leaves the lookup unchanged.
        if (bodyKey == null) {
            return;
        }

        final var matrixProgram = ((BedrockIrisEmission) world).bedrock$emissionProgram(bodyKey, key);
        // A null program, from a pairing that failed or was marked unsupported, lets getShader
        // return its own shader.
        if (matrixProgram != null) {
            callback.setReturnValue(matrixProgram);
        }
    }
}
