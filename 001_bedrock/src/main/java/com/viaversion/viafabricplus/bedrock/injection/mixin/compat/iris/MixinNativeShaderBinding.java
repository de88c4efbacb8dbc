package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.backend.opengl.GlRenderPipeline;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockShaderPipeline;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderAlpha;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisAlphaUniforms;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(GlRenderPipeline.class)
public abstract class MixinNativeShaderBinding implements IBedrockShaderPipeline {

    /**
     * Stays NaN until bedrock$material is called, and is handed to BedrockShaderAlpha.bind as it
     * is.
     */
    @Unique
    private float bedrock$alphaReference = Float.NaN;

    @Unique
    private boolean bedrock$masked;

    @Unique
    private boolean bedrock$playerFade;

    /**
     * The alpha uniform locations of this pipeline's program, looked up at its first bind.
     */
    @Unique
    private BedrockIrisAlphaUniforms bedrock$alphaUniforms;

    /**
     * Called once the pipeline has been compiled; a later call replaces all three values.
     */
    @Override
    public void bedrock$material(final float alphaReference, final boolean masked, final boolean playerFade) {
        bedrock$alphaReference = alphaReference;
        bedrock$masked = masked;
        bedrock$playerFade = playerFade;
    }

    /**
     * Every bind runs the original inside BedrockShaderAlpha.bind, using the material state stored
     * on this pipeline. Once the program is current, the uniforms of a shader-pack program the
     * alpha patch changed take that state; a program without them ignores the writes.
     */
    @WrapMethod(method = "bind")
    private void bedrock$material(final Operation<Void> original) {
        BedrockShaderAlpha.bind(
            bedrock$alphaReference,
            bedrock$masked,
            bedrock$playerFade,
            () -> {
                original.call();
                if (bedrock$alphaUniforms == null) {
                    bedrock$alphaUniforms = new BedrockIrisAlphaUniforms(((GlRenderPipeline) (Object) this).program().getProgramId());
                }
                bedrock$alphaUniforms.bind();
            }
        );
    }
}
