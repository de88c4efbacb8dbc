/*
 * When the current screen is a NativeUiScreen, its render-state extraction is wrapped. The screen
 * receives a NativeUiGraphics built around the vanilla graphics and the screen's viewport. Pointer
 * coordinates are recomputed through the viewport from the scaled mouse position instead of using
 * the vanilla arguments. Every other screen is extracted with its original arguments.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiGraphics;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScreen;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Routes native ui screen extraction through the screen's viewport graphics and pointer coordinates.
 */
@Mixin(Gui.class)
public abstract class MixinNativeUiExtraction {

    /**
     * Supplies the window and mouse handler, and is passed into NativeUiGraphics.
     */
    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * The shared GUI render state handed to NativeUiGraphics alongside the vanilla graphics.
     */
    @Shadow
    @Final
    private GuiRenderState guiRenderState;

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderStateWithTooltipAndSubtitles(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V"))
    private void nativeExtraction(Screen screen, GuiGraphicsExtractor graphics, int x, int y, float delta, Operation<Void> original) {
        if (screen instanceof NativeUiScreen nativeScreen) {
            NativeUiViewport viewport = nativeScreen.nativeViewport();
            Window window = this.minecraft.getWindow();
            // The incoming x and y are ignored. The scaled mouse position is mapped through the
            // viewport, and the cast truncates, so 12.8 becomes 12.
            int nativeX = (int) viewport.pointerX(this.minecraft.mouseHandler.getScaledXPos(window));
            int nativeY = (int) viewport.pointerY(this.minecraft.mouseHandler.getScaledYPos(window));
            // The same native coordinates go to both the graphics wrapper and the mouse arguments,
            // so the two always agree.
            original.call(screen, new NativeUiGraphics(this.minecraft, this.guiRenderState, graphics, viewport, nativeX, nativeY), nativeX, nativeY, delta);
            return;
        }

        original.call(screen, graphics, x, y, delta);
    }

}
