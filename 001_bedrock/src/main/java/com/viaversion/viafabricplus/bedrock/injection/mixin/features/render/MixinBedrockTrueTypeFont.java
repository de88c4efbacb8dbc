/*
 * Sends TrueType glyph provider loading through BedrockTrueTypeFont for the font locations it
 * claims. Fonts it does not own, and owned fonts for which it returns no provider, are loaded by
 * vanilla's own code.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.font.GlyphProvider;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockTrueTypeFont;

import java.io.IOException;

import net.minecraft.client.gui.font.providers.TrueTypeGlyphProviderDefinition;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TrueTypeGlyphProviderDefinition.class)
public abstract class MixinBedrockTrueTypeFont {
    /**
     * Loads fonts owned by the Bedrock TrueType handler through it; if it yields no provider,
     * Java's own loading continues.
     */
    @Inject(method = "load", at = @At("HEAD"), cancellable = true)
    private void retainNativeRaster(
            final ResourceManager manager,
            final CallbackInfoReturnable<GlyphProvider> callback
    ) throws IOException {
        final TrueTypeGlyphProviderDefinition self = (TrueTypeGlyphProviderDefinition) (Object) this;
        // Unowned fonts return at once without touching the callback.
        if (!BedrockTrueTypeFont.owns(self.location())) {
            return;
        }

        // The definition's skip value is passed through unchanged, and any IOException from load
        // propagates out of vanilla's load.
        final GlyphProvider provider = BedrockTrueTypeFont.load(manager, self.location(), self.skip());
        // A null provider leaves the callback unset, so vanilla loading runs next.
        if (provider != null) {
            callback.setReturnValue(provider);
        }
    }
}
