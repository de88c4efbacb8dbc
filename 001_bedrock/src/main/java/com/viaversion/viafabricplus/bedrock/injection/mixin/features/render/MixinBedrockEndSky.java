/*
 * Swaps the end sky's render pipeline and texture in SkyRenderer.renderEndSky for Bedrock's
 * versions. Each hook checks BedrockFog.endSky() and whether BedrockEndSkyTexture.get() returns a
 * texture. Both swaps require both conditions, so the Bedrock pipeline and the Bedrock texture are
 * substituted under the same conditions.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEndSkyTexture;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockEndSkyPipeline;
import com.viaversion.viafabricplus.bedrock.render.fog.BedrockFog;

import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(SkyRenderer.class)
public abstract class MixinBedrockEndSky {
    /**
     * Uses the Bedrock end sky pipeline for the end sky draw when the Bedrock end sky is enabled
     * and its texture is available.
     */
    @ModifyArg(
            method = "renderEndSky",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;getCompiledPipeline(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;)Lcom/mojang/renderpearl/api/pipeline/CompiledRenderPipeline;")
    )
    private RenderPipeline nativeEndSky(final RenderPipeline pipeline) {
        // Replaces the argument of the getCompiledPipeline call, so the compiled Bedrock pipeline
        // is the one used for the draw.
        return BedrockFog.endSky() && BedrockEndSkyTexture.get() != null
                ? BedrockEndSkyPipeline.PIPELINE
                : pipeline;
    }

    @ModifyExpressionValue(
            method = "renderEndSky",
            at = @At(value = "FIELD", target = "Lnet/minecraft/client/renderer/SkyRenderer;endSkyTexture:Lnet/minecraft/client/renderer/texture/AbstractTexture;")
    )
    private AbstractTexture nativeEndTexture(final AbstractTexture texture) {
        // With the Bedrock end sky off, vanilla's field value is kept.
        if (!BedrockFog.endSky()) {
            return texture;
        }

        final AbstractTexture nativeTexture = BedrockEndSkyTexture.get();
        // A missing Bedrock texture falls back to vanilla's, matching the pipeline hook, which
        // also keeps vanilla's pipeline in that case.
        return nativeTexture == null ? texture : nativeTexture;
    }
}
