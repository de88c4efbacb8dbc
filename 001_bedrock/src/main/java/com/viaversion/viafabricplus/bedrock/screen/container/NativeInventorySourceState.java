/*
 * Keeps the selection and bundle tooltip state of a native inventory screen: the picked-up source
 * (primary), an alternate selection (secondary), the hovered source and the bundle whose tooltip
 * is shown. Input calls such as hover, leave, navigate, selectCell, inputMode, arrowInput and
 * frame change that state, and view turns it into a BundleTooltipUi.View. Most visible changes
 * increment revision, so a caller can compare revisions to decide when to rebuild; savePrimary,
 * restorePrimary and secondary change fields without touching it. Sources are collection-name and
 * index pairs compared with equals or the hotbar-aware equivalent.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipLayout;
import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.UiFactoryInstances;

/**
 * Tracks the primary, secondary, hovered and bundle tooltip sources of a native
 * inventory screen.
 */
final class NativeInventorySourceState {
    /**
     * Empty sentinel: present() is false for it because its collection is empty and its index is
     * -1.
     */
    static final Source NONE = new Source("", -1);
    /**
     * Fallback that selected() returns when neither a primary nor a selected secondary applies.
     */
    static final Source CURSOR = new Source("cursor_items", 0);
    /**
     * Button names whose resolved symbols navigate() handles; the inventory_left and
     * inventory_right pair steps one cell, and the scroll names move within the grid.
     */
    static final Set<String> NAVIGATION_TARGETS = Set.of(
        "button.scroll_up",
        "button.scroll_down",
        "button.scroll_left",
        "button.scroll_right",
        "button.inventory_left",
        "button.inventory_right");

    private Source primary = NONE;
    /**
     * Copy of primary taken by savePrimary and put back by restorePrimary.
     */
    private Source pending = NONE;
    private Source secondary = NONE;
    private boolean secondarySelected;
    private Source hover = NONE;
    private Source bundle = NONE;
    /**
     * Tooltip state: 0 none, 1 set by bundleOpened, 2 set when a hovered source is admitted;
     * clearBundle returns it to 0.
     */
    private int mode;
    /**
     * Starts at 1; in 2, hover no longer opens tooltips and arrow keys and hide() take effect; in
     * 3, sequential navigation is refused.
     */
    private int inputMode = 1;
    private boolean hidden;
    private boolean persistentHoverText;
    private long persistentHoverStarted;
    /**
     * Null means no cell; it is reset whenever a bundle is shown anew.
     */
    private Integer selectedCell;
    private long revision;
    /**
     * Popup details created by selectCell and removed through retireDetails.
     */
    private final UiFactoryInstances details = new UiFactoryInstances();

    long revision() {
        return revision;
    }

    Source primary() {
        return primary;
    }

    Source bundle() {
        return bundle;
    }

    Source hover() {
        return hover;
    }

    int mode() {
        return mode;
    }

    /**
     * Resolves every name through NativeUiInput.symbol on each call.
     */
    static boolean navigation(int target) {
        return NAVIGATION_TARGETS.stream().anyMatch(name -> NativeUiInput.symbol(name) == target);
    }

    /**
     * Returns true when target is consumed. Outside mode 2 only allowed sequential steps are
     * consumed, and the cell is not moved.
     */
    boolean navigate(int target, boolean selectedSourceEmpty, BundleTooltipLayout layout) {
        if (!navigation(target)) return false;
        boolean previous = target == NativeUiInput.symbol("button.inventory_left");
        boolean next = target == NativeUiInput.symbol("button.inventory_right");
        boolean sequential = previous || next;
        if (sequential && (inputMode == 3 || !selectedSourceEmpty)) return false;
        if (mode != 2) return sequential;
        if (layout == null) return false;
        int columns = layout.columns();
        // This is -n mod columns, so the last row ends full: with 4 columns and 6 cells, 3 * 6 % 4
        // = 2, giving cells 2..7, two in row 0 and four in row 1.
        int first = (columns - 1) * (layout.visibleCells() + layout.hiddenEntries()) % columns;
        int last = first + layout.visibleCells() - 1;
        int cell;
        if (selectedCell == null) {
            // With no cell selected, inventory_right and scroll_right start at first and every
            // other target at last.
            cell = next || target == NativeUiInput.symbol("button.scroll_right") ? first : last;
        } else if (sequential) {
            int candidate = selectedCell + (previous ? -1 : 1);
            // Sequential steps wrap: previous from first lands on last, and next from last lands
            // on first.
            cell = candidate >= first && candidate <= last ? candidate : previous ? last : first;
        } else {
            int current = selectedCell;
            // Up and down stay put when the cell a row away falls outside first..last; left and
            // right stay put at the ends or when the neighbour lies in another row by floorDiv,
            // e.g. 4 columns, cell 4 left gives 3, row 0 not 1, so it stays.
            if (target == NativeUiInput.symbol("button.scroll_up"))
                cell = current - columns >= first ? current - columns : current;
            else if (target == NativeUiInput.symbol("button.scroll_down"))
                cell = current + columns <= last ? current + columns : current;
            else if (target == NativeUiInput.symbol("button.scroll_left"))
                cell = current > first && Math.floorDiv(current - 1, columns) == Math.floorDiv(current, columns)
                    ? current - 1
                    : current;
            else cell = current < last && Math.floorDiv(current + 1, columns) == Math.floorDiv(current, columns)
                ? current + 1
                : current;
        }
        // The target counts as consumed even when the cell did not move.
        if (!Objects.equals(selectedCell, cell)) {
            selectedCell = cell;
            revision++;
        }
        return true;
    }

    /**
     * Gives a cell only for the hover tooltip of this source, matching hotbar and combined slots
     * through equivalent; otherwise -1.
     */
    int selectedCell(Source source) {
        return mode == 2 && bundle.equivalent(source) && selectedCell != null ? selectedCell : -1;
    }

    /**
     * Maps a desktop click to a bundle action or null; only transitions in button mode 1 or 3
     * count, with no primary or selected secondary, no opened bundle, and a non-empty collection
     * with index 0..255.
     */
    NativeBundleAction.Kind desktopBundleInput(
        NativeContainerInput.Event event,
        boolean heldStorage,
        boolean heldEmpty,
        boolean clickedStorage,
        boolean clickedEmpty) {
        NativeUiInput.ButtonEvent button = event.button();
        if (button == null || !button.transition()
            || button.mode() != 1 && button.mode() != 3
            || primary.present() || secondarySelected || mode == 1
            || event.collectionIndex() < 0 || event.collectionIndex() > 255 || event.collection().isEmpty()) {
            return null;
        }
        // && binds tighter than ||: a held storage item onto a non-empty slot, or a non-empty held
        // stack onto a storage item, gives PRIMARY.
        if (button.target() == NativeUiInput.symbol("button.container_take_all_place_all")
            && (heldStorage && !clickedEmpty || !heldEmpty && clickedStorage))
            return NativeBundleAction.Kind.PRIMARY;
        // SECONDARY needs take_half_place_one with a held storage item over an empty slot, or an
        // empty hand over a storage item while a hover tooltip shows.
        return button.target() != NativeUiInput.symbol("button.container_take_half_place_one")
            || !(heldStorage && clickedEmpty || heldEmpty && clickedStorage && mode == 2) ? null
            : NativeBundleAction.Kind.SECONDARY;
    }

    /**
     * Changing the mode drops the persistent hover text; setting the same mode does nothing.
     */
    void inputMode(int mode) {
        if (inputMode != mode) {
            inputMode = mode;
            persistentHoverText = false;
            revision++;
        }
    }

    /**
     * Only a fresh arrow_key press (phase 1, previous phase not 1) in input mode 2 starts or
     * restarts the timer.
     */
    void arrowInput(NativeUiInput.ButtonEvent input, long nanos) {
        if (input.target() != NativeUiInput.symbol("button.arrow_key")
            || input.phase() != 1 || input.previous() == 1 || inputMode != 2) return;
        persistentHoverText = true;
        persistentHoverStarted = nanos;
        revision++;
    }

    void frame(long nanos) {
        // Ends the text after 6_000_000_000 ns; the subtraction stays correct when nanos values
        // wrap.
        if (inputMode != 2 || !persistentHoverText
            || nanos - persistentHoverStarted < 6_000_000_000L) return;
        persistentHoverText = false;
        revision++;
    }

    void prePress(Source source) {
        if (!source.present() || inputMode != 2 || !persistentHoverText) return;
        persistentHoverText = false;
        revision++;
    }

    /**
     * Null is rejected; revision only changes with the value.
     */
    void primary(Source source) {
        if (!primary.equals(Objects.requireNonNull(source))) {
            primary = source;
            revision++;
        }
    }

    /**
     * Hovering NONE unadmitted closes a hover tooltip, and with it the primary, outside input mode
     * 2.
     */
    void emptySource() {
        hover(NONE, false);
    }

    /**
     * The tooltip is cleared only when a primary was held and storage is true; primary and
     * secondary are always reset.
     */
    void finishOperation(boolean storage) {
        if (primary.present() && storage) clearBundle();
        primary = secondary = NONE;
        secondarySelected = false;
        revision++;
    }

    void savePrimary() {
        pending = primary;
    }

    void restorePrimary() {
        primary = pending;
    }

    void secondary(Source source, boolean selected) {
        secondary = Objects.requireNonNull(source);
        secondarySelected = selected;
    }

    Source selected(boolean cursorEmpty) {
        return primary.present() && cursorEmpty
            ? primary
            : secondarySelected ? secondary : CURSOR;
    }

    /**
     * Hovering the primary itself changes nothing. Outside input mode 2 a shown hover tooltip is
     * closed first, which resets primary, then an admitted source becomes the new tooltip; in
     * input mode 2 only hover moves.
     */
    boolean hover(Source source, boolean admitted) {
        if (primary.equals(source)) return admitted;
        hover = Objects.requireNonNull(source);
        if (inputMode != 2) {
            if (mode == 2) {
                clear();
                revision++;
            }
            if (admitted) {
                bundle = source;
                mode = 2;
                hidden = false;
                selectedCell = null;
                revision++;
            }
        }
        return admitted;
    }

    /**
     * Leaves any tooltip in place; returns whether hover was set.
     */
    boolean clearHover() {
        if (hover.equals(NONE)) return false;
        hover = NONE;
        revision++;
        return true;
    }

    /**
     * With a hover tooltip shown, leaving the hovered or an equivalent slot closes it and primary;
     * otherwise only an exact match clears hover, without a revision bump.
     */
    void leave(Source source) {
        if (mode == 2 && hover.equivalent(source)) {
            hover = NONE;
            clear();
            revision++;
        } else if (hover.equals(source)) {
            hover = NONE;
        }
    }

    /**
     * Re-tests the opened bundle in input mode 2, else the hover tooltip. Outside input mode 2 it
     * also closes a tooltip whose hover is no longer admitted or turns an admitted hover into one,
     * replacing an opened bundle; revision rises once.
     */
    boolean refresh(Predicate<Source> admitted) {
        boolean changed = false;
        if (inputMode == 2 ? mode == 1 : mode == 2)
            if (!admitted.test(bundle)) {
                clearBundle();
                changed = true;
            }
        if (inputMode != 2) {
            if (mode == 2 && !admitted.test(hover)) {
                clear();
                changed = true;
            }
            if (mode != 2 && admitted.test(hover)
                && admitted.test(hover)) {
                bundle = hover;
                mode = 2;
                hidden = false;
                selectedCell = null;
                changed = true;
            }
        }
        if (changed) revision++;
        return changed;
    }

    void bundleOpened(Source source) {
        bundle = Objects.requireNonNull(source);
        mode = 1;
        hidden = false;
        selectedCell = null;
        revision++;
    }

    /**
     * Only input mode 2 can hide; bundleOpened, hover and refresh unhide.
     */
    boolean hide() {
        if (inputMode != 2) return false;
        hidden = true;
        revision++;
        return true;
    }

    /**
     * Choosing the selected cell again deselects it. Returns the mapped source slot, or -1 when
     * deselected, out of range or not in mode 1; a valid slot also creates an exclusive
     * popup_tip_text detail, and hoverText must not return null.
     */
    int selectCell(int cell, BundleTooltipLayout layout, IntFunction<String> hoverText) {
        if (mode != 1) return -1;
        selectedCell = Objects.equals(selectedCell, cell) ? null : cell;
        hidden = true;
        revision++;
        int slot = selectedCell == null || cell < 0 || cell >= layout.sourceSlots().size()
            ? -1 : layout.sourceSlots().get(cell);
        if (slot >= 0) {
            JsonObject properties = new JsonObject();
            properties.addProperty("name", "popup_tip_text");
            properties.addProperty("#selected_hover_text", Objects.requireNonNull(hoverText.apply(slot)));
            properties.addProperty("exclusive", true);
            details.create(properties);
        }
        return slot;
    }

    boolean retireDetails(long creation) {
        if (!details.retire(creation)) return false;
        revision++;
        return true;
    }

    /**
     * Mode 0 returns an empty view without calling contents; otherwise a null snapshot for the
     * retained bundle throws.
     */
    BundleTooltipUi.View view(Function<Source, NativeInventoryItemPresentation.BundleTooltip> contents, Boolean showTags) {
        if (mode == 0) return new BundleTooltipUi.View(
            0, inputMode, hidden, selectedCell, null, null, List.of(), details.instances())
            .withPersistentHoverText(persistentHoverText);
        NativeInventoryItemPresentation.BundleTooltip snapshot = contents.apply(bundle);
        if (snapshot == null) throw new IllegalArgumentException("Retained native bundle source is unavailable");
        return snapshot.view(mode, inputMode, hidden, selectedCell, showTags)
            .withDetails(details.instances())
            .withPersistentHoverText(persistentHoverText);
    }

    /**
     * Neither helper bumps revision, so callers must; clear also drops the primary.
     */
    private void clear() {
        primary = NONE;
        clearBundle();
    }

    private void clearBundle() {
        bundle = NONE;
        mode = 0;
        hidden = false;
        selectedCell = null;
    }

    record Source(String collection, int index) {
        Source { Objects.requireNonNull(collection); }

        boolean present() {
            return !collection.isEmpty() && index != -1;
        }

        /**
         * Treats hotbar and inventory slots as equal to the matching slot of the
         * combined hotbar and inventory collection, in both directions.
         */
        boolean equivalent(Source other) {
            if (equals(other)) return true;
            if (collection.equals("hotbar_items") && other.collection.equals("combined_hotbar_and_inventory_items")
                || collection.equals("combined_hotbar_and_inventory_items") && other.collection.equals("hotbar_items"))
                return Integer.compareUnsigned(index, 9) < 0 && index == other.index;
            // Inventory index i matches combined index i + 9, e.g. inventory 0 is combined 9.
            if (collection.equals("inventory_items") && other.collection.equals("combined_hotbar_and_inventory_items"))
                return index == other.index - 9;
            return collection.equals("combined_hotbar_and_inventory_items")
                && other.collection.equals("inventory_items") && index - 9 == other.index;
        }
    }

}
