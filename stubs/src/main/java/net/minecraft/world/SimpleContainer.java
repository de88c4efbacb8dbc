// Stand-in for the game's net.minecraft.world.SimpleContainer: a fixed number of item slots.
package net.minecraft.world;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {

    private final ItemStack[] items;

    public SimpleContainer(final int size) {
        this.items = new ItemStack[size];
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return this.items.length;
    }

    @Override
    public ItemStack getItem(final int slot) {
        // A slot out of range throws here, unlike the game's SimpleContainer, which returns the
        // empty stack.
        return this.items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack stack) {
        this.items[slot] = stack;
    }

    public void clearContent() {
        Arrays.fill(this.items, ItemStack.EMPTY);
    }
}
