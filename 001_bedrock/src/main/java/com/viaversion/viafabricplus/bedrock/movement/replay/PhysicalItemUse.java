package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * The item-use state a recorded step started from. Flags are the low two bits of the living
 * entity flags: 1 in use, 2 off hand.
 */
public record PhysicalItemUse(boolean active, InteractionHand hand, int remaining, byte flags, ItemStack item) {
}
