/*
 * Gives Bedrock screen code read access to the GUI render state held privately by the graphics
 * extractor.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccess {

    @Accessor("guiRenderState")
    GuiRenderState bedrockGuiState();
}
