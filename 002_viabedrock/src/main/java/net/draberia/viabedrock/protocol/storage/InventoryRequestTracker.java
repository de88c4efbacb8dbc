/*
 * Tracks the inventory requests sent to a Bedrock server for a Java client and keeps the client's
 * predicted inventory in step with the server's answers. Only one request, or one batch of
 * requests, can be in flight at a time. Later interactions are queued until the server answers.
 * addRequest or the batch methods register requests that already carry predictions. handleResponse
 * then confirms or rolls back those predictions, sends the affected container contents to the
 * client and drains the queue. tick enforces timeouts: an unanswered request starts a recovery
 * that reopens the player inventory and asks for a refresh, and a recovery that does not finish in
 * time kicks the player. Separate pending states cover legacy offhand transfers, clicks made while
 * the inventory screen opens, deferred drag closes and hotbar corrections after mining.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.libs.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.draberia.viabedrock.ViaBedrock;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.api.model.container.entity.MerchantContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;
import net.draberia.viabedrock.protocol.packet.InventoryPackets;
import net.draberia.viabedrock.protocol.packet.TradePackets;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

public class InventoryRequestTracker extends StoredObject {

    /**
     * Time that a request, a legacy offhand or cursor transfer, an inventory-open wait or a mining
     * request may stay unanswered before tick acts on it.
     */
    private static final long RESPONSE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Passed to recovery.hasTimedOut in tick; once it is exceeded during a recovery, the player is
     * kicked instead of a second recovery starting.
     */
    private static final long RECOVERY_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(10);
    /**
     * Cap shared by the interaction queue and the inventory-open click buffer. Reaching it drops
     * the whole queue or buffer, not just the new entry.
     */
    private static final int MAX_QUEUED_INTERACTIONS = 32;

    /**
     * Requests in flight, keyed by request id; a batch puts all of its members here at once. A
     * non-empty map is one of the three conditions that make hasPending true.
     */
    private final Int2ObjectOpenHashMap<InventoryRequestStorage> requests = new Int2ObjectOpenHashMap<>();
    private final InventoryRequestRecovery recovery = new InventoryRequestRecovery();
    private final ArrayDeque<QueuedInteraction> queuedInteractions = new ArrayDeque<>();
    private final PendingInventoryOpenClicks pendingInventoryOpenClicks = new PendingInventoryOpenClicks();
    /**
     * nextRequestId subtracts 2 before returning, so the ids run -3, -5, -7 and so on: always
     * negative and odd.
     */
    private int requestIdCounter = -1;
    /**
     * Set when a request, batch or crafted-item sync starts, and zeroed by resetRecovery. tick
     * compares it against RESPONSE_TIMEOUT_NANOS.
     */
    private long pendingSinceNanos;
    /**
     * Set when the player inventory was opened only to carry out an action.
     * closeTemporaryInventoryIfIdle closes it once nothing is pending or queued.
     */
    private boolean closeTemporaryInventory;
    /**
     * Raised while this class rolls predictions back or reapplies them (sendBatch failure,
     * completeTransferBatch), then restored to its previous value. It is exposed through
     * isPredictingClick.
     */
    private boolean predictingClick;
    /**
     * Non-null while authoritative updates are still expected after a crafting response. It counts
     * as pending, which blocks new requests and queue draining.
     */
    private CraftedItemSynchronization craftedItemSynchronization;
    /**
     * The in-flight batch and the responses buffered for it. It is cleared when the last response
     * arrives, when sending fails and when a recovery completes.
     */
    private TransferBatch transferBatch;
    /**
     * Non-null only inside completeTransferBatch. The nested handleResponse calls put their
     * changed containers here instead of sending them, and its presence keeps hasPending true.
     */
    private Set<Container> batchChanges;
    private DeferredDragClose deferredDragClose;
    private MineBlockRequest mineBlockRequest;
    private PendingLegacyOffhand pendingLegacyOffhand;
    private PendingLegacyCursorPlacement pendingLegacyCursorPlacement;
    /**
     * Item placed on the Bedrock cursor (HUD slot 0) after a legacy offhand take. It blocks recipe
     * placement until a cursor placement or recovery clears it.
     */
    private BedrockItem legacyOffhandCursor;
    /**
     * True during a recovery started by a legacy transfer timeout. It lets noteAuthoritativeUpdate
     * process recovery updates even when no request is pending.
     */
    private boolean recoveringLegacyOffhand;

    public InventoryRequestTracker(UserConnection user) {
        super(user);
    }

    /**
     * Worked example: the counter starts at -1, so the first call returns -3 and the second
     * returns -5.
     */
    public int nextRequestId() {
        return this.requestIdCounter -= 2;
    }

    /**
     * Only one request may be in flight: any pending request, crafted-item sync or batch
     * completion makes this throw. Registering restarts the response timer and clears any recovery
     * state.
     */
    public void addRequest(final InventoryRequestStorage info) {
        if (this.hasPending()) {
            throw new IllegalStateException("An inventory request is already pending");
        }
        this.requests.put(info.requestInfo().requestId(), info);
        this.pendingSinceNanos = System.nanoTime();
        this.recovery.reset();
    }

    public void sendTransferBatch(final List<InventoryRequestStorage> batch) {
        this.sendBatch(batch, false);
    }

    public void sendCraftingBatch(final List<InventoryRequestStorage> batch) {
        this.sendBatch(batch, true);
    }

    /**
     * The batch is registered before the packet goes out, so a quick response can already find it.
     * If sending throws, every prediction is rolled back, all tracking and the queue are cleared,
     * and the error is rethrown.
     */
    private void sendBatch(final List<InventoryRequestStorage> batch, final boolean crafting) {
        this.addBatch(batch, crafting);
        try {
            PacketFactory.sendBedrockInventoryRequest(this.user(), batch.stream().map(InventoryRequestStorage::requestInfo).toArray(ItemStackRequestInfo[]::new));
        } catch (RuntimeException error) {
            final boolean wasPredicting = this.predictingClick;
            this.predictingClick = true;
            try {
                // Rolls back newest first, so the first request's snapshots are the last ones
                // written and the state before the whole batch wins.
                for (final InventoryRequestStorage request : batch.reversed()) {
                    this.restoreRejectedRequest(request);
                }
            } finally {
                // The cleanup runs in finally, so tracking is cleared even if a rollback step
                // throws.
                this.predictingClick = wasPredicting;
                this.requests.clear();
                this.transferBatch = null;
                this.resetRecovery();
                this.clearQueuedInteractions();
            }
            throw error;
        }
    }

    /**
     * Registers a transfer batch exactly as sendTransferBatch does, but sends no packet.
     */
    void addTransferBatch(final List<InventoryRequestStorage> batch) {
        this.addBatch(batch, false);
    }

    void addCraftingBatch(final List<InventoryRequestStorage> batch) {
        this.addBatch(batch, true);
    }

    /**
     * Checks every request before touching any state: it needs a prediction, the current menu, a
     * distinct id, at least one action, and the action shape for the chosen kind. Any failure
     * throws, leaving nothing registered. For example, two requests with the same id fail at
     * ids.add, and a batch containing a drop fails ordinaryTransfer.
     */
    private void addBatch(final List<InventoryRequestStorage> batch, final boolean crafting) {
        if (this.hasPending() || batch.isEmpty()) throw new IllegalStateException("An inventory request batch cannot start");
        final Set<Integer> ids = new HashSet<>();
        for (final InventoryRequestStorage request : batch) {
            if (!request.hasPrediction() || !request.hasCurrentMenu(this.user().get(InventoryTracker.class))
                || !ids.add(request.requestInfo().requestId()) || request.requestInfo().actions().isEmpty()
                || (crafting ? !craftingRequest(request.requestInfo()) : !request.requestInfo().actions().stream().allMatch(InventoryRequestTracker::ordinaryTransfer))) {
                throw new IllegalArgumentException("A request batch requires distinct predictions and a supported action sequence");
            }
        }
        // The immutable request list fixes the batch size. handleResponse completes the batch when
        // the response map reaches this size.
        this.transferBatch = new TransferBatch(List.copyOf(batch), new Int2ObjectOpenHashMap<>());
        for (final InventoryRequestStorage request : batch) {
            this.requests.put(request.requestInfo().requestId(), request);
        }
        this.pendingSinceNanos = System.nanoTime();
        this.recovery.reset();
    }

    /**
     * Accepts only this shape: a CraftRecipe action, a CraftResultsDeprecated action with at least
     * one result, then consumes, creates and transfers. At least one consume and one transfer must
     * follow. Example: [CraftRecipe, CraftResults with 1 item, Consume from crafting input, Take
     * from created output to inventory] has 4 actions, sets both flags and passes; without the
     * Take, transferred stays false and it fails.
     */
    private static boolean craftingRequest(final ItemStackRequestInfo request) {
        final List<ItemStackRequestAction> actions = request.actions();
        if (actions.size() < 4 || !(actions.getFirst() instanceof ItemStackRequestAction.CraftRecipeAction)
            || !(actions.get(1) instanceof ItemStackRequestAction.CraftResultsDeprecatedAction results)
            || results.resultItems().isEmpty()) {
            return false;
        }
        boolean consumed = false;
        boolean transferred = false;
        for (int index = 2; index < actions.size(); index++) {
            final ItemStackRequestAction action = actions.get(index);
            if (action instanceof ItemStackRequestAction.ConsumeAction consume) {
                // Every consume must come from the crafting input container.
                if (consume.item().container().name() != ContainerEnumName.CraftingInputContainer) {
                    return false;
                }
                consumed = true;
                continue;
            }
            if (action instanceof ItemStackRequestAction.CreateAction create) {
                // A create must name an existing result; with one result item, only resultSlot 0
                // passes.
                if (create.resultSlot() >= results.resultItems().size()) {
                    return false;
                }
                continue;
            }
            final ItemStackRequestSlotInfo source;
            if (action instanceof ItemStackRequestAction.TakeAction take) {
                source = take.source();
                // Moving items into the created-output container is never accepted.
                if (take.destination().container().name() == ContainerEnumName.CreatedOutputContainer) {
                    return false;
                }
            } else if (action instanceof ItemStackRequestAction.PlaceAction place) {
                source = place.source();
                if (place.destination().container().name() == ContainerEnumName.CreatedOutputContainer) {
                    return false;
                }
            } else if (action instanceof ItemStackRequestAction.DropAction drop) {
                source = drop.item();
            } else {
                return false;
            }
            // Every take, place or drop must pull from the created-output container, so crafted
            // items are the only thing moved.
            if (source.container().name() != ContainerEnumName.CreatedOutputContainer) {
                return false;
            }
            transferred = true;
        }
        return consumed && transferred;
    }

    /**
     * Only take, place and swap actions count as ordinary transfers, and neither end may be the
     * created-output container. Drops and crafting actions make a transfer batch invalid.
     */
    private static boolean ordinaryTransfer(final ItemStackRequestAction action) {
        if (action instanceof ItemStackRequestAction.TakeAction take) {
            return take.source().container().name() != ContainerEnumName.CreatedOutputContainer && take.destination().container().name() != ContainerEnumName.CreatedOutputContainer;
        }
        if (action instanceof ItemStackRequestAction.PlaceAction place) {
            return place.source().container().name() != ContainerEnumName.CreatedOutputContainer && place.destination().container().name() != ContainerEnumName.CreatedOutputContainer;
        }
        return action instanceof ItemStackRequestAction.SwapAction swap
            && swap.source().container().name() != ContainerEnumName.CreatedOutputContainer
            && swap.destination().container().name() != ContainerEnumName.CreatedOutputContainer;
    }

    /**
     * A batch being completed still counts as pending through batchChanges, even though
     * transferBatch is already null by then.
     */
    public boolean hasPending() {
        return !this.requests.isEmpty() || this.craftedItemSynchronization != null || this.batchChanges != null;
    }

    /**
     * Recipe placement needs a fully idle tracker: no request, recovery, inventory-open wait,
     * legacy transfer, legacy cursor item or drag in progress. A missing InventoryTracker counts
     * as having no container.
     */
    public boolean canStartRecipePlacement() {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Container container = inventory == null ? null : inventory.getCurrentContainer();
        return !this.hasPending()
            && !this.recovery.isActive()
            && !this.isWaitingForInventoryOpen()
            && !this.isWaitingForLegacyOffhand()
            && !this.isRecoveringLegacyOffhand()
            && !this.hasLegacyOffhandCursor()
            && (container == null || !container.hasIncrementalDrag());
    }

    public boolean isPredictingClick() {
        return this.predictingClick;
    }

    public boolean isWaitingForLegacyOffhand() {
        return this.pendingLegacyOffhand != null || this.pendingLegacyCursorPlacement != null;
    }

    public boolean hasLegacyOffhandCursor() {
        return this.legacyOffhandCursor != null;
    }

    public boolean isRecoveringLegacyOffhand() {
        return this.recoveringLegacyOffhand;
    }

    /**
     * Expects the offhand slot to receive this item (taking is false). handleLegacyOffhandUpdate
     * completes the wait, and tick times it out after RESPONSE_TIMEOUT_NANOS.
     */
    public void awaitLegacyOffhand(final BedrockItem item) {
        if (this.pendingLegacyOffhand != null) throw new IllegalStateException("An offhand transfer is already pending");
        this.pendingLegacyOffhand = new PendingLegacyOffhand(item.copy(), false, System.nanoTime());
    }

    /**
     * Expects the offhand slot to become empty, with the taken item then moving to the cursor.
     */
    public void awaitLegacyOffhandTake(final BedrockItem item) {
        if (this.pendingLegacyOffhand != null) throw new IllegalStateException("An offhand transfer is already pending");
        this.pendingLegacyOffhand = new PendingLegacyOffhand(item.copy(), true, System.nanoTime());
    }

    /**
     * Reacts only to an update of the offhand container whose slot 0 matches the expectation;
     * anything else returns false so the caller handles the update normally. A take puts the item
     * on the HUD cursor only when that slot is empty. A placement clears the cursor. Queued
     * interactions then resume.
     */
    public boolean handleLegacyOffhandUpdate(final Container container) {
        if (this.pendingLegacyOffhand == null || container != this.user().get(InventoryTracker.class).getOffhandContainer() || !this.pendingLegacyOffhand.matches(container.getItem(0))) {
            return false;
        }
        final PendingLegacyOffhand pending = this.pendingLegacyOffhand;
        this.pendingLegacyOffhand = null;
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        if (pending.taking()) {
            if (tracker.getHudContainer().getItem(0).isEmpty()) {
                tracker.getHudContainer().setItem(0, pending.item());
                this.legacyOffhandCursor = pending.item();
            }
        } else {
            tracker.getHudContainer().setItem(0, BedrockItem.empty());
            this.legacyOffhandCursor = null;
        }
        this.drainQueuedInteractions();
        return true;
    }

    /**
     * Cannot start while either legacy wait is active. It completes when the given
     * player-inventory slot shows an item of the same kind and amount.
     */
    public void awaitLegacyCursorPlacement(final BedrockItem item, final int inventorySlot) {
        if (this.pendingLegacyCursorPlacement != null || this.pendingLegacyOffhand != null) {
            throw new IllegalStateException("A legacy inventory transfer is already pending");
        }
        this.pendingLegacyCursorPlacement = new PendingLegacyCursorPlacement(item.copy(), inventorySlot, System.nanoTime());
    }

    /**
     * On a match, the legacy cursor item and the HUD cursor are both cleared, and queued
     * interactions resume.
     */
    public boolean handleLegacyCursorPlacementUpdate(final Container container) {
        if (this.pendingLegacyCursorPlacement == null || container != this.user().get(InventoryTracker.class).getInventoryContainer()
            || !this.pendingLegacyCursorPlacement.matches(container.getItem(this.pendingLegacyCursorPlacement.inventorySlot()))) {
            return false;
        }

        this.pendingLegacyCursorPlacement = null;
        this.legacyOffhandCursor = null;
        this.user().get(InventoryTracker.class).getHudContainer().setItem(0, BedrockItem.empty());
        this.drainQueuedInteractions();
        return true;
    }

    public void setPredictingClick(final boolean predictingClick) {
        this.predictingClick = predictingClick;
    }

    public boolean hasPendingMineBlockRequest() {
        return this.mineBlockRequest != null;
    }

    /**
     * Only one mining request is tracked at a time. handleResponse checks it before any other
     * request, and tick drops it silently after RESPONSE_TIMEOUT_NANOS.
     */
    public void addMineBlockRequest(final int requestId, final int hotbarSlot, final int stackNetworkId) {
        if (this.mineBlockRequest != null) {
            throw new IllegalStateException("A mining request is already pending");
        }
        this.mineBlockRequest = new MineBlockRequest(requestId, hotbarSlot, stackNetworkId, System.nanoTime());
    }

    /**
     * Drag-visit clicks are grouped: QUICK_CRAFT with button 1 or 5 (adding a slot to a left or
     * right drag) over an existing slot of a container that supports incremental drag. Consecutive
     * visits with the same container, button and generation merge into the last queued group, so a
     * long drag takes one entry of the 32-entry cap. Returns false when the queue rejected the
     * click.
     */
    public boolean queueClick(final Container container, final int revision, final short slot, final byte button, final ContainerInput action) {
        final QueuedClick click = new QueuedClick(this.user(), container, revision, slot, button, action);
        if (action == ContainerInput.QUICK_CRAFT
            && (button == 1 || button == 5)
            && !this.recovery.isActive()
            && !this.isWaitingForDragClose()
            && container.supportsIncrementalDrag()
            && container.getItemInJavaSlot(slot) != null) {
            // Merging also requires the same generation value, so visits recorded under a
            // different generation start a new group.
            final long generation = this.user().get(InventoryTracker.class).currentContainerGeneration();
            if (this.queuedInteractions.peekLast() instanceof QueuedDragVisits visits
                && visits.container() == container && visits.button() == button && visits.generation() == generation) {
                visits.add(click);
                return true;
            }
            final QueuedDragVisits visits = new QueuedDragVisits(container, button, generation);
            visits.add(click);
            return this.queueInteraction(visits);
        }
        return this.queueInteraction(click);
    }

    public boolean isWaitingForInventoryOpen() {
        final PlayerInventoryScreenTracker screens = this.user().get(PlayerInventoryScreenTracker.class);
        // Waiting covers both this tracker's own open-click buffer and an open still pending in
        // PlayerInventoryScreenTracker.
        return this.pendingInventoryOpenClicks.isWaiting() || screens != null && screens.hasPendingOpen();
    }

    /**
     * Returns false, starting nothing, when either tracker already has an open in progress;
     * otherwise it starts the wait timer.
     */
    public boolean beginInventoryOpen() {
        final PlayerInventoryScreenTracker screens = this.user().get(PlayerInventoryScreenTracker.class);
        return (screens == null || !screens.hasPendingOpen()) && this.pendingInventoryOpenClicks.begin(System.nanoTime());
    }

    public boolean isRecovering() {
        return this.recovery.isActive();
    }

    /**
     * Also starts the wait if it is not already running. At the cap, all buffered clicks are
     * dropped and false is returned.
     */
    public boolean queueInventoryOpenClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        return this.pendingInventoryOpenClicks.add(
            new InventoryOpenClick(revision, slot, button, action),
            System.nanoTime()
        );
    }

    public void openPlayerInventoryTemporarily() {
        this.closeTemporaryInventory = true;
    }

    public void keepPlayerInventoryOpen() {
        this.closeTemporaryInventory = false;
    }

    /**
     * Acts only when the flag is set and nothing is pending, deferred, awaited or queued. The flag
     * is cleared only when the current container is the player inventory; otherwise it stays set
     * for a later call.
     */
    void closeTemporaryInventoryIfIdle() {
        if (!this.closeTemporaryInventory || this.hasPending()
            || this.isWaitingForDragClose()
            || this.isWaitingForInventoryOpen()
            || !this.queuedInteractions.isEmpty()) {
            return;
        }
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        if (tracker.getCurrentContainer() instanceof InventoryContainer) {
            this.closeTemporaryInventory = false;
            tracker.closeTemporaryPlayerInventory();
        }
    }

    /**
     * Replays, in order, the clicks buffered while the screen was opening. While a request or
     * legacy transfer is pending, each click goes to the ordinary queue. If queueing fails, the
     * queue is dropped, the contents are resent and the remaining clicks are lost. Otherwise each
     * click is applied directly; a click that nothing handles triggers a resend, but later clicks
     * still run.
     */
    public void handleInventoryOpen(final Container container) {
        for (final InventoryOpenClick click : this.pendingInventoryOpenClicks.drain()) {
            if (this.hasPending() || this.isWaitingForLegacyOffhand()) {
                if (!this.queueClick(container, click.revision(), click.slot(), click.button(), click.action())) {
                    this.clearQueuedInteractions();
                    PacketFactory.sendJavaContainerSetContent(this.user(), container);
                    return;
                }
            } else if (!InventoryPackets.handleLegacyOffhandClick(
                this.user(), container, click.slot(), click.button(), click.action()
            ) && !container.handleClick(click.revision(), click.slot(), click.button(), click.action())) {
                PacketFactory.sendJavaContainerSetContent(this.user(), container);
            }
        }
        // After the replay, queued work runs if the tracker is now idle, and then the temporary
        // inventory may close.
        this.drainQueuedInteractions();
        this.closeTemporaryInventoryIfIdle();
    }

    /**
     * The selection is wrapped as a screen interaction that always succeeds. The default validity
     * check drops it if the screen no longer matches its Java container id.
     */
    public boolean queueBundleSelection(final Container screen, final short slot, final int selectedItem) {
        return this.queueInteraction(new QueuedInteraction() {
            @Override
            public Container container() {
                return screen;
            }

            @Override
            public boolean apply() {
                screen.selectBundleItem(slot, selectedItem);
                return true;
            }
        });
    }

    /**
     * Returns true when a close is, or already was, deferred for this container and generation. A
     * new deferral needs: a drag in progress or a queued drag start (QUICK_CRAFT button 0 or 4),
     * the container being current, and a pending request or queued work. Otherwise it returns
     * false.
     */
    public boolean deferDragClose(final Container container, final Runnable close) {
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        if (this.deferredDragClose != null) {
            return this.deferredDragClose.container() == container
                && this.deferredDragClose.generation() == inventory.currentContainerGeneration();
        }
        final boolean queuedStart = container != null && container.supportsIncrementalDrag()
            && this.queuedInteractions.stream().anyMatch(interaction -> interaction instanceof QueuedClick click
            && click.container() == container
            && click.action() == ContainerInput.QUICK_CRAFT
            && (click.button() == 0 || click.button() == 4));
        if (container == null || !(container.hasIncrementalDrag() || queuedStart)
            || inventory.getCurrentContainer() != container
            || (!this.hasPending() && this.queuedInteractions.isEmpty())) {
            return false;
        }
        this.deferredDragClose = new DeferredDragClose(container, inventory.currentContainerGeneration(), close);
        return true;
    }

    public boolean isWaitingForDragClose() {
        return this.deferredDragClose != null;
    }

    /**
     * Drops the deferral if the screen changed since it was recorded. Otherwise it runs the close
     * only once no request, queued work or recovery remains. The field is nulled before run, so
     * the close runs at most once.
     */
    private void finishDragClose() {
        final DeferredDragClose close = this.deferredDragClose;
        if (close == null) {
            return;
        }
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        if (inventory.getCurrentContainer() != close.container() || inventory.currentContainerGeneration() != close.generation()) {
            this.deferredDragClose = null;
            return;
        }
        if (!this.hasPending() && this.queuedInteractions.isEmpty() && !this.recovery.isActive()) {
            this.deferredDragClose = null;
            close.close().run();
        }
    }

    public boolean queueContainerClose(final InputContainer container) {
        return this.queueInteraction(new QueuedContainerClose(container));
    }

    public boolean queueMerchantResult(final MerchantContainer container, final int networkId, final int revision) {
        return this.queueInteraction(new QueuedMerchantResult(container, networkId, revision));
    }

    public boolean queueButtonClick(final Container container, final int button) {
        return this.queueInteraction(new QueuedButtonClick(container, button));
    }

    public boolean queueCreativeSlot(final InventoryContainer inventory, final int javaSlot, final Item item) {
        return this.queueInteraction(new QueuedCreativeSlot(this.user(), inventory, javaSlot, item.copy()));
    }

    /**
     * Screen interactions are refused while a close is deferred, and the queue is kept. During a
     * recovery, or once 32 entries are queued, the whole queue is dropped and false is returned.
     * Example: with 32 entries queued, a 33rd call clears all of them and returns false.
     */
    boolean queueInteraction(final QueuedInteraction interaction) {
        if (this.deferredDragClose != null && interaction.isScreenInteraction()) {
            return false;
        }
        if (this.recovery.isActive() || this.queuedInteractions.size() >= MAX_QUEUED_INTERACTIONS) {
            this.queuedInteractions.clear();
            return false;
        }
        this.queuedInteractions.addLast(interaction);
        return true;
    }

    private void cancelQuickCraft() {
        // Copes with a missing connection or tracker, so clearing can run during teardown without
        // failing.
        final InventoryTracker inventory = this.user() == null ? null : this.user().get(InventoryTracker.class);
        if (inventory != null) inventory.cancelQuickCraft();
    }

    /**
     * Keeps only non-screen interactions such as creative slot changes. If any remain, the
     * inventory-open wait stays active with its clicks discarded; otherwise the wait ends too.
     */
    public void clearQueuedScreenInteractions() {
        this.cancelQuickCraft();
        this.queuedInteractions.removeIf(QueuedInteraction::isScreenInteraction);
        if (this.queuedInteractions.isEmpty()) {
            this.pendingInventoryOpenClicks.clear();
        } else {
            this.pendingInventoryOpenClicks.discardClicks();
        }
    }

    public void clearQueuedInteractions() {
        this.cancelQuickCraft();
        this.queuedInteractions.clear();
        this.pendingInventoryOpenClicks.clear();
    }

    public InventoryRequestStorage getRequest(final int requestId) {
        return this.requests.get(requestId);
    }

    /**
     * Members of a batch cannot be removed one by one. Removing the last single request also
     * clears the timer and recovery state.
     */
    public void removeRequest(final int requestId) {
        if (this.transferBatch != null || this.batchChanges != null) {
            throw new IllegalStateException("A transfer batch must complete as a whole");
        }
        this.requests.remove(requestId);
        if (!this.hasPending()) {
            this.resetRecovery();
        }
    }

    /**
     * Runs once per tick, in this order: finish a deferred close, time out legacy transfers,
     * expire the open-click wait, expire the mining request, then check request and recovery
     * timeouts.
     */
    public void tick() {
        this.finishDragClose();
        // A legacy transfer with no server confirmation within 5 seconds starts an offhand-only
        // recovery. The recovery closes the screen, asks the server to open the inventory unless
        // an open is already pending, and requests a refresh.
        if (this.pendingLegacyOffhand != null && System.nanoTime() - this.pendingLegacyOffhand.sentAtNanos() >= RESPONSE_TIMEOUT_NANOS
            || this.pendingLegacyCursorPlacement != null && System.nanoTime() - this.pendingLegacyCursorPlacement.sentAtNanos() >= RESPONSE_TIMEOUT_NANOS) {
            this.pendingLegacyOffhand = null;
            this.pendingLegacyCursorPlacement = null;
            this.clearQueuedInteractions();
            final InventoryTracker tracker = this.user().get(InventoryTracker.class);
            this.recoveringLegacyOffhand = true;
            this.recovery.begin(System.nanoTime(), false, true);
            tracker.closeScreenForInventoryRecovery();
            final PlayerInventoryScreenTracker screens = this.user().get(PlayerInventoryScreenTracker.class);
            if (screens == null || !screens.hasPendingOpen()) {
                // Interact packet with the OpenInventory action, the client player's runtime id
                // and no position.
                final PacketWrapper interact = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
                interact.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
                interact.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
                interact.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
                interact.sendToServer(BedrockProtocol.class);
            }
            this.requestInventoryRefresh();
        }
        // An inventory open that has not arrived in time drops the buffered clicks and resends the
        // inventory, so the client shows the real contents again.
        if (this.pendingInventoryOpenClicks.expire(System.nanoTime(), RESPONSE_TIMEOUT_NANOS)) {
            this.clearQueuedInteractions();
            PacketFactory.sendJavaContainerSetContent(
                this.user(),
                this.user().get(InventoryTracker.class).getInventoryContainer()
            );
        }
        if (this.mineBlockRequest != null && System.nanoTime() - this.mineBlockRequest.sentAtNanos() >= RESPONSE_TIMEOUT_NANOS) {
            this.mineBlockRequest = null;
        }
        // With nothing pending, only a legacy recovery can still time out; if it does, the player
        // is kicked.
        if (!this.hasPending()) {
            if (this.recoveringLegacyOffhand && this.recovery.hasTimedOut(System.nanoTime(), RECOVERY_TIMEOUT_NANOS)) {
                BedrockProtocol.kickForIllegalState(this.user(), "Offhand state could not be synchronized with the Bedrock server. Reconnect to refresh your items.");
            }
            return;
        }

        final long now = System.nanoTime();
        // An active recovery is never restarted; it either completes through
        // noteAuthoritativeUpdate or kicks the player on timeout.
        if (this.recovery.isActive()) {
            if (this.recovery.hasTimedOut(now, RECOVERY_TIMEOUT_NANOS)) {
                BedrockProtocol.kickForIllegalState(this.user(), "Inventory state could not be synchronized with the Bedrock server. Reconnect to refresh your items.");
            }
            return;
        }
        if (now - this.pendingSinceNanos < RESPONSE_TIMEOUT_NANOS) {
            return;
        }

        ViaBedrock.getPlatform().getLogger().log(Level.WARNING, "Inventory request timed out; reopening player inventory for authoritative state");
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        // Marks armor or offhand as touched when any request's snapshot includes that container,
        // or when no request is tracked because only a crafted sync or batch completion is
        // pending. Example: one request whose snapshots cover only the hotbar and inventory gives
        // false for both flags.
        final boolean armorTouched = this.requests.isEmpty() || this.requests.values().stream().flatMap(request -> request.prevContainers().stream())
            .anyMatch(container -> container.containerId() == tracker.getArmorContainer().containerId());
        final boolean offhandTouched = this.requests.isEmpty() || this.requests.values().stream().flatMap(request -> request.prevContainers().stream())
            .anyMatch(container -> container.containerId() == tracker.getOffhandContainer().containerId());
        this.recovery.begin(now, armorTouched, offhandTouched);
        this.clearQueuedInteractions();
        tracker.closeScreenForInventoryRecovery();
        final PlayerInventoryScreenTracker screens = this.user().get(PlayerInventoryScreenTracker.class);
        if (screens == null || !screens.hasPendingOpen()) {
            final PacketWrapper interact = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, this.user());
            interact.write(Types.UNSIGNED_BYTE, (short) InteractPacketPayload_Action.OpenInventory.getValue());
            interact.write(BedrockTypes.UNSIGNED_VAR_LONG, this.user().get(EntityTracker.class).getClientPlayer().runtimeId());
            interact.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
            interact.sendToServer(BedrockProtocol.class);
        }
        this.requestInventoryRefresh();
    }

    /**
     * A full-content update; the slot argument is -1 because no single slot applies.
     */
    public void handleAuthoritativeContent(final Container container) {
        this.noteAuthoritativeUpdate(container, true, -1);
    }

    public void handleAuthoritativeSlot(final Container container, final int slot) {
        this.noteAuthoritativeUpdate(container, false, slot);
    }

    /**
     * Works in two stages. Outside recovery, it feeds the crafted-item sync; once that sync is
     * complete, pending ends and the queue resumes. During recovery, with something pending or a
     * legacy recovery running, it feeds the recovery. Once the recovery reports it is done, all
     * tracked requests and legacy state are dropped and the inventory is resent.
     */
    private void noteAuthoritativeUpdate(final Container container, final boolean fullContent, final int slot) {
        if (!this.recovery.isActive() && this.craftedItemSynchronization != null) {
            this.craftedItemSynchronization.observe(container, fullContent, slot);
            if (this.craftedItemSynchronization.isComplete()) {
                this.craftedItemSynchronization = null;
                this.resetRecovery();
                this.drainQueuedInteractions();
                this.closeTemporaryInventoryIfIdle();
            }
        }
        if (!this.recovery.isActive() || (!this.hasPending() && !this.recoveringLegacyOffhand)) {
            return;
        }

        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        if (this.recovery.observe(container, tracker.getHudContainer(), fullContent, slot)) {
            this.requests.clear();
            this.transferBatch = null;
            this.craftedItemSynchronization = null;
            this.recoveringLegacyOffhand = false;
            this.legacyOffhandCursor = null;
            this.resetRecovery();

            // The crafting output is recomputed from the restored grid before the inventory is
            // sent, so the result slot matches the server's contents.
            tracker.getInventoryContainer().updateCraftingOutput();
            PacketFactory.sendJavaContainerSetContent(this.user(), tracker.getInventoryContainer());
        }
    }

    private void resetRecovery() {
        this.pendingSinceNanos = 0;
        this.recovery.reset();
    }

    /**
     * Routes a response: the mining request first, then responses for tracked ids ignored during
     * recovery, then buffering for batches until all arrive, then the single request. Unknown ids
     * are only logged. A failure drops the queue and rolls back, except during batch completion,
     * which has already rolled back. A success applies the server's slots and may start a
     * crafted-item sync with a refresh.
     */
    public void handleResponse(final ItemStackResponseInfo response) {
        if (this.mineBlockRequest != null && this.mineBlockRequest.requestId() == response.requestId()) {
            final MineBlockRequest request = this.mineBlockRequest;
            this.mineBlockRequest = null;
            this.handleMineBlockResponse(request, response);
            return;
        }
        if (this.recovery.isActive() && this.requests.containsKey(response.requestId())) {
            return;
        }
        if (this.transferBatch != null && this.requests.containsKey(response.requestId())) {
            this.transferBatch.responses().putIfAbsent(response.requestId(), this.captureTransferResponse(response));
            if (this.transferBatch.responses().size() == this.transferBatch.requests().size()) this.completeTransferBatch();
            return;
        }
        final InventoryRequestStorage request = this.requests.remove(response.requestId());
        if (request == null) {
            ViaBedrock.getPlatform().getLogger().warning("Received unknown inventory request response: " + response.requestId());
            return;
        }
        this.resetRecovery();
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>();

        if (response.result() != ItemStackNetResult.Success) {
            this.clearQueuedInteractions();
            ViaBedrock.getPlatform().getLogger().warning("Inventory request " + response.requestId() + " failed: " + response.result());
            if (this.batchChanges == null) {
                changed.addAll(this.restoreRejectedRequest(request));
            }
        } else {
            changed.addAll(this.applySuccessfulResponse(response, request));
            if (this.synchronizeCraftedItems(request, response)) {
                this.requestInventoryRefresh();
            }
        }
        // The open input container is told the outcome. A true result resends merchant offers,
        // treating the container as a MerchantContainer. A closing container is left out of the
        // resend.
        if (tracker.getCurrentContainer() instanceof InputContainer temporary) {
            if (temporary.handleResponse(response.requestId(), response.result() == ItemStackNetResult.Success)) {
                TradePackets.sendOffers(this.user(), (MerchantContainer) temporary);
            }
            if (temporary.isClosing()) {
                changed.remove(temporary);
            } else {
                changed.add(temporary);
            }
        }
        // During batch completion, changes are only collected; completeTransferBatch sends them
        // once at the end.
        if (this.batchChanges != null) {
            this.batchChanges.addAll(changed);
            return;
        }

        // The crafting output is recomputed before sending. The queue drains only after a success.
        // The player inventory is always sent last, even when it did not change.
        tracker.getInventoryContainer().updateCraftingOutput();
        if (response.result() == ItemStackNetResult.Success) this.drainQueuedInteractions();
        this.finishDragClose();
        for (final Container container : changed) {
            PacketFactory.sendJavaContainerSetContent(this.user(), container);
        }
        PacketFactory.sendJavaContainerSetContent(this.user(), tracker.getInventoryContainer());
        this.closeTemporaryInventoryIfIdle();
    }

    /**
     * Rolls back every batch prediction, newest first. Then, for each request in order, it
     * reapplies the prediction if the server accepted it and runs handleResponse with slots
     * filtered by revision. transferBatch is nulled first so those calls take the single-request
     * path, and batchChanges defers their sending. Example: A succeeds and B fails; both are
     * undone, A is redone and reconciled, and B's rollback is skipped.
     */
    private void completeTransferBatch() {
        final TransferBatch batch = this.transferBatch;
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>();
        this.transferBatch = null;
        this.batchChanges = changed;
        final boolean wasPredicting = this.predictingClick;
        this.predictingClick = true;
        try {
            for (final InventoryRequestStorage request : batch.requests().reversed()) {
                changed.addAll(this.restoreRejectedRequest(request));
            }
            for (final InventoryRequestStorage request : batch.requests()) {
                final ItemStackResponseInfo response = batch.responses().get(request.requestInfo().requestId()).current(inventory);
                if (response.result() == ItemStackNetResult.Success) {
                    changed.addAll(request.applyPrediction(inventory));
                }
                this.handleResponse(response);
            }
        } finally {
            this.predictingClick = wasPredicting;
            this.batchChanges = null;
        }
        inventory.getInventoryContainer().updateCraftingOutput();
        // Queued interactions run only when every response in the batch succeeded.
        if (batch.responses().values().stream().allMatch(response -> response.response().result() == ItemStackNetResult.Success)) {
            this.drainQueuedInteractions();
        }
        this.finishDragClose();
        for (final Container container : changed) PacketFactory.sendJavaContainerSetContent(this.user(), container);
        PacketFactory.sendJavaContainerSetContent(this.user(), inventory.getInventoryContainer());
        this.closeTemporaryInventoryIfIdle();
    }

    /**
     * Records each affected container's server revision when the response arrives; failures need
     * no revisions. current() later drops the slots of containers whose revision changed while the
     * rest of the batch was outstanding, so newer authoritative updates are not overwritten.
     */
    private BufferedTransferResponse captureTransferResponse(final ItemStackResponseInfo response) {
        if (response.result() != ItemStackNetResult.Success) return new BufferedTransferResponse(response, Map.of());
        final InventoryTracker inventory = this.user().get(InventoryTracker.class);
        final Map<Container, Long> revisions = new HashMap<>();
        for (final ItemStackResponseContainerInfo info : response.containers()) {
            for (final ItemStackResponseSlotInfo slot : info.slots()) {
                final Container owner = inventory.getContainerFromName(info.containerName(), Byte.toUnsignedInt(slot.slot()));
                if (owner != null) revisions.put(owner, owner.serverRevision());
            }
        }
        return new BufferedTransferResponse(response, Map.copyOf(revisions));
    }

    /**
     * Sends an empty InventoryMismatch transaction so the server resends the inventory contents.
     * It is used after timeouts and when crafted items need syncing.
     */
    private void requestInventoryRefresh() {
        final PacketWrapper refresh = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, this.user());
        refresh.write(this.user().get(InventoryTransactionRewriter.class).getInventoryTransactionType(), new BedrockInventoryTransaction(
            0,
            List.of(),
            List.of(),
            ComplexInventoryTransaction_Type.InventoryMismatch,
            new InventoryTransactionData.MismatchTransactionData()
        ));
        refresh.sendToServer(BedrockProtocol.class);
    }

    /**
     * Replaces any earlier sync. A null result means no sync is needed; otherwise the response
     * timer restarts so the sync gets its own 5-second window.
     */
    boolean synchronizeCraftedItems(final InventoryRequestStorage request, final ItemStackResponseInfo response) {
        this.craftedItemSynchronization = CraftedItemSynchronization.from(
            request,
            response,
            this.user().get(InventoryTracker.class)
        );
        if (this.craftedItemSynchronization == null) return false;

        this.pendingSinceNanos = System.nanoTime();
        return true;
    }

    /**
     * Restores only containers whose server revision still equals the snapshot's, so server
     * updates that arrived after the request are kept. The full HUD is restored only when the
     * request's menu is still current; otherwise only the cursor slot is. The player inventory is
     * always marked changed, so it is always resent.
     */
    Set<Container> restoreRejectedRequest(final InventoryRequestStorage request) {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>();
        if (tracker.getHudContainer().serverRevision() == request.prevCursorContainer().serverRevision()) {
            if (request.hasCurrentMenu(tracker)) {
                tracker.getHudContainer().setItems(request.prevCursorContainer().getItems());
            } else {
                tracker.getHudContainer().setItem(0, request.prevCursorContainer().getItem(0).copy());
            }
        }
        changed.add(tracker.getInventoryContainer());
        for (final Container snapshot : request.prevContainers()) {
            final Container container = InventoryRequestStorage.resolveSnapshotContainer(tracker, snapshot);
            if (container != null && request.acceptsResponse(tracker, container) && container.serverRevision() == snapshot.serverRevision()
                && (container != tracker.getHudContainer() || request.hasCurrentMenu(tracker))) {
                container.setItems(snapshot.getItems());
                changed.add(container);
            }
        }
        return changed;
    }

    /**
     * First undoes predictions the server did not confirm, and clears the queue if any were
     * undone. Then, for each reported slot: map it through the request, skip slots the request
     * does not accept, and skip a moved stack whose prediction was empty. The current item is kept
     * when its net id matches and either the slot is the requested one or the server updated the
     * container; otherwise the prediction is used.
     */
    Set<Container> applySuccessfulResponse(final ItemStackResponseInfo response, final InventoryRequestStorage request) {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        final Set<Container> changed = new HashSet<>(request.restoreUnconfirmedPredictions(tracker, response));
        if (!changed.isEmpty()) this.clearQueuedInteractions();
        for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
            for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                final int requestSlot = Byte.toUnsignedInt(slotInfo.slot());
                final Container container = tracker.getContainerFromName(containerInfo.containerName(), requestSlot);
                if (container != null && !request.acceptsResponse(tracker, container)) {
                    continue;
                }
                final int slot = container == null ? -1 : request.responseSlot(container, containerInfo.containerName(), requestSlot);
                if (slot < 0) {
                    ViaBedrock.getPlatform().getLogger().warning("Inventory response refers to unknown slot: " + containerInfo.containerName() + "/" + requestSlot);
                    continue;
                }

                if (!request.acceptsResponse(tracker, container, slot)) continue;
                final int requested = request.responseSlot(container, containerInfo.containerName(), Byte.toUnsignedInt(slotInfo.requestedSlot()));
                if (requested < 0 || !request.acceptsResponse(tracker, container, requested)) continue;

                final BedrockItem current = container.getItem(slot);
                final BedrockItem predicted = request.predictedItem(container, requested);
                // The server reports items in a slot other than the requested one, but the
                // prediction held nothing there, so the slot is skipped.
                if (requested != slot && slotInfo.amount() != 0 && (predicted == null || predicted.isEmpty())) {
                    continue;
                }
                final boolean authoritativeIdentity = current.netId() != null && current.netId() == slotInfo.itemNetId();
                final boolean newerIdentity = authoritativeIdentity && request.hasServerUpdate(container);
                final BedrockItem identity = authoritativeIdentity && (requested == slot || newerIdentity)
                    || predicted == null || predicted.isEmpty() ? current : predicted;
                // Durability is left alone when the server had already updated this container with
                // the same item.
                container.setItem(slot, reconcileResponseItem(identity, slotInfo, !newerIdentity));
                changed.add(container);
            }
        }
        return changed;
    }

    /**
     * This overload always corrects durability.
     */
    static BedrockItem reconcileResponseItem(final BedrockItem current, final ItemStackResponseSlotInfo slotInfo) {
        return reconcileResponseItem(current, slotInfo, true);
    }

    /**
     * An amount of 0 gives an empty item. Otherwise a copy takes the server's amount and net id,
     * and the custom name is set in display.Name or removed, with an empty display tag dropped.
     * Damage is written when it differs and correction is on. Example: a tag holding only a
     * display name, with an empty name and durability 0 in the response, ends with no tag at all.
     */
    static BedrockItem reconcileResponseItem(final BedrockItem current, final ItemStackResponseSlotInfo slotInfo, final boolean correctDurability) {
        if (slotInfo.amount() == 0) {
            return BedrockItem.empty();
        }
        final BedrockItem item = current.copy();
        item.setAmount(Byte.toUnsignedInt(slotInfo.amount()));
        item.setNetId(slotInfo.itemNetId());

        final CompoundTag tag = item.tag() == null ? new CompoundTag() : item.tag();
        final CompoundTag display = tag.getCompoundTag("display");
        if (slotInfo.customName() != null && !slotInfo.customName().isEmpty()) {
            final CompoundTag updatedDisplay = display == null ? new CompoundTag() : display;
            updatedDisplay.putString("Name", slotInfo.customName());
            tag.put("display", updatedDisplay);
        } else if (display != null) {
            display.remove("Name");
            if (display.isEmpty()) {
                tag.remove("display");
            }
        }

        final IntTag damageTag = tag.getIntTag("Damage");
        // A missing Damage tag reads as 0, so a durability of 0 adds no tag.
        final int damage = damageTag == null ? 0 : damageTag.asInt();
        if (correctDurability && slotInfo.durability() != damage) {
            tag.putInt("Damage", slotInfo.durability());
        }
        item.setTag(tag.isEmpty() ? null : tag);
        return item;
    }

    /**
     * Failed mining responses are ignored. Only inventory and hotbar containers are searched, and
     * the first entry for the mined hotbar slot decides the correction.
     */
    private void handleMineBlockResponse(final MineBlockRequest request, final ItemStackResponseInfo response) {
        if (response.result() != ItemStackNetResult.Success) {
            return;
        }

        final InventoryContainer inventory = this.user().get(InventoryTracker.class).getInventoryContainer();
        final BedrockItem current = inventory.getItem(request.hotbarSlot());
        for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
            final ContainerEnumName name = containerInfo.containerName().name();
            if (name != ContainerEnumName.CombinedHotbarAndInventoryContainer
                && name != ContainerEnumName.HotbarContainer
                && name != ContainerEnumName.InventoryContainer) {
                continue;
            }
            for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                if (Byte.toUnsignedInt(slotInfo.slot()) != request.hotbarSlot()) {
                    continue;
                }

                final BedrockItem corrected = correctedMineBlockItem(current, request.stackNetworkId(), slotInfo);
                if (corrected == null) return;
                inventory.setItem(request.hotbarSlot(), corrected);
                PacketFactory.sendJavaContainerSetContent(this.user(), inventory);
                return;
            }
        }
    }

    /**
     * Returns null, meaning no correction, when the slot is empty or no longer holds the stack
     * with the net id recorded at mining time. An amount of 0 empties the slot. Otherwise amount,
     * net id and Damage are always set, so the returned item always has a tag.
     */
    static BedrockItem correctedMineBlockItem(final BedrockItem current, final int expectedNetId, final ItemStackResponseSlotInfo slotInfo) {
        if (current.isEmpty() || !Objects.equals(current.netId(), expectedNetId)) {
            return null;
        }
        if (slotInfo.amount() == 0) {
            return BedrockItem.empty();
        }
        final BedrockItem corrected = current.copy();
        corrected.setAmount(Byte.toUnsignedInt(slotInfo.amount()));
        corrected.setNetId(slotInfo.itemNetId());
        final CompoundTag tag = (corrected.tag() != null ? corrected.tag() : new CompoundTag());
        tag.put("Damage", new IntTag(slotInfo.durability()));
        corrected.setTag(tag);
        return corrected;
    }

    /**
     * Runs queued interactions in order while nothing blocks. An invalid or failed one drops the
     * whole queue and resends the current screen, or the inventory if no screen is open. A drag
     * group applies one click per pass and goes back to the front while it still has clicks, so a
     * click that starts a request holds back the rest.
     */
    void drainQueuedInteractions() {
        final InventoryTracker tracker = this.user().get(InventoryTracker.class);
        while (!this.hasPending() && !this.isWaitingForLegacyOffhand() && tracker.getPendingCloseContainer() == null && !this.isWaitingForInventoryOpen() && !this.queuedInteractions.isEmpty()) {
            final QueuedInteraction interaction = this.queuedInteractions.removeFirst();
            if (!interaction.isValid(tracker) || !interaction.apply()) {
                this.clearQueuedInteractions();
                this.finishDragClose();
                final Container current = tracker.getCurrentContainer();
                PacketFactory.sendJavaContainerSetContent(this.user(), current != null ? current : tracker.getInventoryContainer());
                return;
            }
            if (interaction instanceof QueuedDragVisits visits && !visits.clicks().isEmpty()) {
                this.queuedInteractions.addFirst(visits);
            }
        }
        this.finishDragClose();
    }

    /**
     * A batch's fixed request list and its responses buffered by request id.
     */
    private record TransferBatch(
        List<InventoryRequestStorage> requests,
        Int2ObjectOpenHashMap<BufferedTransferResponse> responses
    ) {
    }

    /**
     * A buffered response with the container revisions captured when it arrived.
     */
    private record BufferedTransferResponse(
        ItemStackResponseInfo response,
        Map<Container, Long> revisions
    ) {
        private ItemStackResponseInfo current(final InventoryTracker inventory) {
            if (this.response.result() != ItemStackNetResult.Success) return this.response;
            final List<ItemStackResponseContainerInfo> containers = this.response.containers().stream()
                .map(info -> new ItemStackResponseContainerInfo(info.containerName(), info.slots().stream().filter(slot -> {
                    final Container owner = inventory.getContainerFromName(info.containerName(), Byte.toUnsignedInt(slot.slot()));
                    // Slots whose container cannot be resolved are kept. A missing revision entry
                    // compares unequal, so that slot is dropped.
                    return owner == null || Long.valueOf(owner.serverRevision()).equals(this.revisions.get(owner));
                }).toList()))
                .filter(info -> !info.slots().isEmpty())
                .toList();
            return new ItemStackResponseInfo(this.response.result(), this.response.requestId(), containers);
        }
    }

    /**
     * The generation ties the deferral to the screen instance that was open when the close was
     * deferred.
     */
    private record DeferredDragClose(Container container, long generation, Runnable close) {
    }

    /**
     * The net id is the stack's id at mining time; correctedMineBlockItem compares it with the
     * current slot.
     */
    private record MineBlockRequest(int requestId, int hotbarSlot, int stackNetworkId, long sentAtNanos) {
    }

    record PendingLegacyOffhand(BedrockItem item, boolean taking, long sentAtNanos) {
        /**
         * A take completes when the offhand is empty. A placement completes when it holds an item
         * that isDifferent does not flag, with the same amount.
         */
        boolean matches(final BedrockItem observed) {
            if (this.taking) return observed.isEmpty();
            return !observed.isEmpty() && !this.item.isDifferent(observed) && this.item.amount() == observed.amount();
        }
    }

    record PendingLegacyCursorPlacement(BedrockItem item, int inventorySlot, long sentAtNanos) {
        boolean matches(final BedrockItem observed) {
            return !observed.isEmpty() && !this.item.isDifferent(observed) && this.item.amount() == observed.amount();
        }
    }

    /**
     * Buffers clicks made while the player inventory screen is opening, together with the wait
     * flag and its start time. clear resets all three; discardClicks keeps the wait running.
     */
    static final class PendingInventoryOpenClicks {
        private final ArrayDeque<InventoryOpenClick> clicks = new ArrayDeque<>();
        private long openedAtNanos;
        private boolean waiting;

        /**
         * Starting an active wait does nothing and returns false, so the timer keeps counting from
         * the first begin.
         */
        boolean begin(final long now) {
            if (this.waiting) {
                return false;
            }
            this.waiting = true;
            this.openedAtNanos = now;
            return true;
        }

        boolean isWaiting() {
            return this.waiting;
        }

        /**
         * At the cap, clicks and the wait are cleared and false is returned. Otherwise the wait is
         * started if needed, and the timeout still counts from its first start.
         */
        boolean add(final InventoryOpenClick click, final long now) {
            if (this.clicks.size() >= MAX_QUEUED_INTERACTIONS) {
                this.clear();
                return false;
            }
            this.begin(now);
            this.clicks.addLast(click);
            return true;
        }

        boolean isEmpty() {
            return this.clicks.isEmpty();
        }

        /**
         * Returns the buffered clicks in order and ends the wait.
         */
        List<InventoryOpenClick> drain() {
            final List<InventoryOpenClick> pending = List.copyOf(this.clicks);
            this.clear();
            return pending;
        }

        /**
         * Expires only while waiting. Returns true once after clearing, so the caller can resync.
         */
        boolean expire(final long now, final long timeoutNanos) {
            if (this.waiting && now - this.openedAtNanos >= timeoutNanos) {
                this.clear();
                return true;
            }
            return false;
        }

        void discardClicks() {
            this.clicks.clear();
        }

        void clear() {
            this.discardClicks();
            this.openedAtNanos = 0L;
            this.waiting = false;
        }
    }

    record InventoryOpenClick(int revision, short slot, byte button, ContainerInput action) {
    }

    /**
     * An action deferred until the tracker is idle. By default it counts as a screen interaction,
     * and it is valid while the tracker still maps its Java container id to this same container
     * object.
     */
    interface QueuedInteraction {
        Container container();
        default boolean isScreenInteraction() { return true; }

        default boolean isValid(final InventoryTracker tracker) {
            return tracker.getContainerServerbound(this.container().javaContainerId()) == this.container();
        }

        boolean apply();
    }

    /**
     * The legacy offhand handler gets the first chance; the container's own click handling runs
     * only if that handler declines.
     */
    private record QueuedClick(UserConnection user, Container container, int revision, short slot, byte button, ContainerInput action) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return InventoryPackets.handleLegacyOffhandClick(this.user, this.container, this.slot, this.button, this.action)
                || this.container.handleClick(this.revision, this.slot, this.button, this.action);
        }
    }

    /**
     * Drag visits grouped for one container, button and generation. The slot set ignores repeat
     * visits to a slot, and apply consumes one click per call.
     */
    private record QueuedDragVisits(
        Container container,
        byte button,
        long generation,
        ArrayDeque<QueuedClick> clicks,
        Set<Short> slots
    ) implements QueuedInteraction {
        private QueuedDragVisits(final Container container, final byte button, final long generation) {
            this(container, button, generation, new ArrayDeque<>(), new HashSet<>());
        }

        private void add(final QueuedClick click) {
            if (this.slots.add(click.slot())) this.clicks.addLast(click);
        }

        @Override
        public boolean isValid(final InventoryTracker tracker) {
            // The group also becomes invalid once the container generation changes.
            return QueuedInteraction.super.isValid(tracker) && tracker.currentContainerGeneration() == this.generation;
        }

        @Override
        public boolean apply() {
            return this.clicks.removeFirst().apply();
        }
    }

    /**
     * Closes an input container once earlier requests have been answered.
     */
    private record QueuedContainerClose(InputContainer container) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.container.handleClose();
        }
    }

    /**
     * Resumes a merchant quick move with the recorded network id and revision.
     */
    private record QueuedMerchantResult(MerchantContainer container, int networkId, int revision) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.container.continueQuickMove(this.networkId, this.revision);
        }
    }

    private record QueuedButtonClick(Container container, int button) implements QueuedInteraction {
        @Override
        public boolean apply() {
            return this.container.handleButtonClick(this.button);
        }
    }

    /**
     * Not a screen interaction, so it survives clearQueuedScreenInteractions and is accepted while
     * a close is deferred. It stays valid while the same player inventory object is current.
     */
    private record QueuedCreativeSlot(UserConnection user, InventoryContainer container, int javaSlot, Item item) implements QueuedInteraction {
        @Override
        public boolean isScreenInteraction() { return false; }

        @Override
        public boolean isValid(final InventoryTracker tracker) {
            return tracker.getInventoryContainer() == this.container;
        }

        @Override
        public boolean apply() {
            return InventoryPackets.handleCreativeSlot(this.user, this.javaSlot, this.item);
        }
    }
}
