/*
 * Lets BedrockNativeContainers veto or observe each Gui.setScreen call. A head check may cancel
 * the change, a hook after the mouse resync reports the new screen, and a return hook marks that
 * the call completed.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class MixinNativeContainerScreenAdmission {

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void deferPlayerInventory(Screen screen, CallbackInfo ci) {
        // Cancelling at the head returns before the vanilla body, so the return hook below does
        // not run for rejected screens.
        if (!BedrockNativeContainers.admitPlayerScreen(screen)) ci.cancel();
    }

    @Inject(method = "setScreen", at = @At("RETURN"))
    private void playerInventoryLifecycle(Screen screen, CallbackInfo ci) {
        // Runs at every return of the body, whatever screen was set, including null.
        BedrockNativeContainers.playerScreenInstalled();
    }

    @Inject(method = "setScreen", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/MouseHandler;resyncMousePosition()V", shift = At.Shift.AFTER))
    private void initialPointer(Screen screen, CallbackInfo ci) {
        BedrockNativeContainers.screenInstalled(screen);
    }
}
