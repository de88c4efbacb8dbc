// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket: where the server puts the ridden vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.network.protocol.Packet;

public record ClientboundMoveVehiclePacket(PositionAndRotation movingTo) implements Packet<Object> {
}
