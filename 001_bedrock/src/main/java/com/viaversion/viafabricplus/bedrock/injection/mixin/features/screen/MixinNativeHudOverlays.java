/*
 * Head-injects six HUD extraction methods. The whole extractRenderState is cancelled when the
 * current screen is a NativeUiHudPolicy that declines the HUD. Each of the five element methods
 * passes its payload kind to bedrock$draw, and vanilla drawing of that element only goes ahead
 * when BedrockHudOverlays.draw reports that it drew nothing.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockHudOverlays;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeHudPayload;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiHudPolicy;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the server's native HUD scenes in place of the vanilla elements they replace, and hides
 * the HUD below a native screen that does not ask for it.
 */
@Mixin(Hud.class)
public abstract class MixinNativeHudOverlays {

    @Inject(method = "extractRenderState", at = @At("HEAD"), cancellable = true)
    private void bedrock$hudPolicy(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // A screen that does not implement NativeUiHudPolicy always leaves the HUD drawn; only a
        // policy whose renderHud returns false cancels it.
        if (Minecraft.getInstance().gui.screen() instanceof final NativeUiHudPolicy policy && !policy.renderHud()) ci.cancel();
    }

    @Inject(method = "extractBossOverlay", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeRoot(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // The boss overlay method carries the ROOT kind, so a drawn root scene takes the boss
        // bars' turn and suppresses them for that frame.
        bedrock$draw(NativeHudPayload.Kind.ROOT, graphics, delta, ci);
    }

    @Inject(method = "extractScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeScoreboard(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        bedrock$draw(NativeHudPayload.Kind.SCOREBOARD, graphics, delta, ci);
    }

    @Inject(method = "extractOverlayMessage", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeActionbar(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        bedrock$draw(NativeHudPayload.Kind.ACTIONBAR, graphics, delta, ci);
    }

    @Inject(method = "extractTitle", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeTitle(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        bedrock$draw(NativeHudPayload.Kind.TITLE, graphics, delta, ci);
    }

    @Inject(method = "extractChat", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeChat(final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        // Chat is covered too, so a drawn CHAT scene hides vanilla chat for that frame.
        bedrock$draw(NativeHudPayload.Kind.CHAT, graphics, delta, ci);
    }

    /** A drawn native overlay replaced the vanilla element, so the vanilla one is skipped. */
    @Unique
    private static void bedrock$draw(final NativeHudPayload.Kind kind, final GuiGraphicsExtractor graphics, final DeltaTracker delta, final CallbackInfo ci) {
        if (BedrockHudOverlays.draw(kind, graphics, delta)) ci.cancel();
    }
}
