/*
 * Carries out a one-slot auto placement for a bound native menu. The caller passes the menu id,
 * presentation sequence and slot it acted on, and the session checks them against its binding and
 * its allowed slots. It then asks NativeContainerTransfer for a destination in the player
 * inventory and sends the move as a single item stack request. The allowed-slot supplier is read
 * again on every call, so a changed set takes effect at once.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.Set;
import java.util.function.Supplier;

import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Runs native container actions as item stack requests against the bound menu.
 */
public final class NativeContainerActionSession {

    /**
     * The menu opening this session belongs to; a caller's presentation sequence must match the
     * one recorded here.
     */
    private final NativeContainerAutoPlacement.Binding binding;
    private final int menuId;
    private final Supplier<Set<Integer>> allowedSlots;

    public NativeContainerActionSession(final NativeContainerAutoPlacement.Binding binding, final int menuId, final Supplier<Set<Integer>> allowedSlots) {
        this.binding = binding;
        this.menuId = menuId;
        this.allowedSlots = allowedSlots;
    }

    public boolean hasActions() {
        // No actions when the supplier currently returns an empty set.
        return !this.allowedSlots.get().isEmpty();
    }

    /**
     * Moves the stack of an allowed menu slot into the first inventory slot with room.
     */
    public boolean autoPlaceOne(final UserConnection user, final int menuId, final long presentationSequence, final int revision, final int sourceSlot) {
        final Container menu = this.binding.menu();
        // A stale menu id or presentation sequence, a slot outside the allowed set, or a slot
        // outside the menu each reject before any request is built.
        if (menuId != this.menuId || presentationSequence != this.binding.presentationSequence() || !this.allowedSlots.get().contains(sourceSlot)
            || sourceSlot < 0 || sourceSlot >= menu.size()) {
            return false;
        }
        final ItemRewriter items = user.get(ItemRewriter.class);
        final Container inventory = user.get(InventoryTracker.class).getInventoryContainer();
        final Container.SlotRef source = new Container.SlotRef(menu, sourceSlot);
        // Every inventory slot is allowed, and merging into a matching stack is tried before an
        // empty slot; a null plan means the source is empty or nothing has room.
        final NativeContainerTransfer.Plan plan = NativeContainerTransfer.plan(source.item(), inventory.getItems(), items.maxStackSize(source.item()), items::canMerge, slot -> true);
        if (plan == null) return false;
        final Container.Request request = menu.new Request();
        // The moved count is what the plan takes off the source: 40 into a stack of 50 with a
        // limit of 64 moves 14 and leaves 26. The request is sent only if the move was accepted.
        return request.move(source, new Container.SlotRef(inventory, plan.destinationSlot()), source.item().amount() - plan.sourceAfter().amount()) && request.send(revision);
    }

}
