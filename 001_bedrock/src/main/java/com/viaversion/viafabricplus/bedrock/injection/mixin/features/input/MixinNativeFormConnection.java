/*
 * Clears any native form once the client has handled a clear-dialog packet, after the vanilla
 * clearing.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.input;

import com.viaversion.viafabricplus.bedrock.screen.form.BedrockNativeForms;

import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ClientboundClearDialogPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class MixinNativeFormConnection {

    /**
     * TAIL lets the vanilla dialog clearing finish first, and require = 1 makes loading fail if
     * the hook cannot be applied. Only instances that are ClientPacketListener are passed on;
     * other listeners of the common base are skipped.
     */
    @Inject(method = "handleClearDialog", at = @At("TAIL"), require = 1)
    private void clearNativeForm(ClientboundClearDialogPacket packet, CallbackInfo ci) {
        if ((Object) this instanceof ClientPacketListener owner) BedrockNativeForms.clearDialog(owner);
    }
}
