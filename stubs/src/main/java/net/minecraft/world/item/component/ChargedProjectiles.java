// Stand-in for the game's net.minecraft.world.item.component.ChargedProjectiles: what a crossbow is loaded with.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ChargedProjectiles(List<ItemStack> items) {

    public boolean isEmpty() {
        return this.items.isEmpty();
    }

    public boolean contains(final Item item) {
        return this.items.stream().anyMatch(stack -> stack.is(item));
    }
}
