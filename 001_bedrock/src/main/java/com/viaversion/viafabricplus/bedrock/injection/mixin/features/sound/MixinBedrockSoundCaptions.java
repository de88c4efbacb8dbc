/*
 * Appends BedrockSoundCaptions.render to the end of the subtitle overlay's extraction, so the
 * captions are queued on the same graphics extractor after any vanilla subtitles.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockSoundCaptions;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.SubtitleOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Bedrock sound captions wherever the game draws its subtitles. At every return, so
 * they also show while Java subtitles are off.
 */
@Mixin(SubtitleOverlay.class)
public abstract class MixinBedrockSoundCaptions {

    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void bedrock$extractCaptions(final GuiGraphicsExtractor graphics, final CallbackInfo ci) {
        BedrockSoundCaptions.render(graphics);
    }
}
