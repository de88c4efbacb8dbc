// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket: the full contents of an open container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * This stub holds only the container id, while the game's packet also carries the state id, the
 * item list and the carried item.
 */
public record ClientboundContainerSetContentPacket(int containerId) implements Packet<Object> {
}
