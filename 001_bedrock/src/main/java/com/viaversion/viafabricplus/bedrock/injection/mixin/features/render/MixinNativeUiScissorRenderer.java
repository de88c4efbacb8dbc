/*
 * Hooks three points of GuiRenderer's scissor handling for rectangles that carry a
 * NativeUiScissor. Draws whose clip maps to zero window pixels are skipped. Batch breaks are
 * decided by comparing window-pixel areas. The scissor is set from those pixels directly.
 * Rectangles for which NativeUiScissor.from returns null keep vanilla behaviour, and each hook
 * reads the window size fresh from the game renderer's window render state.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScissor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.state.WindowRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the native viewport transform at Minecraft's final scissor-pass boundary.
 */
@Mixin(GuiRenderer.class)
public abstract class MixinNativeUiScissorRenderer {

    /**
     * Fires just before enableScissor inside executeDraw, so cancelling here ends executeDraw and
     * nothing is drawn for that clip.
     */
    @Inject(
        method = "executeDraw",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/GuiRenderer;enableScissor(Lnet/minecraft/client/gui/navigation/ScreenRectangle;Lcom/mojang/renderpearl/api/commands/RenderPass;)V"),
        cancellable = true
    )
    private void skipEmptyNativeDraw(CallbackInfo callback, @Local ScreenRectangle rectangle) {
        NativeUiScissor clip = NativeUiScissor.from(rectangle);
        if (clip == null) {
            return;
        }

        WindowRenderState window = Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState;
        ScreenRectangle pixels = clip.windowPixels(window.width, window.height);
        // A clip with zero width or zero height covers no pixels.
        if (pixels.width() == 0 || pixels.height() == 0) {
            callback.cancel();
        }
    }

    @Inject(method = "scissorChanged", at = @At("HEAD"), cancellable = true)
    private void nativeBatch(ScreenRectangle first, ScreenRectangle second, CallbackInfoReturnable<Boolean> callback) {
        NativeUiScissor a = NativeUiScissor.from(first);
        NativeUiScissor b = NativeUiScissor.from(second);
        // Vanilla comparison runs only when neither rectangle is native. Otherwise either a or b
        // may be null here, and true means a new batch is needed.
        if (a != null || b != null) {
            callback.setReturnValue(!NativeUiScissor.samePixels(a, b));
        }
    }

    @Inject(method = "enableScissor", at = @At("HEAD"), cancellable = true)
    private void nativePixels(ScreenRectangle rectangle, RenderPass pass, CallbackInfo callback) {
        NativeUiScissor clip = NativeUiScissor.from(rectangle);
        if (clip == null) {
            return;
        }

        WindowRenderState window = Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState;
        ScreenRectangle pixels = clip.windowPixels(window.width, window.height);
        // The y origin is flipped to the bottom edge. A window height of 480 with pixel rows 100
        // to 200 gives a scissor at y 280 with height 100.
        pass.enableScissor(pixels.left(), window.height - pixels.bottom(), pixels.width(), pixels.height());
        // Cancelling keeps vanilla from also setting its own scale-based scissor.
        callback.cancel();
    }

}
