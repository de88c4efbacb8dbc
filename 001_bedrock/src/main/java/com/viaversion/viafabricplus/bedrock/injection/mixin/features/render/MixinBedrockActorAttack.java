/*
 * Puts a condition on the packet send inside MultiPlayerGameMode.attack.
 * BedrockActorPicking.attack receives the attacked entity and reports whether it sent its own
 * attack. If it did, the Java packet is dropped. Nothing else in attack is touched.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPicking;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Attacks the crosshair's target through the native attack payload where the server takes it;
 * the local effects of the attack still run.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MixinBedrockActorAttack {

    /**
     * Every ClientPacketListener.send call inside attack is matched. The target comes from
     * attack's own Entity argument through the Local sugar, not from the packet.
     */
    @WrapWithCondition(
        method = "attack",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;send(Lnet/minecraft/network/protocol/Packet;)V")
    )
    private boolean bedrock$sendNativeAttack(final ClientPacketListener connection, final Packet<?> packet, @Local(argsOnly = true) final Entity target) {
        // The Java attack packet is sent only when no native attack was sent in its place.
        return !BedrockActorPicking.attack(target);
    }
}
