/*
 * Builds an automatic crafting request for a recipe and computes the slot contents it leaves
 * behind, without touching any container until the caller asks. plan checks the recipe and
 * results, finds how many crafts the counted ingredient sources allow, and decides which source
 * slots to drain. It then decides where each result stack goes: into player inventory slots, onto
 * the cursor, or dropped. Every intended slot content is collected in one ordered change map that
 * later steps read, so each step sees the earlier ones. The returned Plan turns that record into
 * request actions with actions, and writes the change map into the containers with apply.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/// Plans a client-initiated CraftRecipeAuto request together with the
/// slot changes it causes in the player inventory and cursor.
public final class NativeRecipeCrafting {
    private NativeRecipeCrafting() {
    }

    /**
     * Returns null whenever the craft cannot be planned, so callers must check before use.
     * craftDescriptor receives the ingredient index and the descriptor read from that ingredient's
     * first source. It may return a replacement descriptor, or null to reject the plan.
     */
    public static Plan plan(
            final int recipeId,
            final NativeRecipeCounter.Recipe recipe,
            final List<NativeRecipeCounter.Source> sources,
            final Container container,
            final InventoryTracker inventoryTracker,
            final List<BedrockItem> results,
            final ItemRewriter itemRewriter,
            final BiFunction<Integer, ItemRecipeDescriptor, ItemRecipeDescriptor> craftDescriptor
    ) {
        // Results are capped at 256 and each output stack at 255.
        if (recipeId == 0 || recipe.ingredientCount() == 0 || results.isEmpty() || results.size() > 256) {
            return null;
        }
        // A recipe whose ingredient slots are all empty is rejected, because it would consume
        // nothing.
        boolean present = false;
        for (int i = 0; i < recipe.ingredientCount(); i++) {
            if (!recipe.emptyIngredient(i)) {
                present = true;
            }
        }
        if (!present) {
            return null;
        }

        for (final BedrockItem result : results) {
            if (result.isEmpty() || itemRewriter.maxStackSize(result) <= 0) {
                return null;
            }
        }
        final BedrockItem first = results.getFirst();
        // Only the first result decides the craft limit. For example, a first result of 4 items
        // with a stack size of 64 gives 64 / 4 = 16 crafts before ingredients are counted.
        final int maxOutput = Math.min(255, itemRewriter.maxStackSize(first));
        if (first.amount() > maxOutput) {
            return null;
        }

        final InventoryContainer player = inventoryTracker.getInventoryContainer();
        final Slot cursor = new Slot(inventoryTracker.getHudContainer(), 0);
        final BedrockItem held = cursor.item();
        final BedrockItem wholeStack = first.copy();
        wholeStack.setAmount(maxOutput);
        // This checks for room for one full stack of the first result in advance. A player slot
        // qualifies if it is empty, or if it has a network id, can merge, and is not yet full.
        boolean outputSlot = false;
        for (int slot = 0; slot < player.size(); slot++) {
            final BedrockItem existing = player.getItem(slot);
            if (existing.isEmpty()
                    || (existing.netId() != null && itemRewriter.canMerge(wholeStack, existing)
                    && existing.amount() < maxOutput)) {
                if (player.canPlaceItem(slot, wholeStack, 1)) {
                    outputSlot = true;
                    break;
                }
            }
        }
        // With no such player slot, the cursor must be empty or hold a mergeable stack that is not
        // full. Otherwise no output could be received.
        if (!outputSlot && !held.isEmpty()
                && (!itemRewriter.canMerge(wholeStack, held) || held.amount() >= maxOutput)) {
            return null;
        }

        // Ingredients are matched by descriptor hash. An item with no recipe key hashes to 0.
        final NativeRecipeCounter.Result requirement = NativeRecipeCounter.count(recipe, sources, item -> {
            final ItemRecipeKey key = itemRewriter.recipeKey(item);
            return key == null ? 0 : key.descriptorHash();
        });
        final List<NativeRecipeCounter.IngredientCount> round = requirement.rounds().getFirst();
        // Each ingredient lowers the craft count to what it can supply. For example, 10 available
        // against 2 needed per craft gives 5, so min(16, 5) = 5 crafts.
        int crafts = maxOutput / first.amount();
        for (int i = 0; i < round.size(); i++) {
            if (!recipe.emptyIngredient(i)) {
                final int amount = recipe.ingredientAmount(i);
                if (amount <= 0) {
                    return null;
                }
                crafts = Math.min(crafts, round.get(i).amount() / amount);
            }
        }
        if (crafts <= 0) {
            return null;
        }

        final LinkedHashMap<Slot, BedrockItem> changes = new LinkedHashMap<>();
        final List<Transfer> sourceTransfers = new ArrayList<>();
        final List<ItemDescriptor> ingredients = new ArrayList<>();
        for (int i = 0; i < round.size(); i++) {
            if (recipe.emptyIngredient(i)) {
                continue;
            }
            final NativeRecipeCounter.IngredientCount count = round.get(i);
            // The total needed for this ingredient across all crafts. It must be fully covered by
            // its sources, or the plan fails.
            int remaining = crafts * recipe.ingredientAmount(i);
            if (count.sources().isEmpty()) {
                return null;
            }
            // Only the first source decides the descriptor sent for this ingredient.
            final BedrockItem firstSource = source(count.sources().getFirst(), container, inventoryTracker).item();
            final ItemRecipeDescriptor original = itemRewriter.recipeDescriptor(firstSource);
            if (original == null) {
                return null;
            }
            final ItemRecipeDescriptor descriptor = craftDescriptor.apply(i, original);
            if (descriptor == null) {
                return null;
            }
            ingredients.add(new ItemDescriptor.ItemNameDescriptor(
                    descriptor.definition().identifier(), descriptor.metadata(), recipe.ingredientAmount(i)));
            for (final NativeRecipeCounter.Location location : count.sources()) {
                if (remaining == 0) {
                    break;
                }
                final Slot slot = source(location, container, inventoryTracker);
                // The change map is read first, so a slot already drained for an earlier
                // ingredient offers only what is left.
                final BedrockItem current = changes.getOrDefault(slot, slot.item());
                final int amount = Math.min(remaining, current.amount());
                if (amount == 0) {
                    continue;
                }
                // Each drained slot must have a network id and allow the discard, since the
                // consume action refers to it.
                if (slot.item().netId() == null || !slot.container.canDiscardItem(slot.index, amount)) {
                    return null;
                }
                sourceTransfers.add(new Transfer(slot, amount));
                final BedrockItem next = current.copy();
                next.setAmount(current.amount() - amount);
                // A fully drained slot is stored as the shared empty item rather than as a
                // zero-count copy.
                changes.put(slot, next.isEmpty() ? BedrockItem.empty() : next);
                remaining -= amount;
            }
            if (remaining != 0) {
                return null;
            }
        }

        final List<Output> outputs = new ArrayList<>();
        // Results are placed from last to first, so result 0 goes last and is the only one that
        // may overflow onto the cursor.
        for (int result = results.size() - 1; result >= 0; result--) {
            final BedrockItem template = results.get(result);
            final int maxStackSize = Math.min(255, itemRewriter.maxStackSize(template));
            final BedrockItem stack = template.copy();
            stack.setAmount(maxStackSize);
            // Output is split into chunks of at most one stack. For example, 5 crafts of 4 items
            // with a stack size of 64 is a single chunk of 20.
            int pending = crafts * template.amount();
            while (pending > 0) {
                int remaining = Math.min(pending, maxStackSize);
                pending -= remaining;
                final List<Transfer> transfers = new ArrayList<>();
                // Merge into existing stacks first, then fill empty slots
                for (final boolean merge : new boolean[]{true, false}) {
                    for (int slotId = 0; slotId < player.size() && remaining > 0; slotId++) {
                        final Slot slot = new Slot(player, slotId);
                        final BedrockItem existing = changes.getOrDefault(slot, slot.item());
                        // In the merge pass, a slot qualifies if it already had a network id or
                        // was filled earlier in this plan. In the fill pass, only empty slots
                        // qualify.
                        final boolean eligible = merge
                                ? !existing.isEmpty() && (existing.netId() != null || changes.containsKey(slot))
                                && itemRewriter.canMerge(stack, existing)
                                : existing.isEmpty();
                        // For an empty slot the capacity is a whole stack. For a partial one it is
                        // only the remaining headroom.
                        final int capacity = maxStackSize - existing.amount();
                        final int placed = Math.min(remaining, capacity);
                        if (eligible && placed > 0 && player.canPlaceItem(slotId, stack, placed)) {
                            final BedrockItem next = existing.isEmpty() ? template.copy() : existing.copy();
                            next.setAmount(existing.amount() + placed);
                            changes.put(slot, next);
                            transfers.add(new Transfer(slot, placed));
                            remaining -= placed;
                        }
                    }
                }
                // What result 0 could not place replaces the cursor contents. Any held stack must
                // therefore be discardable, because it is dropped in actions.
                if (result == 0 && remaining > 0) {
                    if (!held.isEmpty() && (held.netId() == null || !cursor.container.canDiscardItem(0, held.amount()))) {
                        return null;
                    }
                    if (!cursor.container.canPlaceItem(0, stack, remaining)) {
                        return null;
                    }
                    final BedrockItem next = template.copy();
                    next.setAmount(remaining);
                    changes.put(cursor, next);
                }
                // Leftovers of result 0 are recorded as cursor output, and leftovers of other
                // results as dropped amounts.
                outputs.add(new Output(result, List.copyOf(transfers), result == 0 ? 0 : remaining, result == 0 ? remaining : 0));
            }
        }

        // The change map is copied, so the Plan keeps its own insertion order of slot updates.
        return new Plan(recipeId, crafts, results.stream().map(BedrockItem::copy).toList(),
                List.copyOf(ingredients), List.copyOf(sourceTransfers), List.copyOf(outputs), cursor,
                new LinkedHashMap<>(changes));
    }

    /**
     * Maps a counted source location to a concrete container slot. Inventory locations are offset
     * by 9 past the hotbar indices. Crafting inputs use offset 32 in a crafting table and offset
     * 28 in the HUD container.
     */
    private static Slot source(final NativeRecipeCounter.Location location, final Container owner,
                                final InventoryTracker inventoryTracker) {
        return switch (location.collection()) {
            case InventoryContainer -> new Slot(inventoryTracker.getInventoryContainer(), 9 + location.slot());
            case HotbarContainer -> new Slot(inventoryTracker.getInventoryContainer(), location.slot());
            case CraftingInputContainer -> owner instanceof CraftingTableContainer
                    ? new Slot(owner, 32 + location.slot())
                    : new Slot(inventoryTracker.getHudContainer(), 28 + location.slot());
            default -> throw new IllegalArgumentException("Unsupported automatic craft source");
        };
    }

    /**
     * Record equality by container and index lets repeated visits to one slot share a single entry
     * in the change map and the changed set.
     */
    private record Slot(Container container, int index) {
        BedrockItem item() {
            return container.getItem(index);
        }

        ItemStackRequestSlotInfo reference(final int id) {
            return container.requestSlotInfo(this.index, id);
        }
    }

    private record Transfer(Slot slot, int count) {
    }

    /**
     * resultSlot indexes the results list. dropped and cursorOutput hold what did not fit in the
     * player inventory.
     */
    private record Output(int resultSlot, List<Transfer> placements, int dropped, int cursorOutput) {
    }

    /**
     * Immutable outcome of plan. actions must be built from the slots' current items, before apply
     * overwrites them.
     */
    public static final class Plan {
        private final int recipeId;
        private final int crafts;
        private final List<BedrockItem> results;
        private final List<ItemDescriptor> ingredients;
        private final List<Transfer> consumption;
        private final List<Output> outputs;
        private final Slot cursor;
        /**
         * Final item for each touched slot, in the order the plan first touched it.
         */
        private final Map<Slot, BedrockItem> changes;

        private Plan(final int recipeId, final int crafts, final List<BedrockItem> results,
                     final List<ItemDescriptor> ingredients, final List<Transfer> consumption,
                     final List<Output> outputs, final Slot cursor, final Map<Slot, BedrockItem> changes) {
            this.recipeId = recipeId;
            this.crafts = crafts;
            this.results = results;
            this.ingredients = ingredients;
            this.consumption = consumption;
            this.outputs = outputs;
            this.cursor = cursor;
            this.changes = changes;
        }

        /**
         * Builds the request with the craft action first, then the consume actions, then the
         * placements of each output.
         */
        public List<ItemStackRequestAction> actions(final int requestId) {
            final List<ItemStackRequestAction> actions = new ArrayList<>();
            final Set<Slot> changed = new HashSet<>();
            actions.add(new ItemStackRequestAction.CraftRecipeAutoAction(this.recipeId, this.crafts, this.ingredients));
            actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(
                    results.stream().map(BedrockItem::copy).toList(), this.crafts));
            // The first action on a slot refers to its current network id. Later ones refer to the
            // request id, because the slot was already changed within this request.
            for (final Transfer transfer : this.consumption) {
                final Slot slot = transfer.slot();
                actions.add(new ItemStackRequestAction.ConsumeAction(
                        transfer.count(), slot.reference(changed.contains(slot) ? requestId : slot.item().netId())));
                changed.add(slot);
            }
            // Every placement, drop and take draws from this one created-output slot reference.
            final ItemStackRequestSlotInfo output = new ItemStackRequestSlotInfo(
                    new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId);
            for (final Output result : this.outputs) {
                // Create actions select which result to draw from, and are only needed when the
                // recipe has several results.
                if (this.results.size() > 1) {
                    actions.add(new ItemStackRequestAction.CreateAction(result.resultSlot()));
                }
                for (final Transfer transfer : result.placements()) {
                    final Slot slot = transfer.slot();
                    actions.add(new ItemStackRequestAction.PlaceAction(transfer.count(), output, slot.reference(
                            changed.contains(slot) ? requestId : slot.item().isEmpty() ? 0 : slot.item().netId())));
                    changed.add(slot);
                }
                if (result.dropped() != 0) {
                    actions.add(new ItemStackRequestAction.DropAction(result.dropped(), output, false));
                }
                // Whatever the cursor held is dropped first. The take then refers to the request
                // id because the drop changed the cursor, or to 0 if the cursor was empty.
                if (result.cursorOutput() != 0) {
                    final BedrockItem previous = this.cursor.item();
                    if (!previous.isEmpty()) {
                        actions.add(new ItemStackRequestAction.DropAction(previous.amount(),
                                this.cursor.reference(previous.netId()), false));
                    }
                    actions.add(new ItemStackRequestAction.TakeAction(result.cursorOutput(), output,
                            this.cursor.reference(previous.isEmpty() ? 0 : requestId)));
                }
            }
            return List.copyOf(actions);
        }

        /**
         * Writes each planned item into its container in recorded order. Calling this before
         * actions would make actions read the new contents.
         */
        public void apply() {
            this.changes.forEach((slot, item) -> slot.container.setItem(slot.index, item));
        }
    }
}
