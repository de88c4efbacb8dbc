/*
 * Two hooks on the bitmap font definition's load, both keyed by the definition's file identifier.
 * At the head, files that BedrockBitmapFont claims as Unicode pages are loaded entirely by it from
 * the shadowed grid, height and ascent, replacing vanilla. At return, files it claims as bitmap
 * pages have vanilla's provider passed through loadBitmap together with the grid. I/O failures
 * from either loader propagate out of load.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.mojang.blaze3d.font.GlyphProvider;
import com.viaversion.viafabricplus.bedrock.render.font.BedrockBitmapFont;

import java.io.IOException;

import net.minecraft.client.gui.font.providers.BitmapProvider;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Loads Bedrock-owned Unicode pages in place of the vanilla provider, and post-processes Bedrock-owned
/// bitmap pages after vanilla loading.
@Mixin(BitmapProvider.Definition.class)
public abstract class MixinBedrockBitmapFont {

    @Shadow
    @Final
    private Identifier file;

    @Shadow
    @Final
    private int[][] codepointGrid;

    @Shadow
    @Final
    private int height;

    @Shadow
    @Final
    private int ascent;

    @Inject(method = "load", at = @At("HEAD"), cancellable = true)
    private void retainNativeMetrics(ResourceManager resources, CallbackInfoReturnable<GlyphProvider> cir) throws IOException {
        // Setting a return value at the head cancels the vanilla load for this file.
        if (BedrockBitmapFont.ownsUnicode(file)) {
            cir.setReturnValue(BedrockBitmapFont.loadUnicode(resources, file, codepointGrid, height, ascent));
        }
    }

    /**
     * Not reached when the head hook already set a return value, because that returns before
     * vanilla's return point; so loadBitmap only sees files that were not taken as Unicode pages.
     */
    @Inject(method = "load", at = @At("RETURN"), cancellable = true)
    private void retainNativeBitmapPage(ResourceManager resources, CallbackInfoReturnable<GlyphProvider> cir) throws IOException {
        // The provider vanilla just built is handed in and replaced by whatever loadBitmap
        // returns.
        if (BedrockBitmapFont.ownsBitmap(file)) {
            cir.setReturnValue(BedrockBitmapFont.loadBitmap(cir.getReturnValue(), resources, file, codepointGrid));
        }
    }
}
