package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.font.GlyphBitmap;
import com.mojang.blaze3d.font.GlyphInfo;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockTrueTypeFont;

import net.minecraft.client.gui.font.FontTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(FontTexture.class)
public abstract class MixinBedrockTrueTypeAtlas {
    /**
     * Removes Java's atlas UV inset for glyphs that use native sampling, so their UVs lie on the
     * exact glyph edges.
     */
    @ModifyConstant(method = "add", constant = @Constant(floatValue = 0.01F))
    private float retainNativeTextureBounds(final float originalInset, final GlyphInfo info, final GlyphBitmap bitmap) {
        // Every 0.01F literal in add passes through here. Glyphs without native sampling keep
        // Java's inset.
        return BedrockTrueTypeFont.usesNativeSampling(bitmap) ? 0.0F : originalInset;
    }
}
