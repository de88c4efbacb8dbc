/*
 * Wraps the GUI renderer's picture-in-picture preparation so that the whole original call runs
 * inside BedrockGuiActorContext.picture, which is therefore active for every entity picture
 * prepared in that pass.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;

/**
 * The GUI's entity pictures are drawn in Bedrock picture mode, so a Bedrock actor model is
 * submitted with its GUI render type; other models keep theirs.
 */
@Mixin(GuiRenderer.class)
public abstract class MixinBedrockGuiActorPicture {

    @WrapMethod(method = "preparePictureInPicture")
    private void bedrock$picture(final Operation<Void> original) {
        // The callback has to return a value, so it returns null after the void original has run.
        BedrockGuiActorContext.picture(() -> {
            original.call();
            return null;
        });
    }
}
