/*
 * After Iris sets up a GlProgram's uniform bindings, replaces the entries for Bedrock names. A
 * description whose name appears in BedrockIrisSamplers.EXTERNAL becomes a sampler on that unit. A
 * description named BedrockGlintInfo becomes a uniform buffer at the binding given by
 * BedrockIrisGlint.bindUniform. The glint binding is looked up once per program and remembered,
 * even when the lookup fails.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.mojang.renderpearl.backend.opengl.Uniform;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisGlint;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisSamplers;

import java.util.List;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GlProgram.class, priority = 900, remap = false)
public abstract class MixinIrisNativeMaterialBinding {

    @Shadow
    @Final
    private List<Uniform> uniforms;

    // -1: not bound yet, -2: binding failed
    @Unique
    private int bedrock$glintBinding = -1;

    @Inject(method = "iris$setupBindings", at = @At("RETURN"))
    private void bedrock$nativeMaterial(
        final List<BindGroupLayout.UniformDescription> descriptions,
        final int pushConstants,
        final CallbackInfo ci
    ) {
        // Position i in descriptions is taken to match position i in uniforms, so each replacement
        // lands in the slot Iris made for that description.
        for (int index = 0; index < descriptions.size(); index++) {
            final Integer unit = BedrockIrisSamplers.EXTERNAL.get(descriptions.get(index).name());
            if (unit != null) {
                uniforms.set(index, new Uniform.Sampler(unit));
            }

            if (descriptions.get(index).name().equals("BedrockGlintInfo")) {
                // Only the first BedrockGlintInfo encountered calls bindUniform; a negative result
                // is stored as -2, so later setups skip both the lookup and the replacement.
                if (bedrock$glintBinding == -1) {
                    bedrock$glintBinding = BedrockIrisGlint.bindUniform(((GlProgram) (Object) this).getProgramId());
                    if (bedrock$glintBinding < 0) {
                        bedrock$glintBinding = -2;
                    }
                }
                // When the binding failed, the uniform that Iris set up for this slot is left in
                // place.
                if (bedrock$glintBinding >= 0) {
                    uniforms.set(index, new Uniform.Ubo(bedrock$glintBinding));
                }
            }
        }
    }
}
