// Stand-in for the game's net.minecraft.world.inventory.AbstractContainerMenu: the slots of an open container and the carried stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;

    /** The container's slots in order, then the player's main rows and hotbar (36 slots) when an inventory is given. */
    protected AbstractContainerMenu(final int containerId, final Container container, final Inventory inventory) {
        this.containerId = containerId;
        for (int i = 0; i < container.getContainerSize(); i++) {
            this.addSlot(new Slot(container, i, 8 + i % 9 * 18, 18 + i / 9 * 18));
        }
        if (inventory != null) {
            for (int i = 9; i < 36; i++) {
                this.addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
            }
            for (int i = 0; i < 9; i++) {
                this.addSlot(new Slot(inventory, i, 8 + i * 18, 142));
            }
        }
    }

    protected Slot addSlot(final Slot slot) {
        slot.index = this.slots.size();
        this.slots.add(slot);
        return slot;
    }

    public Slot getSlot(final int index) {
        return this.slots.get(index);
    }

    public ItemStack getCarried() {
        return this.carried;
    }

    public void setCarried(final ItemStack carried) {
        this.carried = carried;
    }

    /**
     * Nothing here ever changes the state id, so it stays 0; the game's menu counts it up as slots
     * are synced.
     */
    public int getStateId() {
        return this.stateId;
    }

    public boolean canDragTo(final Slot slot) {
        return true;
    }

    /** Whether the stack could go into the slot: the slot is empty, or holds the same item with room (counting the stack unless only the slot's count matters). */
    public static boolean canItemQuickReplace(final Slot slot, final ItemStack stack, final boolean stackSizeMatters) {
        if (slot == null || !slot.hasItem()) {
            return true;
        }
        return ItemStack.isSameItemSameComponents(stack, slot.getItem())
            && slot.getItem().getCount() + (stackSizeMatters ? 0 : stack.getCount()) <= stack.getMaxStackSize();
    }
}
