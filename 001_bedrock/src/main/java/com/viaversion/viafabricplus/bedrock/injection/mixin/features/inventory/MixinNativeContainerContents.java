/*
 * Runs at each return of handleContainerContent and passes the packet listener and the packet's
 * container id to BedrockNativeContainers.contents. That method decides whether a native screen
 * replaces the open one.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainers;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once the game has filled the open menu from the server's contents, a native presentation held
 * for them replaces the ordinary container screen. Off the game thread the handler throws before
 * its return, so this only runs on the client thread.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinNativeContainerContents {

    @Inject(method = "handleContainerContent", at = @At("RETURN"))
    private void bedrock$nativeContents(final ClientboundContainerSetContentPacket packet, final CallbackInfo ci) {
        // The packet contributes only its container id; the listener is passed so contents() can
        // reach the client state the handler has just updated.
        BedrockNativeContainers.contents((ClientPacketListener) (Object) this, packet.containerId());
    }
}
