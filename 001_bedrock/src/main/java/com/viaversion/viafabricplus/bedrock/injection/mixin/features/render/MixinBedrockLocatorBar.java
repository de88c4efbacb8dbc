/*
 * Replaces the locator bar's background and icon drawing with BedrockLocatorBar's while that bar
 * is active. Each head injection draws the Bedrock version and then cancels the vanilla method.
 * While the bar is inactive, both methods fall through untouched. The two hooks check the active
 * flag separately, once per method call.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.contextualbar.LocatorBarRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While the server sends a Bedrock locator bar, the HUD's locator bar draws its background and
 * waypoints in place of the Java ones.
 */
@Mixin(LocatorBarRenderer.class)
public abstract class MixinBedrockLocatorBar {

    /**
     * The flag is checked on every call, so a bar that stops being active hands drawing back to
     * vanilla on the next frame.
     */
    @Inject(method = "extractBackground", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeBackground(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (!BedrockLocatorBar.active()) return;
        BedrockLocatorBar.background(graphics);
        ci.cancel();
    }

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeIcons(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (!BedrockLocatorBar.active()) return;
        // Unlike the background, the icons also receive the frame's delta tracker.
        BedrockLocatorBar.icons(graphics, delta);
        ci.cancel();
    }
}
