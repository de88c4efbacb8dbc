/*
 * Cancels Connection.send at its head whenever PhysicalReplayContext reports that this connection
 * is suppressed. While suppressed, the hooked send overload does nothing with the packet.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A replayed frame already reached the server when it ran live, so nothing it sends leaves the
 * replaying connection.
 */
@Mixin(Connection.class)
public abstract class MixinPhysicalReplayNetwork {

    /**
     * Only the single-argument send overload is targeted. The check asks about the connection, not
     * the packet, so while it holds, every packet type is dropped alike.
     */
    @Inject(method = "send(Lnet/minecraft/network/protocol/Packet;)V", at = @At("HEAD"), cancellable = true)
    private void suppressReplayedPackets(final Packet<?> packet, final CallbackInfo ci) {
        if (PhysicalReplayContext.suppressesNetwork((Connection) (Object) this)) ci.cancel();
    }
}
