/*
 * Closes a container by first moving each non-empty input slot, plus the HUD cursor, back into the
 * player inventory, one item stack request at a time, and only then sending the container close.
 * beginClose either closes at once or queues the close with InventoryRequestTracker while other
 * requests are still pending. Each handleClose call sends a request for the first non-empty input
 * it finds and returns. handleResponse recognizes that request's id and queues the close again, so
 * handleClose runs repeatedly until no input is left, then marks the pending close and sends the
 * close packet.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Open container whose input slots are returned to the player inventory before the close request is sent.
 */
public abstract class InputContainer extends Container {

    /**
     * Set once by beginClose and never cleared here.
     */
    private boolean closing;
    /**
     * True while the tracker holds a queued close, which stops it being queued twice.
     */
    private boolean closeQueued;
    /**
     * Id of the return request in flight, or null when there is none.
     */
    private Integer closingRequestId;

    protected InputContainer(final UserConnection user, final byte containerId, final ContainerType containerType, final TextComponent title, final BlockPosition position, final int size, final String... blockTags) {
        super(user, containerId, containerType, title, position, size, blockTags);
    }

    /**
     * Slots of this container whose items are returned on close.
     */
    protected abstract int[] inputSlots();

    /**
     * Returns false on every path.
     */
    public boolean handleResponse(final int requestId, final boolean success) {
        // On success the close is queued again so the next handleClose moves the next input; on
        // failure the inventory state is unknown, so the user is kicked.
        if (this.closingRequestId != null && this.closingRequestId == requestId) {
            this.closingRequestId = null;
            if (success) {
                this.queueClose();
            } else {
                BedrockProtocol.kickForIllegalState(this.user, "Container items could not be returned. Reconnect to synchronize your inventory.");
            }
            return false;
        }
        // Any other request that fails during closing resets the flag, so queueClose really asks
        // the tracker to queue the close again.
        if (this.closing && !success) {
            this.closeQueued = false;
            this.queueClose();
        }
        return false;
    }

    @Override
    public void beginClose() {
        // Repeated calls do nothing after the first.
        if (this.closing) return;
        this.closing = true;
        final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
        requestTracker.clearQueuedScreenInteractions();
        // Closes right away only when no request is pending and no legacy offhand wait is active;
        // otherwise the tracker runs the close later.
        if (!requestTracker.hasPending() && !requestTracker.isWaitingForLegacyOffhand()) {
            this.handleClose();
            return;
        }
        this.queueClose();
    }

    private void queueClose() {
        if (!this.closeQueued) {
            // Stores the tracker's result, so if queueing fails a later call tries again.
            this.closeQueued = this.user.get(InventoryRequestTracker.class).queueContainerClose(this);
        }
    }

    /**
     * Returns true in every path and handles at most one input per call.
     */
    public boolean handleClose() {
        this.closeQueued = false;
        final InventoryTracker inventoryTracker = this.user.get(InventoryTracker.class);
        final Container inventoryContainer = inventoryTracker.getInventoryContainer();
        final int[] inputSlots = this.inputSlots();
        // The extra iteration after the input slots handles the cursor item in the HUD container
        for (int inputIndex = 0; inputIndex <= inputSlots.length; inputIndex++) {
            final Container container = inputIndex == inputSlots.length ? inventoryTracker.getHudContainer() : this;
            final int slot = inputIndex == inputSlots.length ? 0 : inputSlots[inputIndex];
            final BedrockItem input = container.getItem(slot);
            if (input.isEmpty()) continue;

            // Works out the transfers into the inventory items, any amount to drop, and the
            // resulting inventory; a null result leads to a kick.
            final InventoryPlacement.ReturnedInput returnedInput = InventoryPlacement.returnInput(
                    input,
                    inventoryContainer.getItems(),
                    this.user.get(ItemRewriter.class)::maxStackSize,
                    true
            );
            if (returnedInput == null) {
                BedrockProtocol.kickForIllegalState(this.user, "Container items could not be synchronized. Reconnect to refresh your inventory.");
                return true;
            }

            final List<ItemStackRequestAction> actions = new ArrayList<>();
            for (InventoryPlacement.ReturnTransfer transfer : returnedInput.transfers()) {
                final BedrockItem current = inventoryContainer.getItem(transfer.destination());
                actions.add(new ItemStackRequestAction.PlaceAction(
                        transfer.amount(),
                        container.requestSlotInfo(slot, input.netId()),
                        inventoryContainer.requestSlotInfo(transfer.destination(), current.isEmpty() ? 0 : current.netId())
                ));
            }
            if (returnedInput.dropped() > 0) {
                // Whatever does not fit is dropped from the source slot in the same request.
                actions.add(new ItemStackRequestAction.DropAction(returnedInput.dropped(), container.requestSlotInfo(slot, input.netId()), false));
            }

            final InventoryRequestTracker requestTracker = this.user.get(InventoryRequestTracker.class);
            final ItemStackRequestInfo requestInfo = new ItemStackRequestInfo(requestTracker.nextRequestId(), actions, List.of(), TextProcessingEventOrigin.unknown);
            // The snapshots are copied before the local updates below, so they hold the state from
            // before the move.
            requestTracker.addRequest(new InventoryRequestStorage(requestInfo, 0, inventoryTracker.getHudContainer().copy(), List.of(this.copy(), inventoryContainer.copy())));
            // Records the id so handleResponse can match this request's response and continue the
            // close.
            this.closingRequestId = requestInfo.requestId();
            // The local state is updated before the server replies, and the source slot is emptied
            // so the next handleClose skips it.
            inventoryContainer.setItems(returnedInput.inventory());
            container.setItem(slot, BedrockItem.empty());
            PacketFactory.sendBedrockInventoryRequest(this.user, new ItemStackRequestInfo[]{requestInfo});
            return true;
        }

        // Reached only when every input slot and the cursor are empty.
        inventoryTracker.markPendingClose(this);
        PacketFactory.sendBedrockContainerClose(this.user, this.containerId, ContainerType.NONE);
        return true;
    }

    public boolean isClosing() {
        return this.closing;
    }

}
