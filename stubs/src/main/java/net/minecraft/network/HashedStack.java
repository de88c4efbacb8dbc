// Stand-in for the game's net.minecraft.network.HashedStack: an item stack as the server compares it (item, count, component hash).
package net.minecraft.network;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface HashedStack {

    HashedStack EMPTY = new HashedStack() {
    };

    static HashedStack create(final ItemStack stack, final HashGenerator hashGenerator) {
        return stack.isEmpty() ? EMPTY : new ActualItem(stack.getItem(), stack.getCount(), hashGenerator.hash(stack));
    }

    record ActualItem(Item item, int count, int componentsHash) implements HashedStack {
    }

    /** Hashes the components a stack changes from its item's defaults. */
    @FunctionalInterface
    interface HashGenerator {

        /**
         * The game hashes each patched component apart; here the whole patch becomes one hashCode.
         */
        HashGenerator DEFAULT = stack -> stack.getComponentsPatch().hashCode();

        int hash(ItemStack stack);
    }
}
