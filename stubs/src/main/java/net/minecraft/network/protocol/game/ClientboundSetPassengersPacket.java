// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundSetPassengersPacket: the full passenger list of a vehicle.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetPassengersPacket(int vehicle, int[] passengers) implements Packet<Object> {

    public int getVehicle() {
        return this.vehicle;
    }

    public int[] getPassengers() {
        return this.passengers;
    }
}
