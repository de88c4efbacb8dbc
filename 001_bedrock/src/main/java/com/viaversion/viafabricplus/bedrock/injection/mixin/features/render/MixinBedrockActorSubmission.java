/*
 * Wraps every model submission. Inside a Bedrock GUI picture, the model is submitted once with its
 * render type replaced by BedrockActorRenderTypes.forGui. Otherwise it is submitted once for each
 * pass that BedrockShaderEmission.passes lists for the type, so an empty pass list submits
 * nothing.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorRenderTypes;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderEmission;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.UvMapping;

import org.spongepowered.asm.mixin.Mixin;

/// Resubmits each model once per Bedrock shader pass, and with its GUI render type inside Bedrock
/// picture rendering.
@Mixin(SubmitNodeCollection.class)
public abstract class MixinBedrockActorSubmission {

    @WrapMethod(method = "submitModel")
    private <S> void retainNativeEmission(
        Model<? super S> model,
        S state,
        PoseStack poses,
        RenderType type,
        int light,
        int overlay,
        int color,
        UvMapping uv,
        int outline,
        Operation<Void> original
    ) {
        // The GUI branch skips the emission split entirely and keeps the caller's light, overlay,
        // color and outline.
        if (BedrockGuiActorContext.inPicture()) {
            original.call(model, state, poses, BedrockActorRenderTypes.forGui(type), light, overlay, color, uv, outline);
            return;
        }

        // Emission passes draw full-bright, unoverlaid, untinted and without outline.
        for (BedrockShaderEmission.Pass pass : BedrockShaderEmission.passes(type)) {
            // Non-emission passes forward light, overlay, color and outline unchanged. Emission
            // passes use 15728880 (packed 0xF000F0, both light levels 15), NO_OVERLAY, opaque
            // white 0xFFFFFFFF and outline 0.
            original.call(
                model,
                state,
                poses,
                pass.type(),
                pass.emission() ? 15728880 : light,
                pass.emission() ? OverlayTexture.NO_OVERLAY : overlay,
                pass.emission() ? 0xFFFFFFFF : color,
                uv,
                pass.emission() ? 0 : outline
            );
        }
    }
}
