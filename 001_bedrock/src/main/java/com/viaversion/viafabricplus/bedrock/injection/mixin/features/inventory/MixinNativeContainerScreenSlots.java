/*
 * Two hooks into AbstractContainerScreen that act only when the screen is a
 * BedrockNativeContainerScreen. Hover testing is answered entirely by the screen's
 * nativeIsHovering, and each slot's decoration call first reports the stack and count text to
 * nativeDecorations. Other screens run vanilla code untouched.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * In a native container screen, slots are hit-tested against the scene's slot boxes, and the
 * stack and count each slot shows are handed to the scene's count boxes.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class MixinNativeContainerScreenSlots {

    @Inject(method = "isHovering(Lnet/minecraft/world/inventory/Slot;DD)Z", at = @At("HEAD"), cancellable = true)
    private void bedrock$nativeSlotHover(final Slot slot, final double x, final double y, final CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value cancels vanilla's test against the slot's own x and y, so a
        // native screen's result is final. The instance check runs on every hover query, whatever
        // the screen type.
        if ((Object) this instanceof final BedrockNativeContainerScreen screen) cir.setReturnValue(screen.nativeIsHovering(slot, x, y));
    }

    @WrapOperation(method = "extractSlot", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;itemDecorations(Lnet/minecraft/client/gui/Font;Lnet/minecraft/world/item/ItemStack;IILjava/lang/String;)V"))
    private void bedrock$nativeSlotDecorations(
        final GuiGraphicsExtractor graphics,
        final Font font,
        final ItemStack stack,
        final int x,
        final int y,
        final String count,
        final Operation<Void> original
    ) {
        // nativeDecorations sees the stack and count text before vanilla draws them. The original
        // call always runs afterward, so vanilla still draws the decorations; for other screens
        // the wrap only forwards.
        if ((Object) this instanceof final BedrockNativeContainerScreen screen) screen.nativeDecorations(stack, count);
        original.call(graphics, font, stack, x, y, count);
    }
}
