/*
 * Plans bundle moves as a list of slot-to-slot transfers on private copies of a bundle's contents
 * and one outside item, without touching any container. Each public method builds a State, applies
 * steps through its transfer method, and returns a Result. The Result holds success, the recorded
 * transfers with before and after items, and the final contents and outside item. Stack limits,
 * merging, take and place permission, storage properties and nested contents all come from the
 * caller's Source. A refused request can still carry steps already recorded, such as insert's
 * clean-up of partial stacks.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.draberia.viabedrock.api.model.NativeItemStorageData;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemStorageProperties;

public final class NativeBundleTransferPlan {

    private NativeBundleTransferPlan() {
    }

    /**
     * Moves the whole stack in the highest occupied slot into the outside slot.
     */
    public static Result extractLast(
        final BedrockItem bundle,
        final BedrockItem[] contents,
        final BedrockItem external,
        final int externalSlot,
        final Source source) {
        final State state = new State(contents, external, externalSlot, source);
        if (NativeItemStorageData.containerIdentity(bundle) == null) {
            return state.result(false);
        }
        for (int slot = state.items.length - 1; slot >= 0; slot--) {
            final BedrockItem item = state.items[slot];
            // A slot counts as occupied if it has an amount, a definition, or an identifier other
            // than 0 and -1, which is a looser test than isEmpty.
            if (item.amount() != 0 || item.definition() != null || item.identifier() != 0 && item.identifier() != -1) {
                return state.result(state.transfer(Kind.TAKE, Slot.bundle(slot), state.external, item.amount(), false));
            }
        }
        return state.result(false);
    }

    public static Result extract(
        final BedrockItem bundle,
        final BedrockItem[] contents,
        final BedrockItem external,
        final int externalSlot,
        final int bundleSlot,
        final Source source) {
        final State state = new State(contents, external, externalSlot, source);
        // Fails for bundles without an identity, for out-of-range cells and for empty cells.
        if (NativeItemStorageData.containerIdentity(bundle) == null || bundleSlot < 0 || bundleSlot >= contents.length || state.items[bundleSlot].isEmpty()) {
            return state.result(false);
        }

        final BedrockItem selected = state.items[bundleSlot];
        // A matching identifier makes this a place onto the outside stack. Otherwise it is a take,
        // which transfer refuses if the outside slot holds something that cannot merge.
        final boolean stack = selected.identifier() == external.identifier();
        // Nothing can be added when the matching outside stack is already at its maximum.
        final boolean exactStack = stack && external.amount() == source.maximum(external);
        if (exactStack) {
            return state.result(false);
        }
        if (!state.transfer(stack ? Kind.PLACE : Kind.TAKE, Slot.bundle(bundleSlot), state.external, selected.amount(), false)) {
            return state.result(false);
        }
        // Closes the gap: each later stack moves down one slot, stopping at the first empty slot
        // or failed move. The extraction counts as successful either way.
        for (int slot = bundleSlot + 1; slot < contents.length
            && !state.items[slot].isEmpty()
            && state.transfer(Kind.TAKE, Slot.bundle(slot), Slot.bundle(slot - 1), state.items[slot].amount(), false); slot++) {
        }
        return state.result(true);
    }

    public static Result insert(
        final BedrockItem bundle,
        final BedrockItem[] contents,
        final BedrockItem external,
        final int externalSlot,
        final Integer exactAmount,
        final Source source) {
        final State state = new State(contents, external, externalSlot, source);
        final Integer bundleIdentity = NativeItemStorageData.containerIdentity(bundle);
        if (bundleIdentity == null) {
            return state.result(false);
        }

        final NativeItemStorageData data = NativeItemStorageData.resolve(bundle, state.storageSource(bundleIdentity));
        if (data == null) {
            throw new IllegalArgumentException("Native bundle storage properties are unavailable");
        }
        // Remaining weight capacity; for example, capacity 64 with weight 40 leaves 24.
        final int free = data.capacity() - data.weight();
        if (free == 0 || external.isEmpty() || exactAmount != null && exactAmount == 0) {
            return state.result(false);
        }
        // Negative free space, or an exact amount outside 0 to 255, throws instead of returning a
        // refused result.
        if (free < 0 || exactAmount != null && (exactAmount < 0 || exactAmount > 255)) {
            throw new IllegalArgumentException("Unsupported native bundle transfer quantity");
        }
        // Merging and compacting happen before the accepts check, so those steps stay recorded
        // even if the item is then refused.
        state.cleanContents();
        if (!source.accepts(bundle, external)) {
            return state.result(false);
        }

        final ItemStorageProperties externalProperties = source.properties(external);
        final Integer externalIdentity = NativeItemStorageData.containerIdentity(external);
        final int itemWeight;
        // A nested storage item weighs its own modifier plus its contents' weight. A bundle cannot
        // go into itself, nesting must be allowed, and the modifier must be nonzero.
        if (externalProperties != null && externalProperties.complete()) {
            if (externalIdentity != null) {
                if (externalIdentity.equals(bundleIdentity) || !source.allowNested(bundle) || externalProperties.modifier() == 0) {
                    return state.result(false);
                }
                // storageSource answers contents for this bundle's identity from the working copy.
                final NativeItemStorageData nested = NativeItemStorageData.resolve(external, state.storageSource(bundleIdentity));
                if (nested == null) {
                    throw new IllegalArgumentException("Native nested storage weight is unavailable");
                }
                itemWeight = nested.modifier() + nested.weight();
            } else {
                itemWeight = externalProperties.modifier();
            }
        } else {
            // Without complete properties, weight derives from stack size: maximum 64 gives 1, 16
            // gives 4, and 1 gives 64.
            itemWeight = 64 / state.maximum(external);
        }
        if (itemWeight <= 0) {
            throw new IllegalArgumentException("Unsupported native storage item weight");
        }

        // Example: free 24, weight 4, 10 items held and no exact amount gives min(6, 10), so 6
        // move.
        final int movable = Math.min(
            free / itemWeight,
            exactAmount == null ? external.amount() : Math.min(external.amount(), exactAmount)
        );
        if (movable == 0) {
            return state.result(false);
        }
        // After compaction, occupied slots come before any empty one. The first stack that can
        // merge and is not full takes the items, with transfer capping them at its room; otherwise
        // they go into the first empty slot.
        for (int slot = 0; slot < contents.length; slot++) {
            final BedrockItem existing = state.items[slot];
            if (!existing.isEmpty() && source.canMerge(external, existing) && existing.amount() < state.maximum(existing)) {
                if (!state.transfer(Kind.TAKE, state.external, Slot.bundle(slot), movable, false)) {
                    return state.result(false);
                }
                // Walks the merged stack forward by placing it onto each next slot, merging where
                // possible and otherwise swapping under force.
                for (int next = slot + 1; next < contents.length && !state.items[next].isEmpty(); next++) {
                    if (!state.transfer(Kind.PLACE, Slot.bundle(next - 1), Slot.bundle(next), state.items[next - 1].amount(), true)) {
                        return state.result(false);
                    }
                }
                return state.result(true);
            }
            if (existing.isEmpty()) {
                return state.result(state.transfer(Kind.TAKE, state.external, Slot.bundle(slot), movable, false));
            }
        }
        return state.result(false);
    }

    /**
     * SWAP is recorded only by forced places, always with count 0.
     */
    public enum Kind {
        TAKE,
        PLACE,
        SWAP
    }

    /**
     * Index must be 0 to 255. bundle false marks the single outside slot, whose index is the
     * caller's external slot.
     */
    public record Slot(boolean bundle, int index) {
        public Slot {
            if (index < 0 || index > 0xff) {
                throw new IllegalArgumentException("Native physical slot is outside the unsigned byte range");
            }
        }

        /**
         * Shorthand for a slot inside the bundle contents.
         */
        static Slot bundle(final int index) {
            return new Slot(true, index);
        }
    }

    /**
     * The items are copies taken when the step is recorded, so later steps do not change them.
     */
    public record Transfer(
        Kind kind,
        int count,
        Slot source,
        Slot destination,
        BedrockItem sourceBefore,
        BedrockItem destinationBefore,
        BedrockItem sourceAfter,
        BedrockItem destinationAfter
    ) {
    }

    public record Result(
        boolean successful,
        List<Transfer> transfers,
        List<BedrockItem> contents,
        BedrockItem external
    ) {
    }

    /**
     * Caller-supplied rules: canMerge decides stacking, and canTake and canPlace can veto any step
     * by slot, item and count. accepts filters what a bundle may hold, and allowNested decides
     * whether items with their own storage identity may go inside.
     */
    public interface Source extends NativeItemStorageData.Source {
        boolean canMerge(BedrockItem left, BedrockItem right);

        boolean canTake(Slot source, BedrockItem item, int amount);

        boolean canPlace(Slot destination, BedrockItem item, int amount);

        boolean accepts(BedrockItem bundle, BedrockItem item);

        boolean allowNested(BedrockItem bundle);
    }

    /**
     * Mutable working state for one plan; every change to items and outside goes through add,
     * which records it.
     */
    private static final class State {
        private final BedrockItem[] items;
        private final Slot external;
        private BedrockItem outside;
        private final Source source;
        private final List<Transfer> transfers = new ArrayList<>();

        private State(final BedrockItem[] items, final BedrockItem outside, final int externalSlot, final Source source) {
            // Keeps every content index inside Slot's 0 to 255 range.
            if (items.length > 256) {
                throw new IllegalArgumentException("Unsupported native dynamic container size");
            }
            // Deep copies, so planning never changes the caller's array or items.
            this.items = Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
            this.outside = outside.copy();
            this.external = new Slot(false, externalSlot);
            this.source = Objects.requireNonNull(source);
        }

        /**
         * Every stack limit used in planning must lie in 1 to 255; any other value throws.
         */
        private int maximum(final BedrockItem item) {
            final int maximum = source.maximum(item);
            if (maximum < 1 || maximum > 0xff) {
                throw new IllegalArgumentException("Native item maximum is unavailable");
            }
            return maximum;
        }

        /**
         * Wraps the caller's Source so that lookups for the bundle being planned see the working
         * copy of its contents, while other identities still go to the caller.
         */
        private NativeItemStorageData.Source storageSource(final int bundleIdentity) {
            return new NativeItemStorageData.Source() {
                @Override
                public ItemStorageProperties properties(final BedrockItem item) {
                    return source.properties(item);
                }

                @Override
                public BedrockItem[] contents(final int identity) {
                    return identity == bundleIdentity ? items : source.contents(identity);
                }

                @Override
                public int maximum(final BedrockItem item) {
                    return State.this.maximum(item);
                }
            };
        }

        private void cleanContents() {
            // Merge later partial stacks into each stack until a merge fails, then compact towards the front
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot].isEmpty()) {
                    continue;
                }
                for (int next = slot + 1; next < items.length; next++) {
                    if (!items[next].isEmpty()
                        && source.canMerge(items[next], items[slot])
                        && items[slot].amount() < maximum(items[slot])
                        && !transfer(Kind.PLACE, Slot.bundle(next), Slot.bundle(slot), items[next].amount(), false)) {
                        break;
                    }
                }
            }
            int destination = 0;
            for (int slot = 0; slot < items.length; slot++) {
                if (items[slot].isEmpty()) {
                    continue;
                }
                // Compaction stops at the first move that fails, leaving later slots where they
                // are.
                if (slot != destination && !transfer(Kind.PLACE, Slot.bundle(slot), Slot.bundle(destination), items[slot].amount(), false)) {
                    return;
                }
                destination++;
            }
        }

        private BedrockItem item(final Slot slot) {
            return slot.bundle ? items[slot.index] : outside;
        }

        private void item(final Slot slot, final BedrockItem item) {
            if (slot.bundle) {
                items[slot.index] = item;
            } else {
                outside = item;
            }
        }

        /**
         * Returns false without recording anything when refused; on success, it records one step
         * and updates both slots.
         */
        private boolean transfer(final Kind kind, final Slot fromSlot, final Slot toSlot, final int requested, final boolean force) {
            final BedrockItem from = item(fromSlot);
            final BedrockItem to = item(toSlot);
            // Fails for the same slot, an empty source or a requested count of 0 or less.
            if (fromSlot.equals(toSlot) || from.isEmpty() || requested <= 0) {
                return false;
            }

            final boolean merge = !to.isEmpty() && source.canMerge(from, to);
            // An occupied target that cannot merge, or is full, can only be swapped. That needs a
            // forced PLACE of the whole stack with all four permission checks passing.
            if (!to.isEmpty() && (!merge || to.amount() >= maximum(to))) {
                if (force
                    && kind == Kind.PLACE
                    && requested >= from.amount()
                    && source.canTake(fromSlot, from, from.amount())
                    && source.canTake(toSlot, to, to.amount())
                    && source.canPlace(toSlot, from, from.amount())
                    && source.canPlace(fromSlot, to, to.amount())) {
                    add(Kind.SWAP, 0, fromSlot, toSlot, from, to, to.copy(), from.copy());
                    return true;
                }
                return false;
            }

            // Example: a target of 50 with maximum 64, and 20 requested from a 20 stack, gives
            // accepted 14, amount 14, remainder 6 and placed 64.
            final int accepted = to.isEmpty() ? maximum(from) : maximum(to) - to.amount();
            final int amount = Math.min(Math.min(requested, from.amount()), accepted);
            if (amount <= 0 || !source.canTake(fromSlot, from, amount) || !source.canPlace(toSlot, from, amount)) {
                return false;
            }

            final BedrockItem placed = to.isEmpty() ? from.copy() : to.copy();
            placed.setAmount(to.amount() + amount);
            final BedrockItem remainder;
            // An emptied source keeps its net id on the empty item.
            if (from.amount() == amount) {
                remainder = BedrockItem.empty();
                remainder.setNetId(from.netId());
            } else {
                remainder = from.copy();
                remainder.setAmount(from.amount() - amount);
            }
            add(kind, amount, fromSlot, toSlot, from, to, remainder, placed);
            return true;
        }

        private void add(
            final Kind kind,
            final int count,
            final Slot fromSlot,
            final Slot toSlot,
            final BedrockItem before,
            final BedrockItem destinationBefore,
            final BedrockItem after,
            final BedrockItem destinationAfter
        ) {
            // Copies are recorded before the slots are overwritten, so the Transfer keeps the
            // earlier state.
            transfers.add(new Transfer(kind, count, fromSlot, toSlot, before.copy(), destinationBefore.copy(), after.copy(), destinationAfter.copy()));
            item(fromSlot, after);
            item(toSlot, destinationAfter);
        }

        /**
         * Returns copies, so the caller cannot change this state through the result.
         */
        private Result result(final boolean successful) {
            return new Result(
                successful,
                List.copyOf(transfers),
                Arrays.stream(items).map(BedrockItem::copy).toList(),
                outside.copy()
            );
        }
    }
}
