/*
 * Wraps the client's set-passengers handler. When the packet's vehicle resolves in the current
 * level, the passenger ids are resolved to entities and handed to
 * BedrockPhysicalReplay.passengers, with the vanilla handler as the callback. When the vehicle
 * cannot be resolved, the vanilla handler runs directly.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * A riding change that touches the player's vehicle graph is recorded, so replay rebuilds the
 * riding links of each frame; the vanilla handler is the live form.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinPassengersPacketListener {

    @WrapMethod(method = "handleSetEntityPassengersPacket")
    private void retainPhysicalPassengers(final ClientboundSetPassengersPacket packet, final Operation<Void> original) {
        final Minecraft client = Minecraft.getInstance();
        // Off the client thread the packet is handed to the packet processor, as vanilla does.
        PacketUtils.ensureRunningOnSameThread((Packet) packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // The thread check above ends the call when run off the client thread, so these lookups
        // happen on the client thread. The vehicle counts as unresolved when this listener is not
        // the client's active connection or no level is loaded, and those cases also fall through
        // to vanilla.
        final Entity vehicle = client.getConnection() != (Object) this || client.level == null ? null : client.level.getEntity(packet.getVehicle());
        if (vehicle == null) {
            original.call(packet);
            return;
        }
        // Unknown passenger ids are left out, as vanilla skips them.
        final List<Entity> passengers = new ArrayList<>();
        for (final int id : packet.getPassengers()) {
            final Entity passenger = client.level.getEntity(id);
            if (passenger != null) passengers.add(passenger);
        }
        // The vanilla handling runs only through this callback, so BedrockPhysicalReplay decides
        // whether and when the links change live.
        BedrockPhysicalReplay.passengers(client.level, vehicle, passengers, () -> original.call(packet));
    }
}
