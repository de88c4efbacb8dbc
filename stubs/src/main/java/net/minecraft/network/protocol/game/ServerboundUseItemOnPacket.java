// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundUseItemOnPacket: an item used on a block.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;

public record ServerboundUseItemOnPacket(InteractionHand hand, BlockHitResult blockHit, int sequence) implements Packet<Object> {
}
