// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundUseItemPacket: an item used in the air.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

public record ServerboundUseItemPacket(InteractionHand hand, int sequence, float yRot, float xRot) implements Packet<Object> {
}
