/*
 * Decides when crafted items moved into player inventory slots have been confirmed by later
 * container updates. from reads a request's take and place actions whose source is the created
 * output container. It maps each destination to a container slot and keeps the response slots that
 * land on that slot with a nonzero amount. It returns null for creative crafting or when nothing
 * qualifies. observe is then fed container updates, and isComplete holds once every target matches
 * its expected net id and amount and each of the four player containers has had a full-content
 * update.
 */
package net.draberia.viabedrock.protocol.storage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseContainerInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseSlotInfo;

final class CraftedItemSynchronization {

    private final Set<Target> targets;
    /**
     * Player containers still waiting for a full-content update; observe removes them as those
     * updates arrive.
     */
    private final Set<Container> inventories;
    private final Set<Target> refreshedTargets = new HashSet<>();

    private CraftedItemSynchronization(final Set<Target> targets, final InventoryTracker inventory) {
        this.targets = new HashSet<>(targets);
        this.inventories = new HashSet<>(List.of(
                inventory.getInventoryContainer(),
                inventory.getHudContainer(),
                inventory.getArmorContainer(),
                inventory.getOffhandContainer()
        ));
    }

    static CraftedItemSynchronization from(final InventoryRequestStorage request, final ItemStackResponseInfo response, final InventoryTracker inventory) {
        // A request with any creative craft action gets no synchronization at all.
        if (request.requestInfo().actions().stream().anyMatch(ItemStackRequestAction.CraftCreativeAction.class::isInstance)) {
            return null;
        }
        final var targets = new HashSet<Target>();
        for (final ItemStackRequestAction action : request.requestInfo().actions()) {
            final ItemStackRequestSlotInfo source;
            final ItemStackRequestSlotInfo destination;
            if (action instanceof final ItemStackRequestAction.TakeAction take) {
                source = take.source();
                destination = take.destination();
            } else if (action instanceof final ItemStackRequestAction.PlaceAction place) {
                source = place.source();
                destination = place.destination();
            } else {
                continue;
            }
            if (source.container().name() != ContainerEnumName.CreatedOutputContainer) {
                continue;
            }
            // The slot byte is read unsigned, so 0xFF means slot 255 rather than -1.
            final int requestSlot = Byte.toUnsignedInt(destination.slot());
            final Container target = inventory.getContainerFromName(destination.container(), requestSlot);
            final int slot = target == null ? -1 : request.responseSlot(target, destination.container(), requestSlot);
            // Skips destinations with no container, no mapped slot, or a slot the request won't
            // accept a response for.
            if (slot < 0 || !request.acceptsResponse(inventory, target, slot)) {
                continue;
            }
            final BedrockItem acknowledged = target.getItem(slot);
            // A slot that already holds an untagged item is not tracked; only empty slots and
            // tagged items are.
            if (!acknowledged.isEmpty() && (acknowledged.tag() == null || acknowledged.tag().isEmpty())) {
                continue;
            }
            for (final ItemStackResponseContainerInfo containerInfo : response.containers()) {
                for (final ItemStackResponseSlotInfo slotInfo : containerInfo.slots()) {
                    final int responseSlot = Byte.toUnsignedInt(slotInfo.slot());
                    final var container = inventory.getContainerFromName(containerInfo.containerName(), responseSlot);
                    // A response entry counts only if it resolves to the same container object
                    // and, after mapping, the same slot. Several entries can add several targets,
                    // and equal records collapse in the set.
                    if (container == target && slotInfo.amount() != 0 && request.responseSlot(container, containerInfo.containerName(), responseSlot) == slot) {
                        targets.add(new Target(target, slot, slotInfo.itemNetId(), Byte.toUnsignedInt(slotInfo.amount())));
                    }
                }
            }
        }
        return targets.isEmpty() ? null : new CraftedItemSynchronization(targets, inventory);
    }

    /**
     * A full-content update clears the container from inventories and re-checks all its targets,
     * while a single-slot update re-checks only targets at that slot. A target that stops matching
     * is removed again, so completion always follows the latest contents.
     */
    void observe(final Container container, final boolean fullContent, final int slot) {
        if (fullContent) {
            this.inventories.remove(container);
        }
        for (final var target : this.targets) {
            if (target.container() != container || (!fullContent && target.slot() != slot)) {
                continue;
            }
            if (target.matches()) {
                this.refreshedTargets.add(target);
            } else {
                this.refreshedTargets.remove(target);
            }
        }
    }

    boolean isComplete() {
        return this.refreshedTargets.containsAll(this.targets) && this.inventories.isEmpty();
    }

    private record Target(Container container, int slot, int networkId, int amount) {

        boolean matches() {
            final var item = this.container.getItem(this.slot);
            // A null net id never matches. Both the net id and the amount must equal what the
            // response reported.
            return !item.isEmpty() && item.netId() != null && item.netId() == this.networkId && item.amount() == this.amount;
        }

    }

}
