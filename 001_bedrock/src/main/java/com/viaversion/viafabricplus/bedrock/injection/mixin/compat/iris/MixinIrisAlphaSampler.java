/*
 * Extends Iris's level sampler registration. Whenever a name is added on unit 0, the Bedrock
 * source texture name is also added there. Each Bedrock external sampler that the holder already
 * knows is then registered on its own unit.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisSamplers;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.samplers.IrisSamplers", remap = false)
public abstract class MixinIrisAlphaSampler {

    @WrapOperation(method = "addLevelSamplers", at = @At(value = "INVOKE", target = "Lnet/irisshaders/iris/gl/sampler/SamplerHolder;addExternalSampler(I[Ljava/lang/String;)V"))
    private static void bedrock$source(net.irisshaders.iris.gl.sampler.SamplerHolder samplers, int unit, String[] names, Operation<Void> original) {
        // The original registration runs first, so the Bedrock names are added alongside the usual
        // ones rather than in their place.
        original.call(samplers, unit, names);
        if (unit == 0) {
            // Unit 0 also serves the source texture and the external Bedrock samplers.
            samplers.addExternalSampler(0, new String[]{"iris_bedrock_SourceTexture"});
            BedrockIrisSamplers.EXTERNAL.forEach((name, external) -> {
                // Only names the holder reports through hasSampler are bound to the unit listed
                // for them in BedrockIrisSamplers.EXTERNAL, and all others are skipped.
                if (samplers.hasSampler(name)) {
                    samplers.addExternalSampler(external, new String[]{name});
                }
            });
        }
    }
}
