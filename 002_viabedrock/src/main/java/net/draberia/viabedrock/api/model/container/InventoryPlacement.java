/*
 * Plans the return of an input stack on a copy of the inventory: one pass tops up existing stacks
 * that match the input, then a second pass fills empty slots, each pass in ascending slot order.
 * Every placement is recorded as a slot and amount, and any amount left over is reported as
 * dropped. The caller's array is not changed, and every slot must be a non-null item because each
 * one is copied.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Plans how an item goes back into the player inventory: onto equal stacks first, then into empty
 * slots, in slot order.
 */
public final class InventoryPlacement {

    private InventoryPlacement() {
    }

    /**
     * What does not fit is dropped when drop is set; otherwise the input must fit whole. Returns
     * null when it can't be placed that way.
     */
    public static ReturnedInput returnInput(final BedrockItem input, final BedrockItem[] inventory, final ToIntFunction<BedrockItem> maxStackSize, final boolean drop) {
        final int maximum = maxStackSize.applyAsInt(input);
        if (input.isEmpty() || maximum <= 0) return null;
        final BedrockItem[] result = Arrays.stream(inventory).map(BedrockItem::copy).toArray(BedrockItem[]::new);
        final List<ReturnTransfer> transfers = new ArrayList<>();
        int remaining = input.amount();
        for (final boolean merge : new boolean[]{true, false}) {
            for (int slot = 0; slot < result.length && remaining > 0; slot++) {
                final BedrockItem current = result[slot];
                // The merge pass takes only non-empty matching stacks; the fill pass takes only
                // empty slots.
                if (merge ? current.isEmpty() || current.isDifferent(input) : !current.isEmpty()) continue;
                // With maximum 64, a slot holding 60 and 10 remaining, 4 go here; a later empty
                // slot takes the other 6.
                final int amount = Math.min(remaining, maximum - current.amount());
                // Full stacks, or stacks already above the maximum, give zero or less and are
                // passed over without a transfer.
                if (amount <= 0) continue;
                // An empty slot receives a copy of the input, so it carries the input's item data.
                final BedrockItem placed = current.isEmpty() ? input.copy() : current.copy();
                placed.setAmount(current.amount() + amount);
                result[slot] = placed;
                transfers.add(new ReturnTransfer(slot, amount));
                remaining -= amount;
            }
        }
        // Without drop, any leftover returns null; with drop, the leftover is returned as the
        // dropped count, which is 0 when everything fits.
        return remaining > 0 && !drop ? null : new ReturnedInput(List.copyOf(transfers), remaining, result);
    }

    public record ReturnTransfer(int destination, int amount) {
    }

    /**
     * inventory is the inventory after the transfers.
     */
    public record ReturnedInput(List<ReturnTransfer> transfers, int dropped, BedrockItem[] inventory) {
    }

}
