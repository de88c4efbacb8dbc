// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: a click in an open container.
package net.minecraft.network.protocol.game;

import java.util.Map;

import net.minecraft.network.HashedStack;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.inventory.ContainerInput;

/**
 * A plain Map here; the game uses fastutil's Int2ObjectMap.
 */
public record ServerboundContainerClickPacket(int containerId, int stateId, short slotNum, byte buttonNum, ContainerInput containerInput,
                                              Map<Integer, HashedStack> changedSlots, HashedStack carriedItem) implements Packet<Object> {
}
