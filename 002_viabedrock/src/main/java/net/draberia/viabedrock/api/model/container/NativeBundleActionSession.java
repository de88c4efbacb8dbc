/*
 * Plans, sends and locally predicts server-authoritative item stack requests that move items
 * between a bundle item's dynamic container and one other tracked slot. create checks that the
 * root slot holds a storage item with a positive net id and a registered dynamic container, and it
 * records the open menu and its generation. current() checks that state again before planning and
 * again before anything is sent. transfer snapshots every container involved and asks
 * NativeBundleTransferPlan for a list of moves through a Source backed by those snapshots. It then
 * writes each move into the live slots and queues one request per move, all sent as a single
 * batch. If that stage throws, predicted slots that are still untouched are rolled back and the
 * exception is rethrown.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeItemStorageData;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.ItemStorageProperties;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A session is tied to one opening of one menu and to one exact root item, so it becomes unusable
 * as soon as either changes.
 */
public final class NativeBundleActionSession {

    private final UserConnection user;
    private final InventoryTracker inventory;
    private final ItemRewriter items;
    private final ItemRegistry definitions;
    private final Container menu;
    /**
     * Together with menu, this identifies the opening the session was made for; a reopened menu
     * has a different generation even if it is the same object.
     */
    private final long generation;
    private final Container rootOwner;
    private final int rootSlot;
    private final BedrockItem root;
    private final BundleContainer bundle;

    private NativeBundleActionSession(final UserConnection user, final InventoryTracker inventory, final ItemRewriter items,
                                      final Container rootOwner, final int rootSlot, final BundleContainer bundle) {
        this.user = user;
        this.inventory = inventory;
        this.items = items;
        this.definitions = items.getItemRegistry();
        this.menu = inventory.getCurrentContainer();
        this.generation = inventory.currentContainerGeneration();
        this.rootOwner = rootOwner;
        this.rootSlot = rootSlot;
        // The copy stays fixed, so current() can detect any later change to the live root item by
        // equality.
        this.root = rootOwner.getItem(rootSlot).copy();
        this.bundle = bundle;
    }

    /**
     * Returns null instead of throwing whenever the slot is not tracked, the item is not a
     * viewable storage item without a usable net id, its dynamic container is not registered, or
     * the fresh session already fails current().
     */
    public static NativeBundleActionSession create(final UserConnection user, final Container rootOwner, final int rootSlot) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final ItemRewriter items = user.get(ItemRewriter.class);
        if (!owned(inventory, rootOwner, rootSlot)) return null;
        final BedrockItem root = rootOwner.getItem(rootSlot);
        final ItemStorageProperties properties = items.getItemRegistry().storageProperties(root);
        final Integer id = NativeItemStorageData.containerIdentity(root);
        if (root.isEmpty() || root.netId() == null || root.netId() <= 0 || id == null
            || !properties.storage() || properties.viewableSlots() == null) return null;
        final BundleContainer bundle = inventory.getDynamicContainer(new FullContainerName(ContainerEnumName.DynamicContainer, id));
        // The bundle container cannot be the root's own owner, so the bundle is never asked to
        // store itself.
        if (bundle == null || bundle == rootOwner) return null;
        final NativeBundleActionSession session = new NativeBundleActionSession(user, inventory, items, rootOwner, rootSlot, bundle);
        return session.current() ? session : null;
    }

    /**
     * A null quantity leaves the amount to the plan; the -1 source index is not used on the insert
     * path.
     */
    public Outcome insert(final Container external, final int slot, final Integer quantity, final int revision) {
        return transfer(external, slot, quantity, -1, revision, true);
    }

    public Outcome extract(final Container external, final int slot, final int selectedSlot, final int revision) {
        return transfer(external, slot, null, selectedSlot, revision, false);
    }

    /**
     * Passing a null source selects the extract-last plan instead of a specific bundle slot.
     */
    public Outcome extractLast(final Container external, final int slot, final int revision) {
        return transfer(external, slot, null, null, revision, false);
    }

    /**
     * Returns null when the request is refused before anything is predicted or sent; otherwise the
     * Outcome reports the plan's success and how many requests were sent.
     */
    private Outcome transfer(final Container external, final int slot, final Integer amount, final Integer source, final int revision, final boolean insert) {
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        // Request slots and amounts must fit in 0..255. The external slot can be neither the
        // bundle itself nor the root slot, and no other prediction may be in flight.
        if (!current() || revision < 0 || !requests.canStartRecipePlacement() || requests.isPredictingClick()
            || !owned(inventory, external, slot) || external == bundle || (external == rootOwner && slot == rootSlot)
            || external.requestSlot(slot) > 0xFF || (amount != null && (amount < 0 || amount > 0xFF))) return null;
        final NativeStoragePolicy policy = items.nativeStoragePolicy(root);
        // Only inserts need a storage policy; extraction continues when none exists.
        if (insert && policy == null) return null;

        // Keys are live containers and values are their snapshots. The map drives the staleness
        // check after planning and the rollback after a failure.
        final Map<Container, Container> before = new LinkedHashMap<>();
        before.put(rootOwner, rootOwner.copy());
        before.put(bundle, bundle.copy());
        before.put(external, external.copy());
        before.put(inventory.getHudContainer(), inventory.getHudContainer().copy());
        final NativeBundleTransferPlan.Source source0 = new NativeBundleTransferPlan.Source() {
            @Override
            public ItemStorageProperties properties(final BedrockItem item) {
                return definitions.storageProperties(item);
            }

            @Override
            public BedrockItem[] contents(final int containerId) {
                final BundleContainer container = inventory.getDynamicContainer(new FullContainerName(ContainerEnumName.DynamicContainer, containerId));
                return container == null ? null : before.computeIfAbsent(container, Container::copy).getItems();
            }

            @Override
            public int maximum(final BedrockItem item) {
                return items.maxStackSize(item);
            }

            @Override
            public boolean canMerge(final BedrockItem first, final BedrockItem second) {
                return items.canMerge(first, second);
            }

            @Override
            public boolean canTake(final NativeBundleTransferPlan.Slot from, final BedrockItem item, final int count) {
                // On the bundle side a take must be between 1 and the stack's amount. The external
                // side is always checked at the session's external slot, whatever index the plan
                // gives.
                return from.bundle() ? !item.isEmpty() && count > 0 && count <= item.amount() : external.canTakeItem(slot, count);
            }

            @Override
            public boolean canPlace(final NativeBundleTransferPlan.Slot to, final BedrockItem item, final int count) {
                // Bundle placements use the plan's index; external placements always target the
                // fixed external slot.
                return (to.bundle() ? NativeBundleActionSession.this.bundle : external).canPlaceItem(to.bundle() ? to.index() : slot, item, count);
            }

            @Override
            public boolean accepts(final BedrockItem bundle, final BedrockItem incoming) {
                return policy.accepts(incoming, NativeBundleActionSession.this.items::recipeDescriptor);
            }

            @Override
            public boolean allowNested(final BedrockItem bundle) {
                return policy.allowNested();
            }
        };
        final NativeBundleTransferPlan.Result plan;
        try {
            plan = insert ? NativeBundleTransferPlan.insert(root, bundle.getItems(), external.getItem(slot), slot, amount, source0)
                : source == null ? NativeBundleTransferPlan.extractLast(root, bundle.getItems(), external.getItem(slot), slot, source0)
                : NativeBundleTransferPlan.extract(root, bundle.getItems(), external.getItem(slot), slot, source, source0);
        } catch (final IllegalArgumentException cancelled) {
            return null;
        }
        // Planning might have been outrun by other packets. Nothing is predicted unless the
        // session, the request tracker and every snapshotted container still match.
        if (!current() || requests != user.get(InventoryRequestTracker.class) || !requests.canStartRecipePlacement()
            || requests.isPredictingClick() || before.entrySet().stream().anyMatch(entry -> !unchanged(inventory, entry.getKey(), entry.getValue()))) return null;
        // Requests identify stacks by net id, so every non-empty slot a move touches needs a
        // positive one before any prediction is written.
        for (final NativeBundleTransferPlan.Transfer transfer : plan.transfers()) {
            for (final NativeBundleTransferPlan.Slot side : List.of(transfer.source(), transfer.destination())) {
                final BedrockItem item = owner(side, external).getItem(side.index());
                if (!item.isEmpty() && (item.netId() == null || item.netId() <= 0)) return null;
            }
        }
        final List<InventoryRequestStorage> batch = new ArrayList<>();
        // Records which request last predicted each slot. For example, if request 7 empties bundle
        // slot 2, a later move in the same batch names that slot's stack with 7 rather than its
        // old net id.
        final Map<NativeBundleTransferPlan.Slot, Integer> changed = new HashMap<>();
        final Map<NativeBundleTransferPlan.Slot, BedrockItem> predicted = new HashMap<>();
        // While this flag is set, any other transfer is refused by the guard at the top.
        requests.setPredictingClick(true);
        try {
            for (final NativeBundleTransferPlan.Transfer transfer : plan.transfers()) {
                final int id = requests.nextRequestId();
                final Container fromOwner = owner(transfer.source(), external);
                final Container toOwner = owner(transfer.destination(), external);
                final ItemStackRequestSlotInfo from = fromOwner.requestSlotInfo(transfer.source().index(), networkId(fromOwner, transfer.source(), changed));
                final ItemStackRequestSlotInfo to = toOwner.requestSlotInfo(transfer.destination().index(), networkId(toOwner, transfer.destination(), changed));
                final ItemStackRequestAction action = switch (transfer.kind()) {
                    case TAKE -> new ItemStackRequestAction.TakeAction(transfer.count(), from, to);
                    case PLACE -> new ItemStackRequestAction.PlaceAction(transfer.count(), from, to);
                    case SWAP -> new ItemStackRequestAction.SwapAction(from, to);
                };
                final List<Container> previous = new ArrayList<>();
                // The pre-move state of the bundle and the external container goes with each
                // request. The hud is left out of this list because it is already passed
                // separately.
                previous.add(bundle.copy());
                if (external != inventory.getHudContainer()) previous.add(external.copy());
                final InventoryRequestStorage request = new InventoryRequestStorage(new ItemStackRequestInfo(
                    id, List.of(action), List.of(), TextProcessingEventOrigin.unknown), revision,
                    inventory.getHudContainer().copy(), previous);
                final BedrockItem sourceAfter = transfer.sourceAfter().copy();
                final BedrockItem destinationAfter = transfer.destinationAfter().copy();
                // Predicted stacks take the request id as their net id, which matches what
                // networkId hands to later moves.
                sourceAfter.setNetId(id);
                destinationAfter.setNetId(id);
                predicted.put(transfer.source(), sourceAfter);
                predicted.put(transfer.destination(), destinationAfter);
                fromOwner.setItem(transfer.source().index(), sourceAfter);
                toOwner.setItem(transfer.destination().index(), destinationAfter);
                changed.put(transfer.source(), id);
                changed.put(transfer.destination(), id);
                // The prediction is captured only after both slots of this move have been written.
                request.capturePrediction(inventory);
                batch.add(request);
            }
            // All moves go out in one batch; an empty plan sends nothing.
            if (!batch.isEmpty()) requests.sendTransferBatch(batch);
        } catch (final RuntimeException exception) {
            // Restore predicted slots that are still untouched since the prediction was applied
            predicted.forEach((side, item) -> {
                final Container owner = owner(side, external);
                final Container snapshot = before.get(owner);
                final boolean sameOpening = inventory.getCurrentContainer() == menu && inventory.currentContainerGeneration() == generation;
                // A slot is restored only if it is still owned, its container's server revision
                // has not changed, and it still holds exactly the predicted item. Menu slots
                // outside the player inventory, and hud slots other than 0, also require the same
                // menu opening.
                if (owned(inventory, owner, side.index()) && owner.serverRevision() == snapshot.serverRevision()
                    && owner.getItem(side.index()).equals(item) && (owner != menu || owner == inventory.getInventoryContainer() || sameOpening)
                    && (owner != inventory.getHudContainer() || side.index() == 0 || sameOpening)) {
                    owner.setItem(side.index(), snapshot.getItem(side.index()).copy());
                }
            });
            throw exception;
        } finally {
            // Runs on success and on failure, so the flag is never left set.
            requests.setPredictingClick(false);
        }
        return new Outcome(plan.successful(), batch.size());
    }

    /**
     * True only if the trackers and item registry are the same instances as at creation and
     * inventory is server authoritative. The same menu opening must still be current with no close
     * pending, the root item must be unchanged, and the bundle must still be registered under its
     * name.
     */
    private boolean current() {
        return inventory == user.get(InventoryTracker.class) && items == user.get(ItemRewriter.class)
            && definitions == items.getItemRegistry() && user.get(GameSessionStorage.class).isInventoryServerAuthoritative()
            && menu != null && generation > 0 && inventory.getCurrentContainer() == menu
            && inventory.currentContainerGeneration() == generation && inventory.getPendingCloseContainer() == null
            && owned(inventory, rootOwner, rootSlot) && root.equals(rootOwner.getItem(rootSlot))
            && inventory.getDynamicContainer(bundle.getFullContainerName(0)) == bundle;
    }

    private Container owner(final NativeBundleTransferPlan.Slot slot, final Container external) {
        return slot.bundle() ? bundle : external;
    }

    /**
     * A slot already predicted in this batch uses the id of the request that changed it; otherwise
     * empty gives 0 and a filled slot gives its current net id.
     */
    private static int networkId(final Container owner, final NativeBundleTransferPlan.Slot slot,
                                 final Map<NativeBundleTransferPlan.Slot, Integer> changed) {
        final BedrockItem item = owner.getItem(slot.index());
        return changed.containsKey(slot) ? changed.get(slot) : item.isEmpty() ? 0 : item.netId();
    }

    /**
     * A slot counts as owned only if it maps to a request slot and back to itself, the container
     * owns that Bedrock slot, and the tracker resolves the name to this very container. Any
     * IllegalArgumentException along the way means false.
     */
    private static boolean owned(final InventoryTracker inventory, final Container container, final int slot) {
        if (container == null || slot < 0 || container.itemIndex(slot) < 0 || container.itemIndex(slot) >= container.size()) return false;
        try {
            final int requestSlot = container.requestSlot(slot);
            final FullContainerName name = container.getFullContainerName(slot);
            return container.ownsBedrockSlot(name, requestSlot) && container.slotFromRequest(requestSlot) == slot
                && inventory.getContainerFromName(name, requestSlot) == container;
        } catch (final IllegalArgumentException invalid) {
            return false;
        }
    }

    private static boolean unchanged(final InventoryTracker inventory, final Container live, final Container snapshot) {
        // The live container must still be one the tracker exposes: the open menu, inventory, hud,
        // armor, offhand or a registered bundle.
        final boolean current = live == inventory.getCurrentContainer() || live == inventory.getInventoryContainer()
            || live == inventory.getHudContainer() || live == inventory.getArmorContainer() || live == inventory.getOffhandContainer()
            || live instanceof BundleContainer bundle && inventory.getDynamicContainer(bundle.getFullContainerName(0)) == live;
        // Both the server revision and every item must match the snapshot.
        return current && live.serverRevision() == snapshot.serverRevision() && Arrays.equals(live.getItems(), snapshot.getItems());
    }

    /**
     * requests counts the requests sent, which can be zero when the plan produced no moves.
     */
    public record Outcome(boolean successful, int requests) {
    }
}
