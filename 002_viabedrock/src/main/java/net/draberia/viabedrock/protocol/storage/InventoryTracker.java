/*
 * Holds one connection's container state: the four player containers created once, the screen
 * container the server opened, a container whose close is still pending, and bundle containers
 * keyed by name. Lookup methods map a container reference to one of these objects in three ways: a
 * Bedrock container id from the server, a Java window id from a click, and a container name with a
 * slot from an item stack request. Opening and closing both advance a generation counter. Code
 * that saved currentContainerGeneration can compare it with latestContainerGeneration to learn
 * whether any open or close happened since.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.ArmorContainer;
import net.draberia.viabedrock.api.model.container.player.HudContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.container.player.OffhandContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerID;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;

/**
 * The player's own containers, the screen container the server opened and the dynamic containers
 * of storage items. Every open or close starts a new container generation, so a state bound to one
 * opening can tell when the menu changed.
 */
public final class InventoryTracker extends StoredObject {

    private final InventoryContainer inventoryContainer;
    private final HudContainer hudContainer;
    private final ArmorContainer armorContainer;
    private final OffhandContainer offhandContainer;
    private final Map<FullContainerName, BundleContainer> dynamicContainers = new HashMap<>();
    /**
     * Null while no screen container is open.
     */
    private Container currentContainer;
    /**
     * Kept after a close was started so late server packets for that container still resolve; only
     * closeContainer clears it.
     */
    private Container pendingCloseContainer;
    /**
     * Both counters start at 0, and 0 means no open container, so real generations start at 1.
     * Example: open a chest and current and latest become 1; close it and current becomes 0 while
     * latest becomes 2; open again and both become 3.
     */
    private long currentContainerGeneration;
    private long latestContainerGeneration;
    private boolean nonInventoryScreenOpen;

    public InventoryTracker(final UserConnection user) {
        super(user);
        this.inventoryContainer = new InventoryContainer(user);
        this.hudContainer = new HudContainer(user);
        this.armorContainer = new ArmorContainer(user);
        this.offhandContainer = new OffhandContainer(user);
    }

    public InventoryContainer getInventoryContainer() {
        return this.inventoryContainer;
    }

    public HudContainer getHudContainer() {
        return this.hudContainer;
    }

    public Container getArmorContainer() {
        return this.armorContainer;
    }

    public Container getOffhandContainer() {
        return this.offhandContainer;
    }

    public Container getCurrentContainer() {
        return this.currentContainer;
    }

    public Container getPendingCloseContainer() {
        return this.pendingCloseContainer;
    }

    /**
     * The generation of the open container, 0 while none is open.
     */
    public long currentContainerGeneration() {
        return this.currentContainerGeneration;
    }

    public long latestContainerGeneration() {
        return this.latestContainerGeneration;
    }

    /**
     * The server opened a container; the player's inventory opens as the inventory container itself.
     */
    public void openContainer(final Container container) {
        this.currentContainer = container;
        // The pre-increment gives every opening a value never used before; a pending-close
        // container is left in place.
        this.currentContainerGeneration = ++this.latestContainerGeneration;
        container.resolveBlockBinding();
    }

    /**
     * The server closed the open container or confirmed closing it.
     */
    public void closeContainer() {
        this.currentContainer = null;
        this.pendingCloseContainer = null;
        this.currentContainerGeneration = 0L;
        // Bumping latest on close as well means a state saved at generation 1 sees 1 != 2 and
        // knows that menu is gone.
        this.latestContainerGeneration++;
    }

    public void markPendingClose(final Container container) {
        this.pendingCloseContainer = container;
    }

    /**
     * A screen the server shows that is not a container, such as a form or a dialogue.
     */
    public boolean isNonInventoryScreenOpen() {
        return this.nonInventoryScreenOpen;
    }

    public void setNonInventoryScreenOpen(final boolean nonInventoryScreenOpen) {
        this.nonInventoryScreenOpen = nonInventoryScreenOpen;
    }

    public BundleContainer getDynamicContainer(final FullContainerName name) {
        return this.dynamicContainers.get(name);
    }

    public void addDynamicContainer(final BundleContainer container) {
        // Keyed by the name of slot 0; adding another bundle with an equal name replaces the
        // earlier one.
        this.dynamicContainers.put(container.getFullContainerName(0), container);
    }

    public void removeDynamicContainer(final FullContainerName name) {
        this.dynamicContainers.remove(name);
    }

    /**
     * The container a server packet addresses by id; the registry id addresses dynamic containers
     * by name.
     */
    public Container getContainerClientbound(final byte containerId, final FullContainerName name, final BedrockItem storageItem) {
        // The fixed player ids are tested before the open container, so those ids always resolve
        // to the player containers.
        if (containerId == InventoryContainer.CONTAINER_ID) return this.inventoryContainer;
        if (containerId == HudContainer.CONTAINER_ID) return this.hudContainer;
        if (containerId == ArmorContainer.CONTAINER_ID) return this.armorContainer;
        if (containerId == OffhandContainer.CONTAINER_ID) return this.offhandContainer;
        // A registry packet with no name resolves to nothing rather than to any dynamic container.
        if (containerId == (byte) ContainerID.CONTAINER_ID_REGISTRY.getValue()) return name == null ? null : this.dynamicContainers.get(name);
        if (this.currentContainer != null && this.currentContainer.containerId() == containerId) return this.currentContainer;
        // Last comes the container awaiting its close confirmation; an unmatched id returns null.
        return this.pendingCloseContainer != null && this.pendingCloseContainer.containerId() == containerId ? this.pendingCloseContainer : null;
    }

    /**
     * The container a Java click addresses by window id.
     */
    public Container getContainerServerbound(final byte javaContainerId) {
        // Window 0 falls back to the player inventory only when the open container does not use
        // that id; any other unmatched id returns null.
        if (this.currentContainer != null && this.currentContainer.javaContainerId() == javaContainerId) return this.currentContainer;
        return javaContainerId == 0 ? this.inventoryContainer : null;
    }

    /**
     * The container owning a request slot: the open container first, then the player's own, then
     * the dynamic ones.
     */
    public Container getContainerFromName(final FullContainerName name, final int slot) {
        // The first container that claims the name and slot wins, so the open container takes
        // precedence over the player's own.
        if (this.currentContainer != null && this.currentContainer.ownsBedrockSlot(name, slot)) return this.currentContainer;
        for (final Container container : List.of(this.inventoryContainer, this.hudContainer, this.armorContainer, this.offhandContainer)) {
            if (container.ownsBedrockSlot(name, slot)) return container;
        }
        // Dynamic containers are found by exact name and then still checked for the slot.
        final BundleContainer dynamic = this.dynamicContainers.get(name);
        return dynamic != null && dynamic.ownsBedrockSlot(name, slot) ? dynamic : null;
    }

    /**
     * Closes the open screen on both sides before the inventory is reopened for a recovery.
     */
    public void closeScreenForInventoryRecovery() {
        final PlayerInventoryScreenTracker screens = this.user().get(PlayerInventoryScreenTracker.class);
        // Without a screen tracker stored on the connection, only the container close below
        // happens.
        if (screens != null) screens.recovering();
        // No second close is started while one is already pending.
        if (this.currentContainer != null && this.pendingCloseContainer == null) {
            this.currentContainer.beginClose();
        }
    }

    /**
     * Closes the player inventory the server opened only for an interaction.
     */
    public void closeTemporaryPlayerInventory() {
        // Acts only when the open container is a player inventory and no close is pending; any
        // other screen is left open.
        if (this.currentContainer instanceof InventoryContainer && this.pendingCloseContainer == null) {
            this.currentContainer.beginClose();
        }
    }

    public void cancelQuickCraft() {
        if (this.currentContainer != null) this.currentContainer.cancelQuickCraft();
        this.inventoryContainer.cancelQuickCraft();
    }

    /**
     * The stacks crafting at a container may use: hotbar, main inventory, the crafting grid of the
     * container (the 2x2 grid for the player) and optionally the cursor.
     */
    public List<NativeRecipeCounter.Source> craftingSources(final Container container, final boolean includeCursor) {
        // Sources are added in a fixed order: hotbar slots 0-8, main inventory slots 9-35, then
        // the grid if the container has one, then the cursor. Containers other than a crafting
        // table or the player inventory contribute no grid.
        final List<NativeRecipeCounter.Source> sources = new ArrayList<>();
        sources.add(new NativeRecipeCounter.Source(ContainerEnumName.HotbarContainer, slots(this.inventoryContainer, 0, 9)));
        sources.add(new NativeRecipeCounter.Source(ContainerEnumName.InventoryContainer, slots(this.inventoryContainer, 9, 27)));
        if (container instanceof CraftingTableContainer) {
            sources.add(new NativeRecipeCounter.Source(ContainerEnumName.CraftingInputContainer, slots(container, CraftingTableContainer.GRID, 9)));
        } else if (container instanceof InventoryContainer) {
            sources.add(new NativeRecipeCounter.Source(ContainerEnumName.CraftingInputContainer, slots(this.hudContainer, HudContainer.CRAFTING_GRID, 4)));
        }
        if (includeCursor) sources.add(new NativeRecipeCounter.Source(ContainerEnumName.CursorContainer, slots(this.hudContainer, 0, 1)));
        return sources;
    }

    public List<NativeRecipeCounter.Source> playerCraftingSources(final boolean includeCursor) {
        return this.craftingSources(this.inventoryContainer, includeCursor);
    }

    /**
     * Reads count consecutive slots starting at first. For example, first 9 and count 27 reads
     * slots 9 through 35, in order and as the container returns them.
     */
    private static List<BedrockItem> slots(final Container container, final int first, final int count) {
        final List<BedrockItem> items = new ArrayList<>(count);
        for (int slot = first; slot < first + count; slot++) items.add(container.getItem(slot));
        return items;
    }

}
