/*
 * Works out, without changing anything, how a source stack would land in an array of destination
 * slots. It returns the before and after stacks of both sides as a Plan, which callers such as
 * NativeContainerActionSession turn into a move request.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.function.BiPredicate;
import java.util.function.IntPredicate;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Plans moving a stack into one destination slot: the first stack it merges into that has room,
 * else the first empty slot.
 */
public final class NativeContainerTransfer {

    private NativeContainerTransfer() {
    }

    /**
     * Null when the source is empty or no allowed slot has room.
     */
    public static Plan plan(final BedrockItem source, final BedrockItem[] destination, final int maxStackSize, final BiPredicate<BedrockItem, BedrockItem> canMerge, final IntPredicate allowed) {
        if (source.isEmpty()) return null;
        // Two passes: first only occupied slots the source can merge into, then only empty slots,
        // so an existing stack wins over an empty slot earlier in the array.
        for (final boolean merge : new boolean[]{true, false}) {
            for (int slot = 0; slot < destination.length; slot++) {
                final BedrockItem current = destination[slot];
                // Destination entries are read with isEmpty, so the array must hold empty stacks
                // rather than nulls.
                if (!allowed.test(slot) || (merge ? current.isEmpty() || !canMerge.test(source, current) : !current.isEmpty())) continue;
                // Room left in the slot, capped by the source amount: 40 into a stack of 50 with a
                // limit of 64 gives 14. A slot already at or over maxStackSize gives zero or less
                // and is skipped.
                final int amount = Math.min(source.amount(), maxStackSize - current.amount());
                if (amount <= 0) continue;
                // An empty slot takes a copy of the source, so the item and its data come over; a
                // merge keeps the destination's own stack.
                final BedrockItem after = current.isEmpty() ? source.copy() : current.copy();
                after.setAmount(current.amount() + amount);
                // When the whole source fits, the source becomes empty; otherwise it is a copy
                // holding the rest, 26 in the example above.
                final BedrockItem rest = source.amount() == amount ? BedrockItem.empty() : source.copy();
                if (!rest.isEmpty()) rest.setAmount(source.amount() - amount);
                return new Plan(source, rest, slot, current, after);
            }
        }
        return null;
    }

    public record Plan(BedrockItem sourceBefore, BedrockItem sourceAfter, int destinationSlot, BedrockItem destinationBefore, BedrockItem destinationAfter) {
    }

}
