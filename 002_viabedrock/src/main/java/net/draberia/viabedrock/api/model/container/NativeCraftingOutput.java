/*
 * Turns a matched crafting recipe into one or more Bedrock item stack requests and predicts their
 * effect on the tracked containers locally. handle asks plan for a Step, which checks the inputs
 * and the output room and records every slot change. The Step then builds the request actions from
 * the slot state before the change, and applies the changes, stamping new stacks with the request
 * id. With shift, handle keeps re-planning against the updated containers until nothing more can
 * be crafted, then sends all requests as one batch. A runtime failure restores the hud, player and
 * owner containers from backups taken before the first request.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class NativeCraftingOutput {

    private NativeCraftingOutput() {
    }

    /**
     * Returns false without touching any container when recipe placement can't start now or when
     * plan finds nothing craftable; otherwise returns true after sending the batch. display runs
     * after each applied step, before its prediction is captured, and restore runs once at the
     * end, on success or failure.
     */
    public static boolean handle(
            final UserConnection user,
            final Container owner,
            final Container inputs,
            final int offset,
            final CraftingDataTracker.RecipeMatch match,
            final int revision,
            final boolean shift,
            final Runnable display,
            final Runnable restore
    ) {
        final var requests = user.get(InventoryRequestTracker.class);
        if (!requests.canStartRecipePlacement()) return false;

        // Only shaped and shapeless recipes carry results here; any other kind yields an empty
        // list, which plan rejects.
        final List<BedrockItem> results = switch (match.data().recipe()) {
            case final ShapedRecipe recipe -> recipe.getResults();
            case final ShapelessRecipe recipe -> recipe.getResults();
            default -> List.of();
        };
        final var tracker = user.get(InventoryTracker.class);
        final var rewriter = user.get(ItemRewriter.class);
        Step step = plan(results, inputs, offset, match.amounts(), tracker, rewriter, shift);
        if (step == null) return false;

        final var hud = tracker.getHudContainer();
        final var player = tracker.getInventoryContainer();
        // Backups are taken once, before the first step, so a failure in a later shift step rolls
        // back every step of the batch. When owner is the player inventory it is backed up only
        // once, as playerBackup.
        final var hudBackup = hud.copy();
        final var playerBackup = player.copy();
        final var ownerBackup = owner == player ? null : owner.copy();
        final var storages = new ArrayList<InventoryRequestStorage>();
        // Click prediction is forced on for the whole batch, and the previous flag is put back in
        // finally, even when an exception propagates.
        final boolean predicting = requests.isPredictingClick();
        requests.setPredictingClick(true);
        try {
            do {
                final int id = requests.nextRequestId();
                // Actions are built before step.apply because they read the current stack net ids
                // from the slots; after apply those slots hold the request id instead.
                final var request = new ItemStackRequestInfo(id, step.actions(match.data().networkId(), results, id), List.of(), TextProcessingEventOrigin.unknown);
                // The storage keeps container copies from before this step is applied, so in a
                // shift batch each request snapshots the state left by the previous one.
                final var storage = new InventoryRequestStorage(request, revision, hud.copy(), owner == player ? List.of(player.copy()) : List.of(owner.copy(), player.copy()));
                step.apply(id);
                display.run();
                storage.capturePrediction(tracker);
                storages.add(storage);
                // With shift, planning repeats on the already updated containers and returns null
                // once inputs or inventory room run out, which ends the loop; without shift only
                // one request is made.
                step = shift ? plan(results, inputs, offset, match.amounts(), tracker, rewriter, true) : null;
            } while (step != null);
            requests.sendCraftingBatch(storages);
            restore.run();
        } catch (final RuntimeException e) {
            hud.setItems(hudBackup.getItems());
            player.setItems(playerBackup.getItems());
            if (ownerBackup != null) owner.setItems(ownerBackup.getItems());
            restore.run();
            throw e;
        } finally {
            requests.setPredictingClick(predicting);
        }
        return true;
    }

    /**
     * Returns null when nothing can be crafted or the first result can't be fully stored.
     * Otherwise it returns the craft count, the slot consumption, the output placements and the
     * resulting slot contents. It reads containers but never writes them.
     */
    private static Step plan(
            final List<BedrockItem> results,
            final Container inputs,
            final int offset,
            final int[] amounts,
            final InventoryTracker tracker,
            final ItemRewriter rewriter,
            final boolean shift
    ) {
        // At most 256 results are accepted, and each must be non-empty and stackable; the first
        // result's stack limit is capped at 255.
        if (results.isEmpty() || results.size() > 256 || amounts.length == 0) return null;
        for (final var result : results) {
            if (result.isEmpty() || rewriter.maxStackSize(result) <= 0) return null;
        }
        final BedrockItem first = results.getFirst();
        final int firstLimit = Math.min(255, rewriter.maxStackSize(first));
        if (first.amount() > firstLimit) return null;

        // Shift starts from how many crafts fit one stack of the first result, e.g. 4 per craft
        // with a limit of 64 gives 16. Each required input then caps it: 10 items needing 3 per
        // craft allow 3.
        int iterations = shift ? firstLimit / first.amount() : 1;
        boolean hasInput = false;
        for (int index = 0; index < amounts.length; index++) {
            final int required = amounts[index];
            if (required < 0) return null;
            if (required == 0) continue;
            hasInput = true;
            final BedrockItem input = inputs.getItem(offset + index);
            // An input without a net id can't be referenced in a consume action, so the plan is
            // dropped.
            if (input.isEmpty() || input.netId() == null) return null;
            iterations = Math.min(iterations, input.amount() / required);
        }
        if (!hasInput || iterations == 0) return null;

        final var player = tracker.getInventoryContainer();
        final var firstCopy = first.copy();
        firstCopy.setAmount(firstLimit);
        // Slot 0 of the hud container serves as the cursor.
        final var cursor = new Slot(tracker.getHudContainer(), 0);
        if (shift) {
            // Counts how many first-result items the player inventory can take. An empty slot
            // gives a full limit, a mergeable stack with a net id gives its gap to the limit, and
            // anything else gives nothing. E.g. one empty slot plus a stack of 60 at limit 64
            // gives 68, so at 4 per craft iterations is capped at 17.
            int capacity = 0;
            for (int index = 0; index < player.size(); index++) {
                final BedrockItem item = player.getItem(index);
                final int free = item.isEmpty() ? firstLimit : item.netId() != null && rewriter.canMerge(first, item) ? firstLimit - item.amount() : 0;
                if (free > 0 && player.canPlaceItem(index, firstCopy, free)) {
                    capacity += free;
                }
            }
            iterations = Math.min(iterations, capacity / first.amount());
            if (iterations == 0) return null;
        } else {
            // Without shift one craft goes onto the cursor. The cursor must be empty or hold a
            // mergeable stack with a net id, and it must have room for the whole result.
            final BedrockItem current = cursor.item();
            if (first.amount() > firstLimit - current.amount()
                || !current.isEmpty()
                && (current.netId() == null || !rewriter.canMerge(first, current))
                || !cursor.container.canPlaceItem(cursor.index, first, first.amount())) {
                return null;
            }
        }

        // Insertion order is kept so apply writes slots in planning order; a later entry for the
        // same slot replaces the content but keeps its position.
        final var changes = new LinkedHashMap<Slot, BedrockItem>();
        final var consumes = new ArrayList<Transfer>();
        for (int index = 0; index < amounts.length; index++) {
            if (amounts[index] == 0) continue;
            final var slot = new Slot(inputs, offset + index);
            final int count = amounts[index] * iterations;
            // count is the per-slot need times the crafts, and a slot the container won't empty by
            // that much rejects the plan. A slot emptied completely is stored as the empty item.
            if (!inputs.canDiscardItem(slot.index, count)) return null;
            consumes.add(new Transfer(slot, count));
            final var item = slot.item().copy();
            item.setAmount(item.amount() - count);
            changes.put(slot, item.isEmpty() ? BedrockItem.empty() : item);
        }

        final var outputs = new ArrayList<Output>();
        for (int resultSlot = 0; resultSlot < results.size(); resultSlot++) {
            final BedrockItem result = results.get(resultSlot);
            // For a non-shift craft the first result is added to the cursor and recorded as a take
            // rather than a place.
            if (resultSlot == 0 && !shift) {
                final BedrockItem current = cursor.item();
                final var item = current.isEmpty() ? result.copy() : current.copy();
                item.setAmount(current.amount() + result.amount());
                changes.put(cursor, item);
                outputs.add(new Output(0, List.of(new Transfer(cursor, result.amount())), true, 0));
                continue;
            }

            final int limit = Math.min(255, rewriter.maxStackSize(result));
            final var copy = result.copy();
            copy.setAmount(limit);
            // The total for this result is split into chunks of at most one stack, and each chunk
            // becomes its own Output.
            int remaining = result.amount() * iterations;
            while (remaining > 0) {
                int attempt = Math.min(remaining, limit);
                remaining -= attempt;
                final var places = new ArrayList<Transfer>();
                // Each chunk gets two passes: first merge into existing stacks, then fill empty
                // slots. Reading through changes lets stacks placed earlier in this plan, which
                // have no net id yet, be merged into.
                for (final boolean merge : new boolean[]{true, false}) {
                    for (int index = 0; index < player.size() && attempt > 0; index++) {
                        final var slot = new Slot(player, index);
                        final BedrockItem current = changes.getOrDefault(slot, slot.item());
                        if (!(merge
                            ? !current.isEmpty()
                                && (current.netId() != null || changes.containsKey(slot))
                                && rewriter.canMerge(result, current)
                            : current.isEmpty())
                        ) {
                            continue;
                        }
                        final int accepted = Math.min(attempt, limit - current.amount());
                        if (accepted <= 0 || !player.canPlaceItem(index, copy, accepted)) continue;
                        final var item = current.isEmpty() ? result.copy() : current.copy();
                        item.setAmount(current.amount() + accepted);
                        changes.put(slot, item);
                        places.add(new Transfer(slot, accepted));
                        attempt -= accepted;
                    }
                }
                // Whatever part of a chunk found no room becomes its dropped count. For the first
                // result this aborts the plan; for later results that part is dropped.
                if (resultSlot == 0 && attempt != 0) return null;
                outputs.add(new Output(resultSlot, List.copyOf(places), false, attempt));
            }
        }
        return new Step(iterations, List.copyOf(consumes), List.copyOf(outputs), changes);
    }

    /**
     * A slot is identified by its container and index, and serves as the key of the changes map
     * and of the touched set.
     */
    private record Slot(Container container, int index) {
        BedrockItem item() {
            return container.getItem(index);
        }

        ItemStackRequestSlotInfo reference(final int stackNetId) {
            return container.requestSlotInfo(index, stackNetId);
        }
    }

    private record Transfer(Slot slot, int count) {}

    /**
     * dropped is the part of a chunk that found no room; cursor marks the non-shift first result
     * that goes to the cursor.
     */
    private record Output(int resultSlot, List<Transfer> placements, boolean cursor, int dropped) {}

    private record Step(int crafts, List<Transfer> consumption, List<Output> outputs, Map<Slot, BedrockItem> changes) {
        /**
         * Builds actions in this order: craft, results, consumes, then for each output an optional
         * create, its places or takes, and an optional drop. It must run before apply, since it
         * reads stack net ids from the live slots.
         */
        List<ItemStackRequestAction> actions(final int recipeId, final List<BedrockItem> results, final int requestId) {
            final var actions = new ArrayList<ItemStackRequestAction>();
            final var touched = new HashSet<Slot>();
            actions.add(new ItemStackRequestAction.CraftRecipeAction(recipeId, crafts));
            actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(results.stream().map(BedrockItem::copy).toList(), 1));
            for (final var transfer : consumption) {
                actions.add(new ItemStackRequestAction.ConsumeAction(transfer.count, transfer.slot.reference(transfer.slot.item().netId())));
                touched.add(transfer.slot);
            }
            // Every take, place and drop draws from the created output slot, which is referenced
            // with the request id as its stack id.
            final var output = new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, requestId);
            for (final var step : outputs) {
                // A create action selects which result to draw from, and is added only when the
                // recipe has more than one result.
                if (results.size() > 1) {
                    actions.add(new ItemStackRequestAction.CreateAction(step.resultSlot));
                }
                for (final var transfer : step.placements) {
                    final var slot = transfer.slot;
                    // A slot already consumed from or placed into earlier in this request is
                    // referenced by the request id. An untouched empty slot is referenced by 0,
                    // and any other slot by its current net id.
                    final var destination = slot.reference(touched.contains(slot) ? requestId : slot.item().isEmpty() ? 0 : slot.item().netId());
                    actions.add(step.cursor
                        ? new ItemStackRequestAction.TakeAction(transfer.count, output, destination)
                        : new ItemStackRequestAction.PlaceAction(transfer.count, output, destination));
                    touched.add(slot);
                }
                if (step.dropped != 0) {
                    actions.add(new ItemStackRequestAction.DropAction(step.dropped, output, false));
                }
            }
            return List.copyOf(actions);
        }

        /**
         * Writes each planned slot content and gives every non-empty stack the request id as its
         * net id, so the next shift plan can merge into it. Copying keeps the planned items from
         * being shared with the containers.
         */
        void apply(final int requestId) {
            changes.forEach((slot, item) -> {
                item = item.copy();
                if (!item.isEmpty()) item.setNetId(requestId);
                slot.container.setItem(slot.index, item);
            });
        }
    }
}
