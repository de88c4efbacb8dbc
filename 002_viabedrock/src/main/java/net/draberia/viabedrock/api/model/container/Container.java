/*
 * Base of the containers the translator tracks. It stores Bedrock items per slot and maps them to
 * Java window slots and request slots; these mappings are identity here and may be overridden. It
 * turns each Java window click into one item stack request. handleClick resolves the clicked Java
 * slot to a SlotRef and plans moves, swaps and drops in a Request, against a planned view of the
 * slots. Request.send registers the request with InventoryRequestTracker, writes the predicted
 * items into the live containers and sends it. The cursor is slot 0 of the HUD container, and the
 * player's 36 inventory slots follow javaSize in every window. Drag state persists between clicks
 * in the drag field.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestSlotInfo;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryRequestStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A Bedrock container the connection tracks: its items by Bedrock slot, how those slots appear in
 * the Java window and in item stack requests, and the translation of Java clicks into requests that
 * are predicted locally.
 */
public abstract class Container implements Cloneable {

    protected final UserConnection user;
    protected final byte containerId;
    protected final BlockPosition position;
    private final ContainerType type;
    private final TextComponent title;
    private final Set<String> blockTags;
    /**
     * The container owns this array. setItems and copy replace it with copies, while setItem
     * stores the given object as is.
     */
    private BedrockItem[] items;
    /**
     * Incremented on every server-sent change, so a reader can tell whether server contents
     * arrived since it last looked.
     */
    private long serverRevision;
    private long serverDataRevision;
    private boolean blockBound;
    /**
     * The drag in progress between QUICK_CRAFT clicks or started by beginSourceDrag; any other
     * click action clears it.
     */
    private Drag drag;
    /**
     * Set by selectBundleItem, with -1 meaning none. Clicks do not reset these fields.
     */
    private short bundleSlot = -1;
    private int bundleSelection = -1;

    protected Container(final UserConnection user, final byte containerId, final ContainerType type, final TextComponent title, final BlockPosition position, final int size, final String... blockTags) {
        this.user = user;
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.position = position;
        // Set.of throws on a duplicate or null tag.
        this.blockTags = Set.of(blockTags);
        this.items = BedrockItem.emptyArray(size);
    }

    public abstract FullContainerName getFullContainerName(int slot);

    public byte containerId() {
        return this.containerId;
    }

    /**
     * The Java window id; the player's own containers all live in window 0.
     */
    public byte javaContainerId() {
        return this.containerId;
    }

    public ContainerType type() {
        return this.type;
    }

    public TextComponent title() {
        return this.title;
    }

    public BlockPosition position() {
        return this.position;
    }

    public int size() {
        return this.items.length;
    }

    public BedrockItem getItem(final int slot) {
        // Returns the stored object itself, so changing it changes the container. An out-of-range
        // slot throws ArrayIndexOutOfBoundsException.
        return this.items[slot];
    }

    public BedrockItem[] getItems() {
        // Clones the array only; the BedrockItem objects are still shared with the container.
        return this.items.clone();
    }

    public void setItem(final int slot, final BedrockItem item) {
        this.items[slot] = item;
    }

    public void setItems(final BedrockItem[] items) {
        if (items.length != this.items.length) throw new IllegalArgumentException("Container size mismatch");
        // Stores copies, so the caller's array and items stay independent of the container. A null
        // element fails in copy.
        this.items = Arrays.stream(items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
    }

    /**
     * Contents the server sent; counts as a new server revision.
     */
    public void setServerItems(final BedrockItem[] items) {
        this.setItems(items);
        this.serverRevision++;
    }

    public void setServerItem(final int slot, final BedrockItem item) {
        // Unlike setServerItems, the item is stored without copying.
        this.setItem(slot, item);
        this.serverRevision++;
    }

    public long serverRevision() {
        return this.serverRevision;
    }

    public long serverDataRevision() {
        return this.serverDataRevision;
    }

    protected void markServerData() {
        this.serverDataRevision++;
    }

    /**
     * A detached snapshot with copies of the items.
     */
    public Container copy() {
        try {
            // super.clone is shallow: user, position, title, blockTags and the bundle fields are
            // shared or copied by value, so only items needs a deep copy. The drag is cleared so
            // the snapshot carries no click state.
            final Container copy = (Container) super.clone();
            copy.items = Arrays.stream(this.items).map(BedrockItem::copy).toArray(BedrockItem[]::new);
            copy.drag = null;
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Index into the items of a slot.
     */
    public int itemIndex(final int slot) {
        return slot;
    }

    /**
     * The slot number requests use for a slot.
     */
    public int requestSlot(final int slot) {
        return slot;
    }

    /**
     * The slot a request slot refers to, or -1.
     */
    public int slotFromRequest(final int requestSlot) {
        // This base class accepts only 0 to size - 1.
        return requestSlot >= 0 && requestSlot < this.size() ? requestSlot : -1;
    }

    public boolean ownsBedrockSlot(final FullContainerName fullContainerName, final int bedrockSlot) {
        final int slot = this.slotFromRequest(bedrockSlot);
        // The slot must be in range and its full container name must equal the given one, so
        // containers that share slot numbers are told apart.
        return slot >= 0 && fullContainerName.equals(this.getFullContainerName(slot));
    }

    public ItemStackRequestSlotInfo requestSlotInfo(final int slot, final int netId) {
        return new ItemStackRequestSlotInfo(this.getFullContainerName(slot), (byte) this.requestSlot(slot), netId);
    }

    public boolean canTakeItem(final int slot, final int count) {
        if (slot < 0 || slot >= this.size()) return false;
        final BedrockItem item = this.getItem(slot);
        // Only lock value 1 blocks taking. Any other non-zero lock still allows moving but blocks
        // discarding.
        return !item.isEmpty() && count > 0 && count <= item.amount() && lock(item) != LOCK_IN_SLOT;
    }

    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        return slot >= 0 && slot < this.size() && count > 0 && !item.isEmpty() && lock(item) != LOCK_IN_SLOT;
    }

    /**
     * Dropping or destroying needs an item without any lock.
     */
    public boolean canDiscardItem(final int slot, final int count) {
        return this.canTakeItem(slot, count) && lock(this.getItem(slot)) == 0;
    }

    private static final int LOCK_IN_SLOT = 1;

    private static int lock(final BedrockItem item) {
        // A missing tag, or an item_lock entry that is not a number, counts as 0, meaning no lock.
        return item.tag() != null && item.tag().get("minecraft:item_lock") instanceof NumberTag lock ? lock.asInt() : 0;
    }

    /**
     * Number of container slots the Java window shows before the player's inventory.
     */
    public int javaSize() {
        return this.size();
    }

    /**
     * The Java window slot of a Bedrock slot, or -1.
     */
    public int javaSlot(final int bedrockSlot) {
        return bedrockSlot >= 0 && bedrockSlot < this.size() ? bedrockSlot : -1;
    }

    protected BedrockItem[] itemsInJavaOrder(final BedrockItem[] bedrockItems) {
        final BedrockItem[] javaItems = BedrockItem.emptyArray(this.javaSize());
        for (int slot = 0; slot < bedrockItems.length; slot++) {
            final int javaSlot = this.javaSlot(slot);
            // Slots that map to -1 or past javaSize stay empty in the Java view.
            if (javaSlot >= 0 && javaSlot < javaItems.length) javaItems[javaSlot] = bedrockItems[slot];
        }
        return javaItems;
    }

    /**
     * The whole Java window: the container's slots, then the main inventory and the hotbar.
     */
    public BedrockItem[] javaItems() {
        final InventoryContainer inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        // copyOf pads with nulls up to javaSize + 36, and the loop fills them. The 36 window slots
        // after the container are Bedrock inventory slots 9-35 followed by hotbar slots 0-8. For
        // example, window slot javaSize + 30 is hotbar slot 3.
        final BedrockItem[] javaItems = Arrays.copyOf(this.itemsInJavaOrder(this.getItems()), this.javaSize() + 36);
        for (int index = 0; index < 36; index++) {
            javaItems[this.javaSize() + index] = inventory.getItem(index < 27 ? index + 9 : index - 27);
        }
        return javaItems;
    }

    /**
     * The container and Bedrock slot behind a Java window slot, or null.
     */
    public SlotRef resolveJavaSlot(final InventoryTracker inventory, final short javaSlot) {
        if (javaSlot < 0) return null;
        if (javaSlot < this.javaSize()) {
            // Linear search for the Bedrock slot that javaSlot maps onto this window slot. A Java
            // slot that no Bedrock slot maps to gives null.
            for (int slot = 0; slot < this.size(); slot++) {
                if (this.javaSlot(slot) == javaSlot) return new SlotRef(this, slot);
            }
            return null;
        }
        final int index = javaSlot - this.javaSize();
        // Same layout as javaItems; anything past the 36 inventory slots gives null.
        return index < 36 ? new SlotRef(inventory.getInventoryContainer(), index < 27 ? index + 9 : index - 27) : null;
    }

    public BedrockItem getItemInJavaSlot(final short javaSlot) {
        final SlotRef slot = this.resolveJavaSlot(this.user.get(InventoryTracker.class), javaSlot);
        return slot == null ? null : slot.item();
    }

    public boolean isBlockBound() {
        return this.blockBound;
    }

    /**
     * The container is bound once the block at its position carries one of its block tags.
     */
    public void resolveBlockBinding() {
        if (this.blockBound || this.position == null || this.blockTags.isEmpty()) return;
        // A block without a matching tag leaves blockBound false, so a later call checks again.
        // Once true, it is never reset.
        final String tag = this.user.get(BlockStateRewriter.class).tag(this.user.get(ChunkTracker.class).getBlockState(this.position));
        this.blockBound = tag != null && this.blockTags.contains(tag);
    }

    /**
     * Marks the container as closing and asks the server to close it.
     */
    public void beginClose() {
        this.user.get(InventoryTracker.class).markPendingClose(this);
        PacketFactory.sendBedrockContainerClose(this.user, this.containerId, ContainerType.NONE);
    }

    public boolean handleButtonClick(final int button) {
        return false;
    }

    /**
     * The item a Java bundle slot selected, used by the next right click on it.
     */
    public void selectBundleItem(final short slot, final int selectedItem) {
        this.bundleSlot = slot;
        this.bundleSelection = selectedItem;
    }

    /**
     * Translates one Java click into an item stack request and predicts its result. Returns false
     * when the click can't be translated; the caller then resends the window.
     */
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // The cursor item lives in slot 0 of the HUD container.
        final SlotRef cursor = new SlotRef(inventory.getHudContainer(), 0);
        // Any action other than a drag step ends the drag in progress.
        if (action != ContainerInput.QUICK_CRAFT) this.drag = null;
        final SlotRef target = this.resolveJavaSlot(inventory, slot);
        final Request request = new Request();
        switch (action) {
            case PICKUP -> {
                if (slot == -999) {
                    // Slot -999 is a click outside the window: a left click drops the whole cursor
                    // stack and any other button drops one item.
                    return !cursor.item().isEmpty() && request.drop(cursor, button == 0 ? cursor.item().amount() : 1) && request.send(revision);
                }
                // Only left (0) and right (1) clicks are handled; any other button, or a slot that
                // resolves to nothing, fails.
                if (target == null || button != 0 && button != 1) return false;
                final BedrockItem held = cursor.item();
                final BedrockItem item = target.item();
                // A right click on the slot selectBundleItem last named goes to a bundle session
                // when one can be created for the target. It inserts the held stack, extracts the
                // selected item, or extracts the last one. When no session can be created, the
                // click falls through to normal handling.
                if (button == 1 && this.bundleSlot == slot) {
                    final NativeBundleActionSession bundle = NativeBundleActionSession.create(this.user, target.container(), target.bedrockSlot());
                    if (bundle != null) {
                        final NativeBundleActionSession.Outcome outcome = !held.isEmpty()
                            ? bundle.insert(cursor.container(), 0, null, revision)
                            : this.bundleSelection >= 0 ? bundle.extract(cursor.container(), 0, this.bundleSelection, revision) : bundle.extractLast(cursor.container(), 0, revision);
                        return outcome != null && outcome.successful();
                    }
                }
                if (held.isEmpty()) {
                    // With an empty cursor the click picks up: left takes everything, right takes
                    // half rounded up, so 5 items gives 3.
                    return !item.isEmpty() && request.move(target, cursor, button == 0 ? item.amount() : (item.amount() + 1) / 2) && request.send(revision);
                }
                if (item.isEmpty() || request.items.canMerge(held, item)) {
                    // Places only what still fits on the target stack. A full target gives a count
                    // of 0 or less, and the click succeeds without a request. Example: 40 held
                    // onto 30 of 64 with a left click moves min(40, 34) = 34.
                    final int count = Math.min(button == 0 ? held.amount() : 1, request.items.maxStackSize(held) - item.amount());
                    return count <= 0 || request.move(cursor, target, count) && request.send(revision);
                }
                // Different items: the cursor and the slot trade stacks in one swap action.
                return request.swap(cursor, target) && request.send(revision);
            }
            case QUICK_MOVE -> {
                if (target == null || target.item().isEmpty()) return false;
                // A shift click spreads the whole stack over quickMoveTargets; a partial move
                // still counts as success.
                return request.distribute(target, target.item().amount(), this.quickMoveTargets(inventory, target)) && request.send(revision);
            }
            case SWAP -> {
                // Buttons 0-8 are hotbar keys and 40 is the offhand key; other values fail.
                if (target == null || button < 0 || button > 8 && button != 40) return false;
                final SlotRef other = button == 40 ? new SlotRef(inventory.getOffhandContainer(), 0) : new SlotRef(inventory.getInventoryContainer(), button);
                // Swapping a slot with itself, or two empty slots, needs no request and reports
                // success.
                if (other.equals(target) || target.item().isEmpty() && other.item().isEmpty()) return true;
                // If one side is empty, the full stack is moved instead, because swap refuses
                // empty slots.
                final boolean planned = other.item().isEmpty() ? request.move(target, other, target.item().amount())
                    : target.item().isEmpty() ? request.move(other, target, other.item().amount())
                    : request.swap(target, other);
                return planned && request.send(revision);
            }
            case THROW -> {
                // A throw outside the window is ignored and treated as handled.
                if (slot == -999) return true;
                // Button 0 throws one item; any other button throws the whole stack.
                return target != null && !target.item().isEmpty() && request.drop(target, button == 0 ? 1 : target.item().amount()) && request.send(revision);
            }
            case QUICK_CRAFT -> {
                return this.quickCraft(inventory, revision, target, slot, button);
            }
            case PICKUP_ALL -> {
                final BedrockItem held = cursor.item();
                if (held.isEmpty()) return false;
                // How many more items fit on the cursor stack; each gathered move lowers it.
                int room = request.items.maxStackSize(held) - held.amount();
                final List<SlotRef> sources = new ArrayList<>();
                for (int javaSlot = 0; javaSlot < this.javaSize() + 36; javaSlot++) {
                    final SlotRef source = this.resolveJavaSlot(inventory, (short) javaSlot);
                    if (source != null) sources.add(source);
                }
                // Partial stacks are gathered before full ones, as Java does.
                for (final boolean full : new boolean[]{false, true}) {
                    for (final SlotRef source : sources) {
                        final BedrockItem item = request.item(source);
                        // request.item reads the planned state, so slots emptied earlier in this
                        // click are skipped. The first pass takes only non-full stacks and the
                        // second only full ones.
                        if (room <= 0 || item.isEmpty() || !request.items.canMerge(held, item) || (item.amount() >= request.items.maxStackSize(item)) != full) continue;
                        final int count = Math.min(room, item.amount());
                        if (request.move(source, cursor, count)) room -= count;
                    }
                }
                // Finding nothing to gather still succeeds, with no request sent.
                return request.isEmpty() || request.send(revision);
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Java drags: button bits 2-3 give the kind (0 split evenly, 1 one item each) and bits 0-1 the
     * phase (0 start, 1 add a slot, 2 end). With incremental drags every added slot is applied at
     * once, re-splitting what earlier slots got; otherwise the whole drag is applied at its end.
     */
    private boolean quickCraft(final InventoryTracker inventory, final int revision, final SlotRef target, final short slot, final byte button) {
        // Example: button 4 is kind 1, phase 0, which starts a one-per-slot drag. Button 1 is kind
        // 0, phase 1, which adds a slot to an even split.
        final int kind = button >> 2;
        final int phase = button & 3;
        final SlotRef cursor = new SlotRef(inventory.getHudContainer(), 0);
        if (phase == 0) {
            this.drag = null;
            // Kinds above 1 are rejected, and a drag needs something on the cursor.
            if (kind > 1 || cursor.item().isEmpty()) return false;
            // total is the cursor amount at the start. fixed is 1 for a one-each drag, and 0 for
            // an even split computed when the drag is applied.
            this.drag = new Drag(kind, cursor, cursor.item().amount(), kind == 1 ? 1 : 0, false);
            return true;
        }
        final Drag drag = this.drag;
        // A phase 1 or phase 2 click that does not continue a drag of the same kind clears the
        // drag and fails.
        if (drag == null || drag.kind != kind) {
            this.drag = null;
            return false;
        }
        if (phase == 1) {
            final ItemRewriter items = this.user.get(ItemRewriter.class);
            final BedrockItem item = target == null ? null : target.item();
            // The source slot and slots holding a different item can't join. A slot added twice is
            // kept only once.
            if (item == null || target.equals(drag.source) || !item.isEmpty() && !items.canMerge(drag.template, item)) return false;
            if (!drag.slots.contains(target)) drag.slots.add(target);
            // Without incremental support, the slot is only recorded; the whole drag is applied at
            // phase 2.
            return !this.supportsIncrementalDrag() || this.applyDrag(revision, drag);
        }
        this.drag = null;
        // The drag is cleared first, so it ends whatever the outcome, and phase 3 fails. In
        // incremental mode the earlier phase 1 clicks have already applied it.
        return phase == 2 && (this.supportsIncrementalDrag() || (drag.fixed > 0 || !drag.slots.isEmpty()) && this.applyDrag(revision, drag));
    }

    private boolean applyDrag(final int revision, final Drag drag) {
        final Request request = new Request();
        // For an even split, total is divided by the number of slots and the remainder stays at
        // the source; 10 items over 3 slots gives 3 each with 1 left. With fixed > 0, every slot
        // gets fixed.
        final int share = drag.fixed > 0 ? drag.fixed : drag.total / drag.slots.size();
        final Map<SlotRef, Integer> applied = new HashMap<>(drag.applied);
        // The first pass takes items back from slots holding more than the new share. This happens
        // when an added slot lowers the share: 12 items over 3 slots gives 4 each, and a fourth
        // slot drops the share to 3, so 1 returns from each earlier slot.
        for (final SlotRef slot : drag.slots) {
            final int current = applied.getOrDefault(slot, 0);
            if (current <= share) continue;
            if (!request.move(slot, drag.source, current - share)) return false;
            applied.put(slot, share);
        }
        // The second pass tops each slot up to the share from what the source holds in the planned
        // state, limited by the room left on the target stack.
        for (final SlotRef slot : drag.slots) {
            final int current = applied.getOrDefault(slot, 0);
            final BedrockItem source = request.item(drag.source);
            if (current >= share || source.isEmpty()) continue;
            final int count = Math.min(Math.min(share - current, source.amount()), request.items.maxStackSize(source) - request.item(slot).amount());
            if (count > 0 && request.move(drag.source, slot, count)) applied.put(slot, current + count);
        }
        if (request.isEmpty()) return true;
        // applied is committed only after a successful send, so a failed send leaves the drag's
        // record matching the containers.
        if (!request.send(revision)) return false;
        drag.applied.clear();
        drag.applied.putAll(applied);
        return true;
    }

    /**
     * Starts a drag that places quantity items from a slot instead of the cursor into every slot
     * added after it.
     */
    protected boolean beginSourceDrag(final SlotRef source, final int quantity) {
        // Only one drag at a time. The source must hold at least quantity items and be allowed to
        // give them.
        if (this.drag != null || source == null || quantity <= 0 || source.item().amount() < quantity || !source.container().canTakeItem(source.bedrockSlot(), quantity)) return false;
        // Kind 0 with fixed set to quantity, so every added slot receives quantity items; fromSlot
        // marks it for hasSourceDrag.
        this.drag = new Drag(0, source, source.item().amount(), quantity, true);
        return true;
    }

    protected boolean hasSourceDrag() {
        return this.drag != null && this.drag.fromSlot;
    }

    public void cancelQuickCraft() {
        this.drag = null;
    }

    public boolean supportsIncrementalDrag() {
        final ChannelStorage channels = this.user.get(ChannelStorage.class);
        // Incremental drags are on only when this channel is registered; without a ChannelStorage
        // they are off.
        return channels != null && channels.hasChannel("viabedrock:incremental_drag_v1");
    }

    public boolean hasIncrementalDrag() {
        return this.drag != null && this.supportsIncrementalDrag();
    }

    /**
     * Where a shift click moves an item: from the container into the inventory, hotbar last slot
     * first, and from the inventory into the container.
     */
    protected List<SlotRef> quickMoveTargets(final InventoryTracker inventory, final SlotRef source) {
        final List<SlotRef> targets = new ArrayList<>();
        if (source.container() == this) {
            // Hotbar from slot 8 down to 0, then the main inventory from 35 down to 9. distribute
            // walks this list twice, topping up stacks first.
            for (int slot = 8; slot >= 0; slot--) targets.add(new SlotRef(inventory.getInventoryContainer(), slot));
            for (int slot = 35; slot >= 9; slot--) targets.add(new SlotRef(inventory.getInventoryContainer(), slot));
        } else {
            for (int slot = 0; slot < this.size(); slot++) {
                // Only container slots that appear in the Java window are targets.
                if (this.javaSlot(slot) >= 0) targets.add(new SlotRef(this, slot));
            }
        }
        return targets;
    }

    /**
     * Player inventory slots a shift click fills, main inventory first unless hotbarFirst.
     */
    protected static List<SlotRef> playerTargets(final InventoryTracker inventory, final boolean main, final boolean hotbar) {
        final List<SlotRef> targets = new ArrayList<>();
        // When both are requested, main inventory slots 9-35 always come before hotbar slots 0-8.
        if (main) for (int slot = 9; slot < 36; slot++) targets.add(new SlotRef(inventory.getInventoryContainer(), slot));
        if (hotbar) for (int slot = 0; slot < 9; slot++) targets.add(new SlotRef(inventory.getInventoryContainer(), slot));
        return targets;
    }

    /**
     * The first result of the recipe the grid holds, or empty.
     */
    protected BedrockItem craftingResult(final Container grid, final int offset, final int width) {
        final CraftingDataTracker recipes = this.user.get(CraftingDataTracker.class);
        // With no CraftingDataTracker or no matching recipe, the result is empty.
        final CraftingDataTracker.RecipeMatch match = recipes == null ? null : recipes.craftingMatch(this, grid, offset, width);
        return match == null ? BedrockItem.empty() : match.output();
    }

    /**
     * A click on the Java crafting output crafts the recipe in the grid: a pickup once onto the
     * cursor, a shift click as often as fits into the inventory.
     */
    protected boolean craftOutput(final int revision, final byte button, final ContainerInput action, final Container grid, final int offset, final int width, final Runnable refresh) {
        // Only left or right pickups and shift clicks craft; any other action on the output fails.
        if (!(action == ContainerInput.PICKUP && (button == 0 || button == 1) || action == ContainerInput.QUICK_MOVE)) return false;
        final CraftingDataTracker recipes = this.user.get(CraftingDataTracker.class);
        final CraftingDataTracker.RecipeMatch match = recipes == null ? null : recipes.craftingMatch(this, grid, offset, width);
        // The same refresh runnable is passed for both callback parameters of
        // NativeCraftingOutput.handle.
        return match != null && NativeCraftingOutput.handle(this.user, this, grid, offset, match, revision, action == ContainerInput.QUICK_MOVE, refresh, refresh);
    }

    /**
     * Moves the ingredients of a recipe from the inventory into the grid, after putting back what
     * the grid held: once, or as often as the stacks allow with max.
     */
    protected boolean placeRecipe(final CraftingDataTracker.RecipeData recipe, final boolean max, final Container grid, final int offset, final int width) {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final List<CraftingDataTracker.Ingredient> cells = this.user.get(CraftingDataTracker.class).placement(recipe, width);
        if (cells == null || !this.user.get(InventoryRequestTracker.class).canStartRecipePlacement()) return false;
        // With max, the loop starts at 64 crafts and counts down until a plan succeeds; without
        // max it tries one craft. Each attempt uses a fresh Request, so a failed plan leaves
        // nothing behind. The request is sent with revision 0.
        for (int crafts = max ? 64 : 1; crafts > 0; crafts--) {
            final Request request = new Request();
            if (request.placeIngredients(inventory, cells, crafts, grid, offset)) return request.isEmpty() || request.send(0);
        }
        return false;
    }

    /**
     * Names one slot of one container. It serves as a map and set key in drags and requests,
     * compared by record equality of container and slot.
     */
    public record SlotRef(Container container, int bedrockSlot) {
        public BedrockItem item() {
            return this.container.getItem(this.bedrockSlot);
        }
    }

    /**
     * State of one drag: the source slot and a copy of its item at the start, which decides which
     * slots may join. It also holds the total to split, the fixed amount per slot, the slots in
     * the order added, and how much each slot has received from sent requests.
     */
    private static final class Drag {
        private final int kind;
        private final SlotRef source;
        private final BedrockItem template;
        private final int total;
        private final int fixed;
        private final boolean fromSlot;
        private final List<SlotRef> slots = new ArrayList<>();
        private final Map<SlotRef, Integer> applied = new HashMap<>();

        private Drag(final int kind, final SlotRef source, final int total, final int fixed, final boolean fromSlot) {
            this.kind = kind;
            this.source = source;
            this.template = source.item().copy();
            this.total = total;
            this.fixed = fixed;
            this.fromSlot = fromSlot;
        }
    }

    /**
     * Builds one item stack request from moves, swaps and drops, checked against the planned state,
     * then sends it with its prediction.
     */
    protected final class Request {
        /**
         * Supplies canMerge and maxStackSize for the planning checks.
         */
        private final ItemRewriter items = Container.this.user.get(ItemRewriter.class);
        private final List<Operation> operations = new ArrayList<>();
        /**
         * Planned contents of every slot this request changes, in order of first change. item()
         * reads through this map, so later operations see earlier ones.
         */
        private final Map<SlotRef, BedrockItem> changes = new LinkedHashMap<>();

        private int requestId;

        public Request() {
        }

        public BedrockItem item(final SlotRef slot) {
            // Falls back to the live slot when the request has not changed it.
            return this.changes.getOrDefault(slot, slot.item());
        }

        public boolean isEmpty() {
            return this.operations.isEmpty();
        }

        public boolean move(final SlotRef from, final SlotRef to, final int count) {
            final BedrockItem source = this.item(from);
            final BedrockItem target = this.item(to);
            // Amounts and merging are checked against the planned items. canTakeItem and
            // canPlaceItem, however, look at the live container's slot.
            if (count <= 0 || from.equals(to) || source.isEmpty() || source.amount() < count
                || !from.container().canTakeItem(from.bedrockSlot(), count) || !to.container().canPlaceItem(to.bedrockSlot(), source, count)
                || !target.isEmpty() && !this.items.canMerge(source, target) || target.amount() + count > this.items.maxStackSize(source)) {
                return false;
            }
            // For an empty target the source is copied to keep its data. Example: moving 10 from
            // 64 into 20 leaves the source at 54 and the target at 30.
            final BedrockItem moved = target.isEmpty() ? source.copy() : target.copy();
            moved.setAmount(target.amount() + count);
            this.changes.put(from, remainder(source, count));
            this.changes.put(to, moved);
            // Moves onto the cursor become take actions; all others become place actions.
            this.operations.add(new Operation(to.container() == this.cursor() && to.bedrockSlot() == 0 ? "take" : "place", count, from, to));
            return true;
        }

        public boolean swap(final SlotRef first, final SlotRef second) {
            final BedrockItem a = this.item(first);
            final BedrockItem b = this.item(second);
            if (a.isEmpty() || b.isEmpty() || !first.container().canTakeItem(first.bedrockSlot(), a.amount()) || !second.container().canTakeItem(second.bedrockSlot(), b.amount())
                || !first.container().canPlaceItem(first.bedrockSlot(), b, b.amount()) || !second.container().canPlaceItem(second.bedrockSlot(), a, a.amount())) {
                return false;
            }
            // Stack sizes are not checked: both stacks simply trade places.
            this.changes.put(first, b);
            this.changes.put(second, a);
            this.operations.add(new Operation("swap", 0, first, second));
            return true;
        }

        public boolean drop(final SlotRef from, final int count) {
            final BedrockItem source = this.item(from);
            // Dropping needs an item with no lock; canDiscardItem reads the live slot.
            if (count <= 0 || source.amount() < count || !from.container().canDiscardItem(from.bedrockSlot(), count)) return false;
            this.changes.put(from, remainder(source, count));
            this.operations.add(new Operation("drop", count, from, null));
            return true;
        }

        /**
         * Starts a craft of one result by recipe network id; consume and create complete it.
         */
        public void craft(final int recipeNetworkId, final BedrockItem result) {
            // count carries the recipe network id; send expands this into a craft action and a
            // results action.
            this.operations.add(new Operation("craft", recipeNetworkId, null, null, result.copy()));
        }

        public boolean consume(final SlotRef from, final int count) {
            final BedrockItem source = this.item(from);
            if (count <= 0 || source.amount() < count || !from.container().canDiscardItem(from.bedrockSlot(), count)) return false;
            this.changes.put(from, remainder(source, count));
            this.operations.add(new Operation("consume", count, from, null));
            return true;
        }

        /**
         * Moves count crafted items of result into a slot.
         */
        public boolean create(final SlotRef to, final BedrockItem result, final int count) {
            final BedrockItem target = this.item(to);
            if (count <= 0 || !to.container().canPlaceItem(to.bedrockSlot(), result, count)
                || !target.isEmpty() && !this.items.canMerge(result, target) || target.amount() + count > this.items.maxStackSize(result)) {
                return false;
            }
            final BedrockItem created = target.isEmpty() ? result.copy() : target.copy();
            created.setAmount(target.amount() + count);
            this.changes.put(to, created);
            this.operations.add(new Operation("create", count, null, to));
            return true;
        }

        public int requestId() {
            return this.requestId;
        }

        /**
         * Moves up to count items into the targets, topping up stacks first and then filling empty
         * slots. Returns false when nothing could move.
         */
        public boolean distribute(final SlotRef from, final int count, final List<SlotRef> targets) {
            int remaining = count;
            for (final boolean merge : new boolean[]{true, false}) {
                for (final SlotRef target : targets) {
                    final BedrockItem source = this.item(from);
                    final BedrockItem current = this.item(target);
                    // The merge pass skips empty targets and the fill pass skips occupied ones.
                    // The source is re-read every time because earlier moves shrink it.
                    if (remaining <= 0 || source.isEmpty() || current.isEmpty() == merge || merge && !this.items.canMerge(source, current)) continue;
                    // Room left on the target; a full target gives 0 and is skipped. A failed move
                    // leaves remaining unchanged.
                    final int moved = Math.min(remaining, this.items.maxStackSize(source) - current.amount());
                    if (moved > 0 && this.move(from, target, moved)) remaining -= moved;
                }
            }
            // True when at least one item moved, even if some are left over.
            return remaining < count;
        }

        private boolean placeIngredients(final InventoryTracker inventory, final List<CraftingDataTracker.Ingredient> cells, final int crafts, final Container grid, final int offset) {
            final List<SlotRef> player = playerTargets(inventory, true, true);
            for (int index = 0; index < cells.size(); index++) {
                final SlotRef cell = new SlotRef(grid, offset + index);
                // A grid cell that holds items must be emptied completely into the player
                // inventory first; a partial clear fails the whole placement.
                if (!this.item(cell).isEmpty() && (!this.distribute(cell, this.item(cell).amount(), player) || !this.item(cell).isEmpty())) return false;
            }
            for (int index = 0; index < cells.size(); index++) {
                final CraftingDataTracker.Ingredient ingredient = cells.get(index);
                if (ingredient == null) continue;
                final SlotRef cell = new SlotRef(grid, offset + index);
                // Example: an ingredient of amount 1 over 3 crafts needs 3 items, gathered from
                // player stacks in main-then-hotbar order.
                int needed = ingredient.amount() * crafts;
                for (final SlotRef source : player) {
                    final BedrockItem item = this.item(source);
                    final int count = Math.min(needed, item.amount());
                    // ingredient.matches decides which stacks qualify. Items moved into one cell
                    // are gone from the planned source for the next cell.
                    if (count > 0 && ingredient.matches(item) && this.move(source, cell, count)) needed -= count;
                }
                if (needed > 0) return false;
            }
            return true;
        }

        /**
         * Registers the request, applies the prediction (changed stacks carry the request id as net
         * id until the response) and sends it. Slots an earlier action of the same request changed
         * are referenced by the request id.
         */
        public boolean send(final int revision) {
            final InventoryTracker inventory = Container.this.user.get(InventoryTracker.class);
            final InventoryRequestTracker requests = Container.this.user.get(InventoryRequestTracker.class);
            // Only one request may be pending at a time; a click while one is outstanding fails.
            if (this.operations.isEmpty() || requests.hasPending()) return false;
            final int id = requests.nextRequestId();
            this.requestId = id;
            // Slots changed by an earlier action of this request. reference addresses them by the
            // request id instead of their previous net id.
            final Set<SlotRef> touched = new HashSet<>();
            final List<ItemStackRequestAction> actions = new ArrayList<>();
            for (final Operation operation : this.operations) {
                final SlotRef from = operation.from();
                final SlotRef to = operation.to();
                final int count = operation.count();
                if (operation.kind().equals("craft")) {
                    // For a craft operation, count holds the recipe network id.
                    actions.add(new ItemStackRequestAction.CraftRecipeAction(count, 1));
                    actions.add(new ItemStackRequestAction.CraftResultsDeprecatedAction(List.of(operation.result()), 1));
                    continue;
                }
                // Crafted items are taken from slot 50 of the created output, addressed by the request id.
                final ItemStackRequestSlotInfo source = from == null ? new ItemStackRequestSlotInfo(new FullContainerName(ContainerEnumName.CreatedOutputContainer, null), (byte) 50, id) : reference(from, touched, id);
                final ItemStackRequestSlotInfo destination = to == null ? null : reference(to, touched, id);
                // An untouched non-empty slot without a net id can't be referenced, so the request
                // is abandoned before anything is registered.
                if (source == null || to != null && destination == null) return false;
                actions.add(switch (operation.kind()) {
                    case "take" -> new ItemStackRequestAction.TakeAction(count, source, destination);
                    // Crafted output onto the cursor is a take; into any other slot it is a place,
                    // the same split move uses.
                    case "create" -> to.container() == this.cursor() && to.bedrockSlot() == 0
                        ? new ItemStackRequestAction.TakeAction(count, source, destination) : new ItemStackRequestAction.PlaceAction(count, source, destination);
                    case "place" -> new ItemStackRequestAction.PlaceAction(count, source, destination);
                    case "swap" -> new ItemStackRequestAction.SwapAction(source, destination);
                    case "consume" -> new ItemStackRequestAction.ConsumeAction(count, source);
                    default -> new ItemStackRequestAction.DropAction(count, source, false);
                });
                if (from != null) touched.add(from);
                if (to != null) touched.add(to);
            }
            final List<Container> previous = new ArrayList<>();
            for (final SlotRef slot : this.changes.keySet()) {
                // Each changed container other than the HUD is listed once, compared by identity.
                // They are copied below before the prediction is written, so the storage keeps the
                // contents from before the request.
                if (slot.container() != inventory.getHudContainer() && previous.stream().noneMatch(container -> container == slot.container())) previous.add(slot.container());
            }
            final ItemStackRequestInfo info = new ItemStackRequestInfo(id, List.copyOf(actions), List.of(), TextProcessingEventOrigin.unknown);
            // The HUD copy and container copies are taken before the predicted items are written.
            final InventoryRequestStorage storage = new InventoryRequestStorage(info, revision, inventory.getHudContainer().copy(), previous.stream().map(Container::copy).toList());
            requests.addRequest(storage);
            // The predicting flag is set only while the predicted items are written. It is
            // restored afterwards, even on an exception, so any outer setting is kept.
            final boolean predicting = requests.isPredictingClick();
            requests.setPredictingClick(true);
            try {
                this.changes.forEach((slot, item) -> {
                    final BedrockItem predicted = item.copy();
                    // Empty predicted items carry no net id.
                    if (!predicted.isEmpty()) predicted.setNetId(id);
                    slot.container().setItem(slot.bedrockSlot(), predicted);
                });
            } finally {
                requests.setPredictingClick(predicting);
            }
            // Captured after writing, so the stored prediction reflects the new contents.
            storage.capturePrediction(inventory);
            PacketFactory.sendBedrockInventoryRequest(Container.this.user, new ItemStackRequestInfo[]{info});
            return true;
        }

        private Container cursor() {
            return Container.this.user.get(InventoryTracker.class).getHudContainer();
        }

        private static ItemStackRequestSlotInfo reference(final SlotRef slot, final Set<SlotRef> touched, final int requestId) {
            final BedrockItem item = slot.item();
            // Touched slots are addressed by the request id; empty untouched slots use net id 0.
            if (touched.contains(slot)) return slot.container().requestSlotInfo(slot.bedrockSlot(), requestId);
            if (!item.isEmpty() && item.netId() == null) return null;
            return slot.container().requestSlotInfo(slot.bedrockSlot(), item.isEmpty() ? 0 : item.netId());
        }

        private static BedrockItem remainder(final BedrockItem source, final int count) {
            // Taking the whole stack leaves an empty item; otherwise the result is a copy with the
            // lowered amount.
            if (source.amount() == count) return BedrockItem.empty();
            final BedrockItem rest = source.copy();
            rest.setAmount(source.amount() - count);
            return rest;
        }

        /**
         * For craft, count holds the recipe network id and result is set; other kinds leave result
         * null.
         */
        private record Operation(String kind, int count, SlotRef from, SlotRef to, BedrockItem result) {
            private Operation(final String kind, final int count, final SlotRef from, final SlotRef to) {
                this(kind, count, from, to, null);
            }
        }
    }

}
