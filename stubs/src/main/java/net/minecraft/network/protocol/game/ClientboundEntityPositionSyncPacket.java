// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket: an entity's absolute position.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.PositionPath;

public record ClientboundEntityPositionSyncPacket(int id, PositionPath position, float yRot, float xRot, boolean onGround) implements Packet<Object> {
}
