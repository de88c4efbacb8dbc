/*
 * Wraps the client's entity position-sync and move-entity handlers so that a RemotePlayer whose
 * interpolation is a RemotePlayerInterpolationHandler receives the record built by
 * BedrockRemotePlayerMovement.consume instead of vanilla's processing. Both wrappers first make
 * sure they run on the packet-processing thread. They then fall back to the original handler when
 * this listener is not the active connection, when no level is loaded, when the entity is not such
 * a remote player, or when receive returns false. On acceptance, only the position-codec base and
 * the ground state are updated here.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockRemotePlayerMovement;
import com.viaversion.viafabricplus.bedrock.movement.RemotePlayerInterpolationHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundMoveEntityPacket;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;

import org.spongepowered.asm.mixin.Mixin;

/// Hands remote-player movement to the native remote-player interpolation handler when it accepts it,
/// and falls back to the vanilla packet handling otherwise.
@Mixin(ClientPacketListener.class)
public abstract class MixinRemotePlayerMovementPacketListener {

    @WrapMethod(method = "handleEntityPositionSync")
    private void applyNativeRemoteMovement(ClientboundEntityPositionSyncPacket packet, Operation<Void> original) {
        Minecraft client = Minecraft.getInstance();
        // Makes the rest of the method run on the client's packet-processing thread, as vanilla's
        // handler does before it touches the level.
        PacketUtils.ensureRunningOnSameThread((Packet) packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // A listener that is no longer the active connection, or a missing level, takes the
        // untouched vanilla path.
        if (client.getConnection() != (Object) this || client.level == null) {
            original.call(packet);
            return;
        }

        Entity actor = client.level.getEntity(packet.id());
        // consume runs before the type check, so it is called for every packet that gets this far,
        // even when the entity is null or not a player.
        RemotePlayerMovement movement = BedrockRemotePlayerMovement.consume(packet, actor);
        if (!(actor instanceof RemotePlayer)
            || !(actor.getInterpolation() instanceof RemotePlayerInterpolationHandler interpolation)
            || !interpolation.receive(movement)) {
            original.call(packet);
            return;
        }

        // Non-player entities retain the vanilla path; only the native remote-player view consumes the handoff.
        actor.getPositionCodec().setBase(packet.position().endPosition());
        actor.setOnGround(packet.onGround());
    }

    @WrapMethod(method = "handleMoveEntity")
    private void applyNativeRemoteHead(ClientboundMoveEntityPacket packet, Operation<Void> original) {
        Minecraft client = Minecraft.getInstance();
        PacketUtils.ensureRunningOnSameThread((Packet) packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // Only rotation-only packets are intercepted; a packet carrying position, or carrying
        // neither position nor rotation, goes to vanilla unchanged.
        if (client.getConnection() != (Object) this || client.level == null || packet.hasPosition() || !packet.hasRotation()) {
            original.call(packet);
            return;
        }

        Entity actor = packet.getEntity(client.level);
        RemotePlayerMovement movement = BedrockRemotePlayerMovement.consume(packet, actor);
        if (!(actor instanceof RemotePlayer)
            || !(actor.getInterpolation() instanceof RemotePlayerInterpolationHandler interpolation)
            || !interpolation.receive(movement)) {
            original.call(packet);
            return;
        }

        // Match vanilla's grounded state without bypassing remote-player interpolation.
        actor.setOnGround(packet.isOnGround());
    }
}
