/*
 * Captures, for one open menu, a map from named client-side slot collections to the tracker's
 * Bedrock slots. It also takes copies of every container those slots live in and of every bundle
 * storage container reachable from their items. The two capture methods first check that the
 * publication still matches the open menu, and return null when it does not or when construction
 * throws IllegalArgumentException. Each action re-checks current() against the copies, picks which
 * slot holds the bundle and which slot gives or receives items, and hands the move to
 * NativeBundleActionSession. Extraction from a chosen tooltip cell reads bundle contents from the
 * copies, not from the live containers.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleTooltipData;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingControl;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeItemStorageData;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.container.dynamic.BundleContainer;
import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.ItemStorageProperties;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

public final class NativeBundleInputSession {
    private final UserConnection user;
    private final InventoryTracker inventory;
    private final ItemRegistry definitions;
    private final Container menu;
    private final NativePlayerInventoryMessage publication;
    private final NativeCookingControl cookingPublication;
    private final long generation;
    /**
     * Keys are a collection name plus a position within that collection; values are the owning
     * Bedrock container and slot. A later put with the same key replaces the earlier one.
     */
    private final Map<Source, Slot> sources = new HashMap<>();
    /**
     * Maps each live container to the copy taken at capture, in discovery order; current()
     * compares every pair.
     */
    private final Map<Container, Container> snapshots = new LinkedHashMap<>();
    /**
     * Maps each dynamic container name seen in snapshotted items to the tracked container, or to
     * null when the tracker had none, so current() also notices one appearing later.
     */
    private final Map<FullContainerName, BundleContainer> dynamic = new HashMap<>();

    private NativeBundleInputSession(final UserConnection user, final NativePlayerInventoryMessage publication,
                                    final NativeCookingControl cookingPublication) {
        this.user = user;
        this.inventory = user.get(InventoryTracker.class);
        this.definitions = user.get(ItemRewriter.class).getItemRegistry();
        this.menu = inventory.getCurrentContainer();
        this.publication = publication;
        this.cookingPublication = cookingPublication;
        // A cooking session has no inventory publication, so it takes the tracker's generation at
        // capture time.
        this.generation = publication == null ? inventory.currentContainerGeneration() : publication.generation();

        // Java player slots follow the menu's own slots: for a chest with javaSize 27, main
        // inventory is Java 27 to 53 and the hotbar is 54 to 62. In the player inventory menu they
        // start at 9.
        final int playerStart = menu instanceof InventoryContainer ? 9 : menu.javaSize();
        add("inventory_items", playerStart, 27);
        add("hotbar_items", playerStart + 27, 9);
        if (menu instanceof FurnaceContainer) {
            add("furnace_ingredient_items", 0, 1);
            add("furnace_fuel_items", 1, 1);
            add("furnace_output_items", 2, 1);
        } else {
            // In the player inventory menu this covers Java slots 0 to 8; add() drops any that
            // resolve to crafting output containers.
            add("container_items", 0, menu instanceof InventoryContainer ? 9 : menu.javaSize());
            // The crafting grid starts after output slot 0: four cells for the inventory grid,
            // nine for a crafting table.
            add("crafting_input_items", 1, menu instanceof CraftingTableContainer ? 9 : 4);
        }
        if (menu instanceof InventoryContainer) {
            add("armor_items", 5, 4);
            add("offhand_items", 45, 1);
        }
        // Positions 0 to 35 map straight onto the inventory container's Bedrock slots, independent
        // of the menu layout.
        for (final int index : java.util.stream.IntStream.range(0, 36).toArray()) {
            sources.put(new Source("combined_hotbar_and_inventory_items", index), new Slot(inventory.getInventoryContainer(), index));
        }
        sources.put(new Source("cursor_items", 0), new Slot(inventory.getHudContainer(), 0));

        // Breadth-first walk: each copied container is scanned for storage items, and their
        // dynamic containers are copied and scanned in turn, so nested bundles are included.
        final java.util.ArrayDeque<Container> pending = new java.util.ArrayDeque<>();
        for (final Slot source : sources.values()) {
            // Many sources share one owner; each owner is copied only once.
            if (!snapshots.containsKey(source.owner)) {
                snapshots.put(source.owner, source.owner.copy());
                pending.add(source.owner);
            }
        }
        int slots = 0;
        while (!pending.isEmpty()) {
            final Container owner = pending.removeFirst();
            slots += owner.size();
            // Caps the total number of copied slots at 4096 so deep or wide nesting cannot grow
            // the capture without limit; the exception makes capture return null.
            if (slots > 4096) {
                throw new IllegalArgumentException("Native bundle publication is too large");
            }
            // Scans the copy rather than the live container, so the discovered set matches what
            // was snapshotted.
            for (final BedrockItem item : snapshots.get(owner).getItems()) {
                final ItemStorageProperties properties = definitions.storageProperties(item);
                final Integer identity = NativeItemStorageData.containerIdentity(item);
                if (properties == null || !properties.storage() || identity == null) {
                    continue;
                }
                final FullContainerName name = new FullContainerName(ContainerEnumName.DynamicContainer, identity);
                final BundleContainer container = inventory.getDynamicContainer(name);
                // Recorded even when the tracker returns null.
                dynamic.put(name, container);
                // The containsKey check stops a cycle where bundle contents lead back to an
                // already copied container.
                if (container != null && !snapshots.containsKey(container)) {
                    snapshots.put(container, container.copy());
                    pending.add(container);
                }
            }
        }
    }

    public static NativeBundleInputSession capture(final UserConnection user, final NativePlayerInventoryMessage publication) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container menu = inventory.getCurrentContainer();
        // Only the player inventory and crafting table menus qualify. The publication's generation
        // must be positive and equal the tracker's current one, and its menu id must match the
        // unsigned Java container id.
        final boolean cleanHost = publication.generation() > 0L
            && publication.generation() == inventory.currentContainerGeneration()
            && (menu instanceof InventoryContainer || menu instanceof CraftingTableContainer)
            && Byte.toUnsignedInt(menu.javaContainerId()) == publication.menuId();
        // Without an item registry, storage properties cannot be read.
        if (!cleanHost || user.get(ItemRewriter.class).getItemRegistry() == null) {
            return null;
        }
        try {
            return new NativeBundleInputSession(user, publication, null);
        } catch (final IllegalArgumentException ex) {
            return null;
        }
    }

    public static NativeBundleInputSession capture(final UserConnection user, final NativeCookingMessage publication) {
        final InventoryTracker inventory = user.get(InventoryTracker.class);
        final Container menu = inventory.getCurrentContainer();
        // Furnace sessions instead require the menu, inventory and cursor revisions to equal those
        // carried in the message.
        final boolean cleanFurnace = menu instanceof FurnaceContainer
            && Byte.toUnsignedInt(menu.javaContainerId()) == publication.menuId()
            && menu.serverRevision() == publication.menuRevision()
            && inventory.getInventoryContainer().serverRevision() == publication.inventoryRevision()
            && inventory.getHudContainer().serverRevision() == publication.cursorRevision();
        if (!cleanFurnace || user.get(ItemRewriter.class).getItemRegistry() == null) {
            return null;
        }
        try {
            return new NativeBundleInputSession(
                user,
                null,
                NativeCookingControl.forMessage(publication, NativeCookingControl.Mode.ACTIVATE)
            );
        } catch (final IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * True only while the tracker, registry, open menu, cursor and inventory containers and
     * generation are the ones captured, and no close is pending. Each dynamic name must still
     * resolve to the same container (or still to none). Every live container must have the same
     * server revision and equal items as its copy.
     */
    public boolean current() {
        return inventory == user.get(InventoryTracker.class)
            && definitions == user.get(ItemRewriter.class).getItemRegistry()
            && menu == inventory.getCurrentContainer()
            && inventory.getPendingCloseContainer() == null
            && sources.get(new Source("cursor_items", 0)).owner == inventory.getHudContainer()
            && sources.get(new Source("combined_hotbar_and_inventory_items", 0)).owner == inventory.getInventoryContainer()
            && generation == inventory.currentContainerGeneration()
            && dynamic.entrySet().stream().allMatch(entry -> inventory.getDynamicContainer(entry.getKey()) == entry.getValue())
            && snapshots.entrySet().stream().allMatch(entry -> entry.getKey().serverRevision() == entry.getValue().serverRevision()
                && Arrays.equals(entry.getKey().getItems(), entry.getValue().getItems()));
    }

    public NativeBundleActionSession.Outcome execute(final NativeBundleAction action) {
        // Actions from another publication yield null instead of using a stale mapping; a cooking
        // session has no publication, so it rejects all of these.
        return publication != null && action.belongsTo(publication, 0L)
            ? execute(action.collection(), action.index(), action.kind(), action.tooltipMode(), action.selectedCell())
            : null;
    }

    public NativeBundleActionSession.Outcome execute(final NativeCookingBundleAction action) {
        return action.source().equals(cookingPublication)
            ? execute(action.collection(), action.index(), action.kind(), action.tooltipMode(), action.selectedCell())
            : null;
    }

    private NativeBundleActionSession.Outcome execute(
        final String collection,
        final int index,
        final NativeBundleAction.Kind kind,
        final int tooltipMode,
        final int selectedCell
    ) {
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        // Refuses while the capture is stale, while recipe placement cannot start, or while a
        // click prediction is in flight.
        if (!current() || !requests.canStartRecipePlacement() || requests.isPredictingClick()) {
            return null;
        }
        final Slot clicked = sources.get(new Source(collection, index));
        // Unknown collections yield null, and the cursor itself cannot be the clicked slot.
        if (clicked == null || clicked.owner == inventory.getHudContainer() && clicked.index == 0) {
            return null;
        }
        final Slot cursor = new Slot(inventory.getHudContainer(), 0);
        final BedrockItem held = cursor.owner.getItem(cursor.index);
        final BedrockItem target = clicked.owner.getItem(clicked.index);
        final boolean heldStorage = storage(held);
        final boolean targetStorage = storage(target);

        final Slot root;
        final Slot external;
        // Chooses the bundle slot (root) and the slot that gives or receives items (external).
        // Primary with a bundle on the cursor inserts the clicked stack; primary with a plain
        // stack on the cursor over a bundle inserts the cursor stack.
        if (kind == NativeBundleAction.Kind.PRIMARY) {
            if (heldStorage && !target.isEmpty()) {
                root = cursor;
                external = clicked;
            } else if (!heldStorage && !held.isEmpty() && targetStorage) {
                root = clicked;
                external = cursor;
            } else {
                return null;
            }
        } else if (heldStorage && target.isEmpty()) {
            root = cursor;
            external = clicked;
        } else if (held.isEmpty() && targetStorage && tooltipMode == 2) {
            root = clicked;
            external = cursor;
        } else {
            return null;
        }
        final NativeBundleActionSession session = NativeBundleActionSession.create(user, root.owner, root.index);
        if (session == null) {
            return null;
        }
        if (kind == NativeBundleAction.Kind.PRIMARY) {
            // A null exact amount inserts as much as fits.
            return session.insert(external.owner, external.index, null, 0);
        }
        // A negative cell means no tooltip cell was selected, so the last stored stack comes out.
        if (selectedCell < 0) {
            return session.extractLast(external.owner, external.index, 0);
        }
        // Contents come from the snapshots, so the cell index refers to the layout present at
        // capture.
        final BedrockItem item = snapshots.get(root.owner).getItem(root.index);
        final NativeBundleTooltipData contents = NativeBundleTooltipData.resolve(
            item,
            definitions.storageProperties(item),
            identity -> {
                // An identity not found during capture gives a null owner and so null contents.
                final BundleContainer owner = dynamic.get(new FullContainerName(ContainerEnumName.DynamicContainer, identity));
                final Container snapshot = snapshots.get(owner);
                return snapshot == null ? null : snapshot.getItems();
            }
        );
        if (contents == null) {
            return null;
        }
        final List<Integer> cells = BundleTooltipLayout.resolve(contents).sourceSlots();
        // A cell past the layout, or one mapped to a negative source slot, holds no item.
        if (selectedCell >= cells.size() || cells.get(selectedCell) < 0) {
            return null;
        }
        return session.extract(external.owner, external.index, cells.get(selectedCell), 0);
    }

    /**
     * Stricter than the constructor's scan: it also needs viewable slots and a dynamic container
     * the tracker currently knows.
     */
    private boolean storage(final BedrockItem item) {
        final ItemStorageProperties properties = definitions.storageProperties(item);
        final Integer identity = NativeItemStorageData.containerIdentity(item);
        return properties != null
            && properties.storage()
            && properties.viewableSlots() != null
            && identity != null
            && inventory.getDynamicContainer(new FullContainerName(ContainerEnumName.DynamicContainer, identity)) != null;
    }

    /**
     * Registers count consecutive Java slots starting at first under the collection, keyed by
     * offset 0 to count-1. Java slots the menu cannot resolve are skipped.
     */
    private void add(final String collection, final int first, final int count) {
        for (int index = 0; index < count; index++) {
            final Container.SlotRef slot = menu.resolveJavaSlot(inventory, (short) (first + index));
            if (slot == null) {
                continue;
            }
            // Slots owned by any InventoryContainer are attached to the tracker's own inventory
            // container, so current() and the combined mapping compare the same object.
            final Container owner = slot.container() instanceof InventoryContainer
                ? inventory.getInventoryContainer()
                : slot.container();
            final ContainerEnumName name = owner.getFullContainerName(slot.bedrockSlot()).name();
            // Output slots never become bundle sources or targets.
            if (name == ContainerEnumName.CreatedOutputContainer
                || name == ContainerEnumName.CraftingOutputPreviewContainer) {
                continue;
            }
            sources.put(new Source(collection, index), new Slot(owner, slot.bedrockSlot()));
        }
    }

    private record Source(String collection, int index) {
    }

    private record Slot(Container owner, int index) {
    }
}
