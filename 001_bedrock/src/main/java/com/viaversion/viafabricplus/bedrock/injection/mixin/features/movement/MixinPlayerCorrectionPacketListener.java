/*
 * Lets the client packet listener process player-position and vehicle-move packets while skipping
 * their transform when BedrockPlayerCorrections pairs the packet with a pending correction. Each
 * outer wrapper sets a flag around the original handler and restores the previous value in
 * finally, so a nested or throwing call leaves it as it was. The inner wrappers read those flags
 * to skip setValuesFromPositionPacket, absSnapTo and the interpolation cancel. An unpaired packet
 * on the active connection during a Bedrock connection instead reaches BedrockPhysicalReplay:
 * teleport for the player, clear for the vehicle.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;
import net.draberia.viabedrock.api.model.PlayerCorrection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientPacketListener.class)
public abstract class MixinPlayerCorrectionPacketListener {
    @Unique private boolean viaFabricPlusBedrock$playerCorrection;
    @Unique private boolean viaFabricPlusBedrock$historicalTeleport;
    @Unique private boolean viaFabricPlusBedrock$vehicleCorrection;

    @WrapMethod(method = "handleMovePlayer")
    private void queuePlayerCorrection(
        final ClientboundPlayerPositionPacket packet,
        final Operation<Void> original
    ) {
        final Minecraft client = Minecraft.getInstance();
        // The thread check happens before anything is consumed, so pairing takes place on the
        // thread that applies the packet.
        PacketUtils.ensureRunningOnSameThread((Packet) packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // Only the client's current connection consumes corrections; any other listener gets null
        // and is never paired.
        final PlayerCorrection correction = client.getConnection() == (Object) this
            ? BedrockPlayerCorrections.consumePlayer(packet.id())
            : null;
        final boolean paired = correction != null;
        final boolean previous = viaFabricPlusBedrock$playerCorrection;
        final boolean previousTeleport = viaFabricPlusBedrock$historicalTeleport;
        viaFabricPlusBedrock$playerCorrection = paired;
        // A null correction is never dereferenced, because paired short-circuits the teleport
        // check.
        viaFabricPlusBedrock$historicalTeleport = paired && correction.teleport();
        try {
            original.call(packet);
        } finally {
            viaFabricPlusBedrock$playerCorrection = previous;
            viaFabricPlusBedrock$historicalTeleport = previousTeleport;
        }
        // Runs after the handler and only for unpaired packets, passing the packet id to the
        // replay.
        if (!paired && client.getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.teleport(packet.id());
        }
    }

    /**
     * For a historical teleport, absolute yaw and pitch come from the entity's current transform
     * plus the relative flags, and the previous rotations are set to match. A paired packet then
     * returns false without calling the original, so its position is not applied, though that
     * rotation is.
     */
    @WrapOperation(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;setValuesFromPositionPacket(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;Lnet/minecraft/world/entity/Entity;Z)Z"
        )
    )
    private boolean deferPlayerTransform(
        final PositionMoveRotation change,
        final Set<Relative> relatives,
        final Entity entity,
        final boolean teleport,
        final Operation<Boolean> original
    ) {
        if (viaFabricPlusBedrock$historicalTeleport) {
            final var absolute = PositionMoveRotation.calculateAbsolute(
                PositionMoveRotation.of(entity),
                change,
                relatives
            );
            entity.setYRot(absolute.yRot());
            entity.setXRot(absolute.xRot());
            entity.yRotO = entity.getYRot();
            entity.xRotO = entity.getXRot();
        }
        return !viaFabricPlusBedrock$playerCorrection && original.call(change, relatives, entity, teleport);
    }

    @WrapMethod(method = "handleMoveVehicle")
    private void queueVehicleCorrection(
        final ClientboundMoveVehiclePacket packet,
        final Operation<Void> original
    ) {
        final Minecraft client = Minecraft.getInstance();
        PacketUtils.ensureRunningOnSameThread((Packet) packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // Pairing uses the whole vehicle packet and, as for players, only on the current
        // connection.
        final boolean paired = client.getConnection() == (Object) this && BedrockPlayerCorrections.consumeVehicle(packet);
        final boolean previous = viaFabricPlusBedrock$vehicleCorrection;
        viaFabricPlusBedrock$vehicleCorrection = paired;
        try {
            original.call(packet);
        } finally {
            viaFabricPlusBedrock$vehicleCorrection = previous;
        }
        // An unpaired vehicle packet clears the replay rather than reporting a teleport.
        if (!paired && client.getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.clear();
        }
    }

    /**
     * Skips the vehicle snap only while a paired correction is being handled.
     */
    @WrapWithCondition(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;absSnapTo(DDDFF)V"
        )
    )
    private boolean deferVehicleTransform(
        final Entity actor,
        final double x,
        final double y,
        final double z,
        final float yaw,
        final float pitch
    ) {
        return !viaFabricPlusBedrock$vehicleCorrection;
    }

    /**
     * Keeps the vehicle's interpolation running during a paired correction instead of cancelling
     * it.
     */
    @WrapWithCondition(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/InterpolationHandler;cancel()V"
        )
    )
    private boolean preserveVehicleInterpolation(final InterpolationHandler interpolation) {
        return !viaFabricPlusBedrock$vehicleCorrection;
    }
}
