/*
 * Holds the local items of one logical chest, filled from NativeContainerItems snapshots and
 * diffs, and shows them through slots that refuse placing and taking. Each instance is bound to
 * one owner, menu, menu id and sequence, and apply ignores messages for any other binding.
 * Revision rises once per accepted message, so callers can notice new contents.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeContainerItems;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

/**
 * Local holder for one native container's contents, exposed as read-only slots.
 */
final class NativeLogicalContents<C, M> {
    private final C owner;
    private final M menu;
    private final int menuId;
    private final long sequence;
    private final SimpleContainer items;
    private final List<Slot> slots;
    private boolean received;
    private long revision;

    NativeLogicalContents(C owner, M menu, int menuId, long sequence, int size) {
        // The size passes the LOGICAL_CHEST slot check before any storage is made.
        if (owner == null || menu == null) throw new IllegalArgumentException("Logical contents need a menu owner");
        ContainerUi.Kind.LOGICAL_CHEST.validateContainerSlots(size);
        this.owner = owner;
        this.menu = menu;
        this.menuId = menuId;
        this.sequence = sequence;
        this.items = new SimpleContainer(size);
        List<Slot> slots = new ArrayList<>(size);
        for (int index = 0; index < size; index++) slots.add(new LogicalSlot(items, index));
        this.slots = List.copyOf(slots);
    }

    int size() {
        return items.getContainerSize();
    }

    List<Slot> slots() {
        return slots;
    }

    boolean received() {
        return received;
    }

    long revision() {
        return revision;
    }

    /**
     * Owner and menu are matched by reference, not equals.
     */
    boolean owns(C owner, M menu, int menuId, long sequence) {
        return this.owner == owner && this.menu == menu
            && this.menuId == menuId && this.sequence == sequence;
    }

    /** Apply a native logical-container snapshot or diff. Rejected input leaves the last coherent state intact. */
    boolean apply(C owner, M menu, NativeContainerItems message, List<ItemStack> stacks) {
        // A mismatched binding or slot count, a stacks list not parallel to entries, or a diff
        // before the first reset is refused with state untouched.
        if (!owns(owner, menu, message.menuId(), message.sequence())
            || message.containerSlots() != size()
            || stacks.size() != message.entries().size()
            || !received && !message.reset()) return false;
        if (message.reset()) items.clearContent();
        // Entry i names the slot for stacks[i]: a reset with entries for slots 0 and 5 leaves
        // every other slot empty, while a diff overwrites only the slots it lists. Stacks are
        // copied.
        for (int index = 0; index < stacks.size(); index++)
            items.setItem(message.entries().get(index).slot(), stacks.get(index).copy());
        received = true;
        revision++;
        return true;
    }

    static final class LogicalSlot extends Slot {
        LogicalSlot(Container container, int index) {
            super(container, index, 0, 0);
            this.index = index;
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Both checks return false, so these slots only display items.
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }
    }

}
