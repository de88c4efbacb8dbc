/*
 * Holds one pending item stack request together with the container states from before it, captures
 * the result the client predicted locally, and later reconciles that prediction with the server's
 * response. capturePrediction must run once, after the local prediction has already changed the
 * live containers. For each live container (owner) it records the pre-request snapshot (before)
 * and a copy of its current contents (after); it does the same for the HUD container used as the
 * cursor, and it also stores the menu open at that moment with its generation. applyPrediction
 * writes predicted slots back onto live containers, and restoreUnconfirmedPredictions resets slots
 * the response did not confirm. Both skip a container that no longer resolves, is refused by
 * acceptsResponse, or whose server revision changed since the snapshot.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.ChestContainer;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;

public final class InventoryRequestStorage {

    private final ItemStackRequestInfo requestInfo;
    private final int javaRevision;
    /**
     * Snapshot of the HUD container taken before the request; it becomes the before state of the
     * cursor prediction.
     */
    private final Container prevCursorContainer;
    /**
     * Pre-request snapshots, copied at construction so later changes to the caller's list do not
     * affect them.
     */
    private final List<Container> prevContainers;
    private final ResponsePolicy responsePolicy;
    /**
     * Null until capturePrediction runs; most query methods throw IllegalStateException while it
     * is unset.
     */
    private Prediction prediction;

    public InventoryRequestStorage(final ItemStackRequestInfo requestInfo, final int javaRevision, final Container prevCursorContainer, final List<Container> prevContainers) {
        // Defaults to PREDICTED_SLOTS, so a rollback only touches slots the server redirected
        // elsewhere.
        this(requestInfo, javaRevision, prevCursorContainer, prevContainers, ResponsePolicy.PREDICTED_SLOTS);
    }

    public InventoryRequestStorage(final ItemStackRequestInfo requestInfo, final int javaRevision, final Container prevCursorContainer, final List<Container> prevContainers, final ResponsePolicy responsePolicy) {
        this.requestInfo = requestInfo;
        this.javaRevision = javaRevision;
        this.prevCursorContainer = prevCursorContainer;
        this.prevContainers = List.copyOf(prevContainers);
        this.responsePolicy = Objects.requireNonNull(responsePolicy, "responsePolicy");
    }

    public ItemStackRequestInfo requestInfo() {
        return this.requestInfo;
    }

    public int javaRevision() {
        return this.javaRevision;
    }

    public Container prevCursorContainer() {
        return this.prevCursorContainer;
    }

    public List<Container> prevContainers() {
        return this.prevContainers;
    }

    public boolean hasPrediction() {
        return this.prediction != null;
    }

    public void capturePrediction(final InventoryTracker inventoryTracker) {
        // Capturing twice would overwrite the after states that applyPrediction and the restore
        // methods compare against.
        if (this.prediction != null) {
            throw new IllegalStateException("Inventory request prediction was already captured");
        }

        final List<ContainerPrediction> containers = new ArrayList<>(this.prevContainers.size());
        for (Container topLevelContainer : this.prevContainers) {
            Container container = resolveSnapshotContainer(inventoryTracker, topLevelContainer);
            if (container == null) {
                throw new IllegalStateException("Inventory request container is no longer available");
            }
            // Snapshots of the player inventory are always bound to the tracker's inventory
            // container, whatever the lookup returned.
            if (container instanceof InventoryContainer) container = inventoryTracker.getInventoryContainer();
            // owner is the live container, before is the pre-request snapshot and after is a copy
            // of the live contents, which hold the local prediction.
            containers.add(new ContainerPrediction(container, topLevelContainer, container.copy()));
        }
        this.prediction = new Prediction(new ContainerPrediction(inventoryTracker.getHudContainer(), this.prevCursorContainer, inventoryTracker.getHudContainer().copy()), List.copyOf(containers), inventoryTracker.getCurrentContainer(), inventoryTracker.latestContainerGeneration());
    }

    Set<Container> applyPrediction(final InventoryTracker inventoryTracker) {
        final Set<Container> changed = new HashSet<>();
        // The cursor is handled first, then each container in the order the snapshots were given.
        this.applyPrediction(inventoryTracker, this.prediction.cursor(), changed);
        for (ContainerPrediction snapshot : this.prediction.containers()) {
            this.applyPrediction(inventoryTracker, snapshot, changed);
        }
        return changed;
    }

    private void applyPrediction(final InventoryTracker inventoryTracker, final ContainerPrediction snapshot, final Set<Container> changed) {
        final Container owner = snapshot.owner();
        // A container that was replaced, is no longer accepted, or has received a server update
        // since the snapshot keeps its current contents.
        if (resolveSnapshotContainer(inventoryTracker, owner) != owner || !this.acceptsResponse(inventoryTracker, owner) || owner.serverRevision() != snapshot.before().serverRevision()) {
            return;
        }

        for (int slot = 0; slot < owner.size(); slot++) {
            // Only slots the prediction changed are rewritten, and each gets a copy so the stored
            // after state cannot be mutated through the live container.
            if (this.acceptsResponse(inventoryTracker, owner, slot) && !snapshot.before().getItem(slot).equals(snapshot.after().getItem(slot))) {
                owner.setItem(slot, snapshot.after().getItem(slot).copy());
                changed.add(owner);
            }
        }
    }

    /**
     * Maps a slot number from a response onto the container's own slot index, returning -1 when
     * the container does not own that Bedrock slot or no single slot can be chosen.
     */
    public int responseSlot(final Container container, final FullContainerName containerName, final int requestSlot) {
        if (!container.ownsBedrockSlot(containerName, requestSlot)) return -1;
        final int direct = container.slotFromRequest(requestSlot);
        // The alias search runs only for logical chests with a captured prediction whose direct
        // mapping failed; every other case returns the direct result, which may be -1.
        if (direct >= 0 || !(container instanceof ChestContainer chest) || !chest.logical() || this.prediction == null) {
            return direct;
        }

        // Logical chests: resolve the alias whose predicted content changed; ambiguous matches yield -1
        int match = -1;
        for (ContainerPrediction snapshot : this.prediction.containers()) {
            if (snapshot.owner() != container) continue;
            // Example: if aliases are 3 and 30 and only slot 30 changed between before and after,
            // the result is 30; if both changed, the result is -1; if neither changed, match stays
            // -1.
            for (int slot : chest.requestSlotAliases(requestSlot)) {
                if (snapshot.before().getItem(slot).equals(snapshot.after().getItem(slot))) continue;
                if (match >= 0 && match != slot) return -1;
                match = slot;
            }
        }
        return match;
    }

    public BedrockItem predictedItem(final Container target, final int slot) {
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        // The cursor is matched by container id alone; the other containers must also agree on the
        // full container name at that slot.
        if (this.prediction.cursor().after().containerId() == target.containerId()) return this.prediction.cursor().after().getItem(slot);
        for (ContainerPrediction snapshot : this.prediction.containers()) {
            final Container container = snapshot.after();
            if (container.containerId() == target.containerId() && container.getFullContainerName(slot).equals(target.getFullContainerName(slot))) {
                return container.getItem(slot);
            }
        }
        return null;
    }

    /**
     * Expects a captured prediction. Reports whether the server revision of a tracked container
     * moved after its snapshot, and returns false for containers that were not captured.
     */
    boolean hasServerUpdate(final Container target) {
        if (this.prediction.cursor().owner() == target) {
            return target.serverRevision() != this.prediction.cursor().before().serverRevision();
        }
        for (ContainerPrediction snapshot : this.prediction.containers()) {
            if (snapshot.owner() == target) return target.serverRevision() != snapshot.before().serverRevision();
        }
        return false;
    }

    boolean acceptsResponse(final InventoryTracker inventoryTracker, final Container container) {
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        // A bundle is accepted only when it was one of the captured containers.
        if (container instanceof BundleContainer) {
            return this.prediction.containers().stream().anyMatch(snapshot -> snapshot.owner() == container);
        }
        // The open container is accepted only while the same menu with the same generation is
        // still current; the player inventory and containers that are not open are always
        // accepted.
        return container != inventoryTracker.getCurrentContainer() || container == inventoryTracker.getInventoryContainer() || this.hasCurrentMenu(inventoryTracker);
    }

    boolean hasCurrentMenu(final InventoryTracker inventoryTracker) {
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }
        // Comparing the generation as well as identity catches a menu that was reopened as the
        // same object.
        return inventoryTracker.getCurrentContainer() == this.prediction.menu() && inventoryTracker.latestContainerGeneration() == this.prediction.menuGeneration();
    }

    boolean acceptsResponse(final InventoryTracker inventoryTracker, final Container container, final int slot) {
        // Slot 0 of the HUD container is always accepted; its other slots need the captured menu
        // to still be open.
        return this.acceptsResponse(inventoryTracker, container) && (container != inventoryTracker.getHudContainer() || slot == 0 || this.hasCurrentMenu(inventoryTracker));
    }

    /**
     * Returns the containers whose slots were reset to their pre-request contents.
     */
    Set<Container> restoreUnconfirmedPredictions(final InventoryTracker inventoryTracker, final ItemStackResponseInfo response) {
        // Nothing to restore when the server confirmed every slot at the requested position
        if (this.responsePolicy == ResponsePolicy.PREDICTED_SLOTS && response.containers().stream().allMatch(containerInfo ->
            containerInfo.slots().stream().allMatch(slotInfo -> slotInfo.requestedSlot() == slotInfo.slot()))) {
            return Set.of();
        }
        // The shortcut above runs before this check, so a fully confirmed response needs no
        // captured prediction.
        if (this.prediction == null) {
            throw new IllegalStateException("Inventory request prediction has not been captured");
        }

        // reported holds slots the response mentions; remapped holds requested slots whose item
        // the server placed at a different slot.
        final Map<Container, Set<Integer>> reported = new HashMap<>();
        final Map<Container, Set<Integer>> remapped = new HashMap<>();
        for (ItemStackResponseContainerInfo containerInfo : response.containers()) {
            for (ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                // Slots arrive as signed bytes, so a byte of -1 is read as slot 255.
                final int requestSlot = Byte.toUnsignedInt(slotInfo.slot());
                final Container container = inventoryTracker.getContainerFromName(containerInfo.containerName(), requestSlot);
                final int slot = container == null ? -1 : this.responseSlot(container, containerInfo.containerName(), requestSlot);
                // Slots that cannot be resolved or are refused by acceptsResponse are left out of
                // both maps.
                if (slot < 0 || !this.acceptsResponse(inventoryTracker, container, slot)) continue;
                reported.computeIfAbsent(container, key -> new HashSet<>()).add(slot);
                final int requested = this.responseSlot(container, containerInfo.containerName(), Byte.toUnsignedInt(slotInfo.requestedSlot()));
                // A slot that landed where it was requested is only reported, not remapped.
                if (requested < 0 || requested == slot || !this.acceptsResponse(inventoryTracker, container, requested)) continue;
                final BedrockItem predicted = this.predictedItem(container, requested);
                // With a non-zero amount, the requested slot counts as redirected only if
                // something non-empty was predicted there; an amount of 0 always counts.
                if (slotInfo.amount() != 0 && (predicted == null || predicted.isEmpty())) continue;
                remapped.computeIfAbsent(container, key -> new HashSet<>()).add(requested);
            }
        }

        final Set<Container> restored = new HashSet<>();
        // The cursor goes first, then each captured container, with the same guards as
        // applyPrediction.
        this.restoreUnconfirmedSlots(inventoryTracker, this.prediction.cursor(), reported, remapped, restored);
        for (ContainerPrediction snapshot : this.prediction.containers()) {
            this.restoreUnconfirmedSlots(inventoryTracker, snapshot, reported, remapped, restored);
        }
        return restored;
    }

    private void restoreUnconfirmedSlots(final InventoryTracker inventoryTracker, final ContainerPrediction snapshot, final Map<Container, Set<Integer>> reported, final Map<Container, Set<Integer>> remapped, final Set<Container> restored) {
        final Container owner = snapshot.owner();
        if (resolveSnapshotContainer(inventoryTracker, owner) != owner || !this.acceptsResponse(inventoryTracker, owner) || owner.serverRevision() != snapshot.before().serverRevision()) {
            return;
        }

        // Containers absent from the response get empty sets, so every changed slot in them is
        // treated as unconfirmed.
        final Set<Integer> acknowledged = reported.getOrDefault(owner, Set.of());
        final Set<Integer> redirected = remapped.getOrDefault(owner, Set.of());
        for (int slot = 0; slot < owner.size(); slot++) {
            if (!this.acceptsResponse(inventoryTracker, owner, slot)) continue;
            final BedrockItem before = snapshot.before().getItem(slot);
            final BedrockItem after = snapshot.after().getItem(slot);
            // A slot is reset only if the server did not report it, under PREDICTED_SLOTS it was
            // redirected, the prediction changed it, and it still holds the predicted item.
            // Example: if slot 5 was requested but the item landed in slot 7, slot 7 is kept and
            // slot 5 returns to its before item.
            if (acknowledged.contains(slot) || (this.responsePolicy != ResponsePolicy.REPORTED_SLOTS && !redirected.contains(slot)) || before.equals(after) || !owner.getItem(slot).equals(after)) continue;
            owner.setItem(slot, before.copy());
            restored.add(owner);
        }
    }

    /**
     * Finds the live container that a snapshot refers to, or null when none is found.
     */
    static Container resolveSnapshotContainer(final InventoryTracker inventoryTracker, final Container snapshot) {
        final Container open = inventoryTracker.getCurrentContainer();
        // The open container is preferred when both its id and type match the snapshot.
        if (open != null && open.containerId() == snapshot.containerId() && open.type() == snapshot.type()) return open;

        Container current = inventoryTracker.getContainerClientbound(snapshot.containerId(), null, null);
        // Registry containers that are not found by id are looked up by the full container name of
        // their slot 0.
        if (current == null && snapshot.containerId() == ContainerID.CONTAINER_ID_REGISTRY.getValue()) {
            current = inventoryTracker.getContainerFromName(snapshot.getFullContainerName(0), 0);
        }
        return current;
    }

    /**
     * PREDICTED_SLOTS resets only redirected slots that were not reported; REPORTED_SLOTS resets
     * every changed slot the response does not report.
     */
    public enum ResponsePolicy { PREDICTED_SLOTS, REPORTED_SLOTS }

    private record ContainerPrediction(Container owner, Container before, Container after) {
    }

    /**
     * menu and menuGeneration record the open container at capture time for hasCurrentMenu.
     */
    private record Prediction(ContainerPrediction cursor, List<ContainerPrediction> containers, Container menu, long menuGeneration) {
    }

}
