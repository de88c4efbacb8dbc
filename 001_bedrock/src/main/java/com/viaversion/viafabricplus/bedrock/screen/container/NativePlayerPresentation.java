/*
 * Holds one menu's player inventory and crafting view, keeps at most one outstanding inventory or
 * bundle request, and turns the current state into a resolved UI frame. Messages arrive through
 * the constructor and `update`. Each message's item previews are checked against it and stored as
 * copies. `send`, `bundle` and `query`/`flush` build requests from one shared sequence, stamped
 * with the active message's menu, opening, generation and revision. The `result` overloads clear a
 * request when a reply with the same stamps arrives. `resolve` merges previews and ghost crafting
 * items into the program's input, then walks the produced JSON to collect visible items and
 * per-cell button ids.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;
import net.draberia.viabedrock.api.resourcepack.ui.UiBindings;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

final class NativePlayerPresentation implements NativeInventoryPresentation {
    private final LongSupplier clock;
    private NativePlayerInventoryMessage message;
    private PlayerInventoryUi program;
    private PlayerInventoryUi.State state;
    /**
     * Keyed by cell id, with exactly the key set of `message.items()` and no empty stacks, as
     * `replace` enforces.
     */
    private Map<Integer, ItemStack> previews;
    /**
     * Keyed by Java slot number, matching `message.craftingPreview()` key for key. These are shown
     * as ghosts in empty slots by `resolve`.
     */
    private Map<Integer, ItemStack> craftingPreview;
    /**
     * Replaced only when the content differs, through `windows(Map)`, which does not touch
     * `revision`.
     */
    private Map<String, UiBindings.Window> windows = Map.of();
    /**
     * Bumped on every change that alters what `resolve` would produce. The public `revision()`
     * also adds the help panel's own count.
     */
    private long revision;
    /**
     * Last request number handed out. It is shared by inventory and bundle actions, so request
     * numbers rise across both kinds.
     */
    private long sequence;
    /**
     * At most one of `pending` and `pendingBundle` is set, because `send` and `bundle` both
     * require `idle()`.
     */
    private NativePlayerInventoryAction pending;
    private NativeBundleAction pendingBundle;
    private long sentAt;
    /**
     * Search text waiting until no request is outstanding. It overrides every other source in
     * `query()`.
     */
    private String queuedQuery;
    private boolean retired;
    /**
     * An empty collection with index -1 means nothing is selected.
     */
    private String selectedCollection = "";
    private int selectedIndex = -1;
    /**
     * The lambda reads `program` and `helpCreative` when a topic is needed, so it uses the program
     * current at that moment and the mode captured by `openHelp`.
     */
    private final NativeInventoryHelp help = new NativeInventoryHelp(topic -> program.help(this.helpCreative, topic));
    private boolean helpCreative;

    NativePlayerPresentation(
        final NativePlayerInventoryMessage message, final Map<Integer, ItemStack> previews,
        final Map<Integer, ItemStack> craftingPreview, final LongSupplier clock
    ) {
        this.clock = clock;
        // `this.message` is still null here, so `replace` always builds the UI program on
        // construction.
        this.replace(message, message.state(), previews, craftingPreview);
    }

    private void replace(
        final NativePlayerInventoryMessage message, final PlayerInventoryUi.State state,
        final Map<Integer, ItemStack> previews, final Map<Integer, ItemStack> craftingPreview
    ) {
        // Previews must cover exactly the message's item ids and hold no empty stack. For example,
        // items {1,2} with previews {1} throws. All checks run before any field is assigned, so a
        // rejected call leaves the presentation unchanged.
        if (!previews.keySet().equals(message.items().keySet()) || previews.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Player previews differ from the retained collection");
        }
        final Map<Integer, ItemStack> owned = new HashMap<>();
        previews.forEach((id, item) -> owned.put(id, item.copy()));
        if (!craftingPreview.keySet().equals(message.craftingPreview().keySet())
            || craftingPreview.values().stream().anyMatch(ItemStack::isEmpty)) {
            throw new IllegalArgumentException("Crafting previews differ from the retained recipe");
        }
        final Map<Integer, ItemStack> ghosts = new HashMap<>();
        craftingPreview.forEach((slot, item) -> ghosts.put(slot, item.copy()));
        // The UI program is rebuilt only for the first message, a different UI context, or a
        // change of the workbench flag. Otherwise the existing program is reused.
        if (this.message == null || this.message.context() != message.context() || this.state == null || this.state.workbench() != state.workbench()) {
            final JsonUiProgram context = BedrockUiContext.program(message.context());
            if (context == null) {
                throw new IllegalArgumentException("Player inventory belongs to another UI program");
            }
            this.program = message.ui(context);
        }
        // A changed cell list clears the selection, because the old index could now point at
        // another cell. `select` bumps `revision` as well, so one replacement may add two.
        if (this.message != null && !this.state.cells().equals(state.cells())) {
            this.select("", -1);
        }
        this.message = message;
        this.state = state;
        this.previews = Map.copyOf(owned);
        this.craftingPreview = Map.copyOf(ghosts);
        this.revision++;
    }

    boolean update(
        final NativePlayerInventoryMessage message, final Map<Integer, ItemStack> previews,
        final Map<Integer, ItemStack> craftingPreview
    ) {
        // Rejects any message after `retire`, a different menu or opening, and a revision that is
        // not newer. A generation that differs is rejected only once the current one is nonzero.
        // With generation 0 any generation is taken; with 3 only 3 is.
        if (this.retired || message.menuId() != this.message.menuId()
            || message.opening() != this.message.opening() || message.revision() <= this.message.revision()
            || this.message.generation() != 0 && message.generation() != this.message.generation()) {
            return false;
        }
        final PlayerInventoryUi.State next = message.state();
        // A workbench switch is refused here rather than applied in place. Only the constructor
        // accepts a new layout.
        if (next.workbench() != this.state.workbench()) {
            return false;
        }
        this.replace(message, next, previews, craftingPreview);
        return true;
    }

    NativePlayerInventoryMessage message() {
        return this.message;
    }

    PlayerInventoryUi.State state() {
        return this.state;
    }

    boolean idle() {
        return !this.retired && this.pending == null && this.pendingBundle == null;
    }

    /**
     * True only while a request is outstanding and at least 10_000_000_000 units of the supplied
     * clock have passed since `sentAt`. For example, sentAt 5_000_000_000 and a clock of
     * 15_000_000_000 gives true.
     */
    boolean expired() {
        return (this.pending != null || this.pendingBundle != null)
            && this.clock.getAsLong() - this.sentAt >= 10_000_000_000L;
    }

    /**
     * Once retired, `idle()` stays false, so `send`, `bundle` and `flush` do nothing, `update` and
     * `result` return false, and `resolve` throws.
     */
    void retire() {
        this.retired = true;
        this.pending = null;
        this.pendingBundle = null;
        this.queuedQuery = null;
    }

    /**
     * Precedence is: queued text, then the text of an in-flight search, then the server state. The
     * field therefore shows what the user typed before the server confirms it.
     */
    String query() {
        return this.queuedQuery != null ? this.queuedQuery
            : this.pending != null && this.pending.kind() == NativePlayerInventoryAction.Kind.SEARCH
            ? this.pending.query() : this.state.query();
    }

    boolean windows(final Map<String, UiBindings.Window> windows) {
        final Map<String, UiBindings.Window> replacement = Map.copyOf(windows);
        if (this.windows.equals(replacement)) {
            return false;
        }
        this.windows = replacement;
        return true;
    }

    boolean helping() {
        return this.help.active();
    }

    NativeInventoryHelp help() {
        return this.help;
    }

    /**
     * The creative flag is captured at opening, so topics keep that mode even if later state
     * updates change it.
     */
    void openHelp() {
        if (this.retired || this.helping()) {
            return;
        }
        this.helpCreative = this.state.creative();
        this.help.open(this.helpCreative ? 47 : 5);
    }

    boolean closeHelp() {
        return this.help.close();
    }

    void helpTopic(final int index) {
        if (!this.retired) this.help.select(index);
    }

    /**
     * Returns false for an unchanged selection. Otherwise the selection is stored and `revision`
     * is bumped.
     */
    boolean select(final String collection, final int index) {
        if (this.selectedCollection.equals(collection) && this.selectedIndex == index) {
            return false;
        }
        this.selectedCollection = collection;
        this.selectedIndex = index;
        this.revision++;
        return true;
    }

    boolean deselect(final String collection, final int index) {
        // Short-circuits, so the selection is cleared only when the given pair is the one
        // currently selected.
        return this.selectedCollection.equals(collection) && this.selectedIndex == index && this.select("", -1);
    }

    void query(final String value, final Consumer<NativePlayerInventoryAction> sender) {
        if (this.retired) return;
        // `revision` rises only if the visible text changes. Queuing first means that while a
        // request is in flight, newer text overwrites older queued text, and only the latest is
        // sent.
        if (!value.equals(this.query())) {
            this.revision++;
        }
        this.queuedQuery = value;
        this.flush(sender);
    }

    void flush(final Consumer<NativePlayerInventoryAction> sender) {
        if (!this.idle() || this.queuedQuery == null) {
            return;
        }
        final String query = this.queuedQuery;
        this.queuedQuery = null;
        // The queue is emptied even when nothing is sent: text equal to the server's confirmed
        // query needs no request.
        if (!query.equals(this.state.query())) {
            this.send(NativePlayerInventoryAction.Kind.SEARCH, -1, query, null, sender);
        }
    }

    boolean send(
        final NativePlayerInventoryAction.Kind kind, final int target, final String query,
        final InventoryOptions options, final Consumer<NativePlayerInventoryAction> sender
    ) {
        // Returns false without calling `sender` while another request is outstanding or after
        // `retire`.
        if (!this.idle()) {
            return false;
        }
        final NativePlayerInventoryMessage active = this.message;
        // The request carries the active message's ids so that `result` can match the reply.
        // `incrementExact` throws on overflow instead of wrapping.
        final NativePlayerInventoryAction action = new NativePlayerInventoryAction(
            active.menuId(), active.opening(), active.generation(), active.revision(),
            this.sequence = Math.incrementExact(this.sequence), kind, target, query, options
        );
        this.pending = action;
        this.sentAt = this.clock.getAsLong();
        sender.accept(action);
        return true;
    }

    boolean result(final NativePlayerInventoryResult result) {
        if (this.retired || this.pending == null && this.pendingBundle == null) return false;
        // The stamps are taken from whichever request is outstanding; the bundle action wins if it
        // is set. A reply must match opening, generation and request number.
        final long opening = this.pendingBundle == null ? this.pending.opening() : this.pendingBundle.opening();
        final long generation = this.pendingBundle == null ? this.pending.generation() : this.pendingBundle.generation();
        final long request = this.pendingBundle == null ? this.pending.request() : this.pendingBundle.request();
        if (result.opening() != opening
            || result.generation() != generation
            || result.request() != request) {
            return false;
        }
        // A rejected search with nothing queued puts its text back in the queue. `query()` keeps
        // showing it, and a later `flush` can resend it.
        if (!result.accepted() && this.pending != null
            && this.pending.kind() == NativePlayerInventoryAction.Kind.SEARCH && this.queuedQuery == null) {
            this.queuedQuery = this.pending.query();
        }
        this.pending = null;
        this.pendingBundle = null;
        this.revision++;
        return true;
    }

    boolean result(final NativeBundleResult result, final Consumer<NativeBundleResult.Sound> sounds) {
        if (this.pendingBundle == null) return false;
        // A sound must agree with the request kind: `REMOVE_ONE` only for a `SECONDARY` bundle
        // action, and other sounds only for other kinds. `NONE` skips the check.
        if (result.sound() != NativeBundleResult.Sound.NONE
            && (this.pendingBundle.kind() == NativeBundleAction.Kind.SECONDARY)
            != (result.sound() == NativeBundleResult.Sound.REMOVE_ONE)) return false;
        if (!this.result(result.result())) return false;
        // The sound is played only after the inner result matched and cleared the request.
        if (result.sound() != NativeBundleResult.Sound.NONE) sounds.accept(result.sound());
        return true;
    }

    boolean bundle(
        final String collection, final int index, final NativeBundleAction.Kind kind,
        final int tooltipMode, final Consumer<NativeBundleAction> sender
    ) {
        return this.bundle(collection, index, kind, tooltipMode, -1, sender);
    }

    boolean bundle(
        final String collection, final int index, final NativeBundleAction.Kind kind,
        final int tooltipMode, final int selectedCell, final Consumer<NativeBundleAction> sender
    ) {
        // Needs a positive generation as well as idle. The request number is `sequence + 1`, and
        // `sequence` advances only once the action has been built.
        if (!this.idle() || this.message.generation() <= 0) return false;
        final NativePlayerInventoryMessage active = this.message;
        final NativeBundleAction action = new NativeBundleAction(
            active.menuId(), active.opening(), active.generation(), active.revision(),
            Math.incrementExact(this.sequence), collection, index, kind,
            tooltipMode, selectedCell
        );
        this.sequence = action.request();
        this.pendingBundle = action;
        this.sentAt = this.clock.getAsLong();
        sender.accept(action);
        return true;
    }

    @Override
    public long revision() {
        // Adding the help panel's count makes help navigation also signal a redraw.
        return this.revision + this.help.revision();
    }

    @Override
    public Frame resolve(
        final int menuId, final String title, final java.util.List<ContainerUi.Slot> slots,
        final Map<String, JsonElement> cursor, final Boolean showTags, final BundleTooltipUi.View tooltip
    ) {
        // Only the menu this presentation belongs to may be resolved, and never after `retire`.
        if (menuId != this.message.menuId() || this.retired) {
            throw new IllegalArgumentException("Retired player menu");
        }
        if (this.helping()) {
            return new Frame(this.help.resolve(), 46, Map.of(), Map.of());
        }
        final var source = this.state;
        final var cells = source.cells().stream().map(cell -> {
            // Item-derived values go in first, so the cell's own presentation entries override any
            // key they share.
            final Map<String, JsonElement> values = new HashMap<>(NativeInventoryItemPresentation
                .values(this.previews.get(cell.id()), false, showTags));
            values.putAll(cell.presentation());
            return new PlayerInventoryUi.Cell(
                cell.id(), cell.sourceId(), cell.groupIndex(), cell.modifier(), cell.availability(),
                cell.quantity(), cell.disabled(), cell.needsTable(), cell.groupName(), values
            );
        }).toList();
        // A copy of the server state, with the locally shown query and selection in place of the
        // server's.
        final var active = new PlayerInventoryUi.State(
            source.workbench(), source.creative(), source.inventoryLayout(), source.craftingLayout(),
            source.leftTab(), source.rightTab(), source.filtering(), this.query(), source.tabLabel(), source.craftingLabel(),
            source.categoryCounts(), cells, this.selectedCollection, this.selectedIndex
        );
        final var ghosts = new HashMap<Integer, ItemStack>();
        final var displayedSlots = slots.stream().map(slot -> {
            final ItemStack ghost = this.craftingPreview.get(slot.javaSlot());
            // A ghost is drawn only when the slot has a crafting preview and a stack count of 0.
            // Each ghost drawn is recorded in `ghosts` for the frame.
            if (ghost == null || slot.presentation().get("#inventory_stack_count").getAsInt() != 0) return slot;
            final var values = new HashMap<>(slot.presentation());
            values.putAll(NativeInventoryItemPresentation.values(ghost, false, showTags));
            values.put("#container_item_background", new JsonPrimitive(3));
            ghosts.put(slot.javaSlot(), ghost);
            return new ContainerUi.Slot(slot.javaSlot(), values);
        }).toList();
        final JsonObject scene = this.program.resolve(
            new PlayerInventoryUi.MenuView(menuId, active, displayedSlots, cursor),
            this.windows, tooltip
        );
        final Map<Integer, Set<String>> actions = new HashMap<>();
        final Map<Integer, ItemStack> visible = new HashMap<>();
        this.scope(scene.getAsJsonObject("root"), actions, visible);
        return new Frame(scene, 46, visible, actions, ghosts);
    }

    /**
     * Walks the scene depth first. Every `recipe_id` must be a known preview id, or the walk
     * throws. `recipe_actions` are filed under the same node's `recipe_id`, and repeated button
     * ids collapse in the set.
     */
    private void scope(final JsonObject node, final Map<Integer, Set<String>> actions, final Map<Integer, ItemStack> visible) {
        if (node.has("recipe_id")) {
            final int id = node.get("recipe_id").getAsInt();
            final ItemStack item = this.previews.get(id);
            if (item == null) throw new IllegalArgumentException("Unknown player cell");
            visible.put(id, item);
        }
        if (node.has("recipe_actions")) {
            final int id = node.get("recipe_id").getAsInt();
            final Set<String> values = actions.computeIfAbsent(id, ignored -> new HashSet<>());
            for (final JsonElement action : node.getAsJsonArray("recipe_actions")) {
                values.add(action.getAsJsonObject().get("to_button_id").getAsString());
            }
        }
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                this.scope(child.getAsJsonObject(), actions, visible);
            }
        }
    }
}
