// Stand-in for the game's net.minecraft.world.inventory.Slot: one container slot shown in a menu at x, y.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {

    private final int slot;
    public final Container container;
    /** The slot's position in its menu, set when added. */
    public int index;
    public final int x;
    public final int y;

    public Slot(final Container container, final int slot, final int x, final int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return this.container.getItem(this.slot);
    }

    public boolean hasItem() {
        return !this.getItem().isEmpty();
    }

    public void set(final ItemStack stack) {
        // Only stores the stack; the game's Slot then also calls setChanged.
        this.container.setItem(this.slot, stack);
    }

    public boolean isActive() {
        return true;
    }

    public boolean mayPlace(final ItemStack stack) {
        return true;
    }

    public boolean mayPickup(final Player player) {
        return true;
    }
}
