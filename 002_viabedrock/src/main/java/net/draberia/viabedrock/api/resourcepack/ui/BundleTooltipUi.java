/*
 * Turns one frame's bundle state, a View, into the data a bundle tooltip UI binds to. Both
 * bindings and collection start from View.layout, which runs BundleTooltipLayout.resolve only for
 * an active view and otherwise uses a fixed grid with four columns, zero rows and no cells. Each
 * cell of that grid holds a source slot or -1, and that slot indexes both contents().amounts() and
 * items(). The View constructor checks that those two lists have the same size, so both methods
 * can index them without their own bounds checks.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeBundleTooltipData;
import net.draberia.viabedrock.api.model.NativeItemStorageData;

/**
 * Compiles the bundle tooltip's UI bindings and its per-cell item collection from a {@link View}.
 */
public final class BundleTooltipUi {

    private BundleTooltipUi() { // utility
    }

    /** Translation key of the empty-bundle description. */
    static final String EMPTY_DESCRIPTION = "item.bundle.empty.description";

    /** The flattened item data a slot cell paints. */
    public record Item(String primaryName, Map<String, JsonElement> presentation) {

        public Item {
            // A null name is rejected here, when the Item is built, rather than later when a
            // selected cell's name is read.
            if (primaryName == null) throw new IllegalArgumentException("Missing native bundle item name");
            presentation = ContainerUi.copy(presentation);
        }

    }

    /**
     * One frame's bundle-tooltip context.
     *
     * @param mode tooltip mode (0 none, 1 pocket, 2 hover)
     * @param inputMode input mode (2 touch, 3 gamepad)
     * @param hidden whether the pocket tooltip is hidden
     * @param selectedCell currently highlighted item-slot cell, or null
     * @param contents the active bundle tooltip, or null when none
     * @param storage capacity facts for the active bundle, or null
     * @param items that bundle's flattened contents in source order, parallel to {@link NativeBundleTooltipData#amounts()}
     * @param details controller instances attached to the tooltip
     * @param persistentHoverText whether the hover text stays visible
     */
    public record View(int mode, int inputMode, boolean hidden, Integer selectedCell, NativeBundleTooltipData contents, NativeItemStorageData storage, List<Item> items, List<UiFactoryInstances.Instance> details, boolean persistentHoverText) {

        /**
         * Shorthand for a view with no attached controller instances and no persistent hover text.
         */
        public View(int mode, int inputMode, boolean hidden, Integer selectedCell, NativeBundleTooltipData contents, NativeItemStorageData storage, List<Item> items) {
            this(mode, inputMode, hidden, selectedCell, contents, storage, items, List.of(), false);
        }

        public View(int mode, int inputMode, boolean hidden, Integer selectedCell, NativeBundleTooltipData contents, NativeItemStorageData storage, List<Item> items, List<UiFactoryInstances.Instance> details) {
            this(mode, inputMode, hidden, selectedCell, contents, storage, items, details, false);
        }

        public View {
            items = List.copyOf(items);
            details = List.copyOf(details);
            // Because && binds tighter than ||, mode 0 passes with null contents and items, while
            // modes 1 and 2 need a name, an empty description, and exactly one Item per amount
            // entry.
            if (mode < 0 || mode > 2 || mode != 0 && (contents == null || contents.primaryName() == null || contents.emptyDescription() == null || items.size() != contents.amounts().size())) {
                throw new IllegalArgumentException("Incomplete native bundle tooltip view");
            }
        }

        /**
         * Mode 0 passes validation without contents; input mode 1 makes the touch and gamepad
         * flags both false.
         */
        public static View inactive() {
            return new View(0, 1, false, null, null, null, List.of());
        }

        public View withDetails(final List<UiFactoryInstances.Instance> details) {
            return new View(this.mode, this.inputMode, this.hidden, this.selectedCell, this.contents, this.storage, this.items, details, this.persistentHoverText);
        }

        public View withPersistentHoverText(final boolean persistentHoverText) {
            return new View(this.mode, this.inputMode, this.hidden, this.selectedCell, this.contents, this.storage, this.items, this.details, persistentHoverText);
        }

        boolean active() {
            return this.mode == 1 || this.mode == 2;
        }

        BundleTooltipLayout layout() {
            // The inactive grid has zero rows and no cells, so any selectedCell is out of range
            // and collection yields no entries.
            return this.active() ? BundleTooltipLayout.resolve(this.contents) : new BundleTooltipLayout(0, 4, 0, 0, 0, List.of());
        }

    }

    /** Resolves the tooltip-wide bindings of one view. */
    static Map<String, JsonElement> bindings(final View view, final String emptyDescription) {
        final BundleTooltipLayout layout = view.layout();
        final boolean active = view.active();
        final NativeItemStorageData storage = view.storage();
        final Map<String, JsonElement> values = new HashMap<>();
        final JsonArray dimensions = new JsonArray();
        dimensions.add(layout.columns());
        dimensions.add(layout.rows());
        values.put("#bundle_tooltip_grid_dimensions", dimensions);
        values.put("#using_touch", new JsonPrimitive(view.inputMode() == 2));
        values.put("#is_using_touch", new JsonPrimitive(view.inputMode() == 2));
        values.put("#is_using_gamepad", new JsonPrimitive(view.inputMode() == 3));
        values.put("#show_persistent_bundle_hover_text", new JsonPrimitive(view.persistentHoverText()));
        // The hover tooltip needs mode 2 and any input except touch, while the pocket tooltip
        // needs mode 1, touch input and not hidden, so at most one of the two is shown.
        values.put("#show_bundle_tooltip_hover", new JsonPrimitive(view.mode() == 2 && view.inputMode() != 2));
        values.put("#show_bundle_tooltip_pocket", new JsonPrimitive(view.mode() == 1 && view.inputMode() == 2 && !view.hidden()));
        // With touch input two spaces are appended to the name; an inactive view shows the fixed
        // text "Bundle".
        values.put("#bundle_name", new JsonPrimitive(active ? view.contents().primaryName() + (view.inputMode() == 2 ? "  " : "") : "Bundle"));
        values.put("#bundle_empty_description", new JsonPrimitive(active ? view.contents().emptyDescription() : emptyDescription));
        values.put("#bundle_has_selected_item", new JsonPrimitive(view.selectedCell() != null));
        String selectedName = "";
        final Integer selectedCell = view.selectedCell();
        // The range check covers stale or inactive selections. Empty cells map to slot -1 and zero
        // amounts are skipped, so both leave the text "".
        if (active && selectedCell != null && selectedCell >= 0 && selectedCell < layout.sourceSlots().size()) {
            final int slot = layout.sourceSlots().get(selectedCell);
            if (slot >= 0 && view.contents().amounts().get(slot) != 0) {
                selectedName = view.items().get(slot).primaryName();
            }
        }
        values.put("#selected_bundle_item_text", new JsonPrimitive(selectedName));
        // For example, two hidden stacks of 40 and 30 items give "+70"; with nothing hidden the
        // label is empty.
        values.put("#more_hidden_items_text", new JsonPrimitive(layout.hiddenEntries() == 0 ? "" : "+" + layout.hiddenItemCount()));
        // A missing storage record counts as empty. Full needs weight exactly equal to capacity.
        values.put("#is_selected_bundle_empty", new JsonPrimitive(active && (storage == null || storage.weight() == 0)));
        values.put("#is_selected_bundle_full", new JsonPrimitive(active && storage != null && storage.weight() == storage.capacity()));
        // Share of the bundle's capacity that is still free; an inactive tooltip reports a full bar
        final float remaining = !active ? 1.0F
                : storage == null ? Float.NaN : (float) (storage.capacity() - storage.weight()) / storage.capacity();
        // Capacity 64 with weight 16 gives (64 - 16) / 64 = 0.75. Without storage the ratio is
        // NaN.
        values.put("#bundle_weight_bar_ratio", new JsonPrimitive(remaining));
        // The caller gets an immutable copy.
        return Map.copyOf(values);
    }

    /** Resolves one binding set per grid cell, keyed for the item renderer by bundle identity and source slot. */
    static UiBindings.Collection collection(final View view) {
        final BundleTooltipLayout layout = view.layout();
        final List<Map<String, JsonElement>> entries = new ArrayList<>();
        // An inactive view has no cells, so contents(), which is null in that case, is never read.
        for (int cell = 0; cell < layout.sourceSlots().size(); cell++) {
            final int slot = layout.sourceSlots().get(cell);
            // The item's presentation is copied into a mutable map. The fixed keys put after it
            // replace any presentation entry that has the same name.
            final Map<String, JsonElement> values = new HashMap<>(slot < 0 ? Map.<String, JsonElement>of() : view.items().get(slot).presentation());
            values.put("#collection_index", new JsonPrimitive(cell));
            // Empty cells get an empty count string instead of a formatted amount.
            values.put("#inventory_stack_count", new JsonPrimitive(slot < 0 ? "" : InventoryStackCount.format(view.contents().amounts().get(slot))));
            values.put("#show_bundle_item_slot", new JsonPrimitive(slot >= 0 && view.contents().amounts().get(slot) != 0));
            // When entries are hidden, resolve leaves the last cell empty, and this flag marks
            // that cell as the overflow label.
            values.put("#is_hidden_items_label", new JsonPrimitive(layout.hiddenEntries() != 0 && cell == layout.sourceSlots().size() - 1));
            values.put("#is_selected_bundle_item_slot", new JsonPrimitive(view.selectedCell() != null && view.selectedCell() == cell));
            final JsonObject reference = new JsonObject();
            reference.addProperty("bundle_identity", view.contents().identity());
            // An empty cell still gets a renderer reference, with bundle_slot -1.
            reference.addProperty("bundle_slot", slot);
            values.put("#item_renderer_data", reference);
            entries.add(values);
        }
        // The total is the number of cells, rows × columns, including empty ones, not the number
        // of stacks.
        return new UiBindings.Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(entries.size())));
    }

}
