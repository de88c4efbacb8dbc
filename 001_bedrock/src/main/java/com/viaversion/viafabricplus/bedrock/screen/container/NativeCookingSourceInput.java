/*
 * Turns button presses, shape-drawing drags and pointer frames in a cooking container screen into
 * slot moves sent through a Transport. A press on a selectable cell picks it as the primary source
 * on release, and a later tap or drag onto another cell starts a TAP or DRAW transfer from that
 * source. Holding the pointer still on a stack of two or more long enough opens quantity mode,
 * where horizontal movement sets how many items a transfer carries. The gesture flags, hold timer
 * and quantity fraction persist across calls until clear() resets them together with the shared
 * primary source.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

import java.util.Set;
import java.util.function.Function;

import net.draberia.viabedrock.api.model.NativeCookingSourceAction;

final class NativeCookingSourceInput {
    /**
     * Button names whose presses control() tracks; controlTarget() tests a raw target against the
     * symbols of these names.
     */
    static final Set<String> CONTROL_TARGETS = Set.of(
            "button.arrow_key",
            "button.scrollbar_touch"
    );
    /**
     * Hold time in milliseconds, since frame() compares it against nanos divided by one million.
     */
    private static final int DEFAULT_SPLIT_TRIGGER = 525;

    private final NativeInventorySourceState sources;
    private final Function<NativeInventorySourceState.Source, Cell> cells;
    private final Transport transport;
    /**
     * Source of the last shape event, used as the first slot of a drag once drawing starts.
     */
    private NativeInventorySourceState.Source previous = NativeInventorySourceState.NONE;
    private boolean selecting, secondary, drawing, arrowHeld, shapeBlocked;
    private NativeInventorySourceState.Source holdSource = NativeInventorySourceState.NONE;
    private NativeInventorySourceState.Source quantitySource = NativeInventorySourceState.NONE;
    /**
     * Long.MIN_VALUE marks that the current hold has not yet recorded its start time and position.
     */
    private long holdStarted = Long.MIN_VALUE;
    private short holdX, holdY, quantityOriginX;
    /**
     * Split fraction in 0..1; together with quantitySource it survives between gestures until
     * clear().
     */
    private float quantityFraction;
    private boolean quantityActive;

    NativeCookingSourceInput(NativeInventorySourceState sources,
                             Function<NativeInventorySourceState.Source, Cell> cells,
                             Transport transport) {
        this.sources = sources;
        this.cells = cells;
        this.transport = transport;
    }

    static boolean controlTarget(int target) {
        // Resolves each name through NativeUiInput.symbol on every call and compares it with the
        // raw target.
        return CONTROL_TARGETS.stream().anyMatch(name -> NativeUiInput.symbol(name) == target);
    }

    void control(NativeUiInput.ButtonEvent input) {
        // Only edges count: down is a change into phase 1 and up a change from 1 back to 0, so
        // repeated phase reports do not toggle the flags again.
        boolean down = input.phase() == 1 && input.previous() != 1;
        boolean up = input.phase() == 0 && input.previous() == 1;
        if (input.target() == NativeUiInput.symbol("button.arrow_key")) {
            if (down) arrowHeld = true;
            else if (up) arrowHeld = false;
        } else if (input.target() == NativeUiInput.symbol("button.scrollbar_touch")
                || input.target() == NativeUiInput.symbol("button.cursor_drop_all")) {
            if (down) shapeBlocked = true;
            else if (up) shapeBlocked = false;
        }
    }

    /**
     * Returns false for targets other than the three container buttons, for phases other than 0
     * and 1, and when the cursor holds items outside a draw; otherwise the press edge arms a
     * gesture and the release edge completes it.
     */
    boolean event(NativeUiInput.ButtonEvent input, NativeInventorySourceState.Source source, boolean cursorEmpty) {
        frame();
        boolean all = input.target() == NativeUiInput.symbol("button.container_take_all_place_all");
        boolean one = input.target() == NativeUiInput.symbol("button.container_take_half_place_one");
        boolean shape = input.target() == NativeUiInput.symbol("button.shape_drawing");
        if ((!all && !one && !shape) || (!cursorEmpty && !drawing)) return false;
        if (input.phase() != 0 && input.phase() != 1) return false;
        // Outside a draw with no transport available, the event is taken but nothing changes.
        if (!drawing && !transport.available()) return true;
        Cell cell = source.present() ? cells.apply(source) : null;
        if (shape) {
            if (input.phase() != 1) return false;
            // While quantity mode is active, shape events are taken without starting or extending
            // a drag.
            if (quantityActive) return true;
            shape(source, cell);
            return true;
        }
        if (input.phase() == 1 && input.previous() != 1) {
            // A fresh press on a selectable cell lifts the block that control() set for shape
            // drawing.
            if (cell != null && cell.selectable()) shapeBlocked = false;
            Cell selected = cells.apply(sources.primary());
            // Records the pressed cell as hold candidate so frame() can open quantity mode after a
            // long press.
            if (!drawing && cell != null && cell.selectable() && !holdSource.present()) {
                holdSource = source;
            }
            // During a draw or selection, or with a primary source already chosen, the press only
            // arms; the work happens on release.
            if (drawing || selecting || (selected != null && selected.selectable())) return true;
            if (one && cell != null && cell.selectable()) {
                secondary = true;
                return true;
            }
            // Only the take-all/place-all button on a selectable cell starts a selection.
            if (!all || cell == null || !cell.selectable()) return false;
            selecting = true;
            return true;
        }
        if (input.phase() != 0 || input.previous() == 0) {
            // Non-edge events report whether a gesture or primary source is pending.
            return selecting || drawing || sources.primary().present();
        }
        cancelHold();
        // Releasing after a quantity adjustment keeps the primary source and fraction, so the next
        // tap uses the chosen amount.
        if (quantityActive) {
            quantityActive = false;
            previous = NativeInventorySourceState.NONE;
            return true;
        }
        if (drawing) {
            finish();
            return true;
        }
        if (selecting) {
            secondary = false;
            selecting = false;
            previous = NativeInventorySourceState.NONE;
            // A release during selection makes the released cell the primary source, or clears it
            // when the cell is missing.
            sources.primary(cell != null ? source : NativeInventorySourceState.NONE);
            return true;
        }
        if (secondary) {
            secondary = false;
            previous = NativeInventorySourceState.NONE;
            if (cell != null) transport.pickup(cell.slot(), 1);
            return true;
        }
        Cell selected = cells.apply(sources.primary());
        if (selected == null || !selected.selectable() || cell == null) return false;
        // Example: primary in slot 3 holding 10, fraction 0.5, tapping slot 5 with take-all moves
        // 5 items; take-half/place-one moves 1; tapping slot 3 itself skips the transport and just
        // clears.
        if (selected.slot() != cell.slot()
                && !transport.start(selected.slot(), cell.slot(), one ? 1 : quantity(selected), NativeCookingSourceAction.Kind.TAP)) {
            // A refused start keeps the selection so the user can retry.
            return true;
        }
        clear();
        return true;
    }

    private void shape(NativeInventorySourceState.Source source, Cell cell) {
        if (drawing) visit(cell);
        else {
            Cell selected = cells.apply(sources.primary());
            if (selected != null && selected.selectable()) {
                // A drag starts only when the arrow key is up, the pointer has moved onto a
                // different slot than the selection, and an earlier shape event exists.
                if (!arrowHeld && selected.selectable() && cell != null && cell.slot() != selected.slot()
                        && previous.present()) {
                    Cell previous = cells.apply(this.previous);
                    // The drag begins at the previous cell unless that cell is missing or is the
                    // selected slot itself, in which case it begins at the current cell.
                    Cell first = previous == null || previous.slot() == selected.slot() ? cell : previous;
                    if (transport.start(selected.slot(), first.slot(), quantity(selected), NativeCookingSourceAction.Kind.DRAW)) {
                        drawing = true;
                        selecting = false;
                        cancelHold();
                        // When the drag began at the previous cell, the current cell is visited
                        // too so neither is skipped.
                        if (cell.slot() != first.slot()) visit(cell);
                    }
                }
            } else if (!shapeBlocked && cell != null && cell.selectable()) {
                selecting = true;
                if (!holdSource.present()) holdSource = source;
            }
        }
        previous = source;
    }

    private void visit(Cell cell) {
        if (cell != null) transport.visit(cell.slot());
    }

    boolean finish() {
        // Reports whether anything was in progress before clear() wipes it.
        boolean active = drawing || selecting || secondary || sources.primary().present();
        if (drawing) transport.finish();
        clear();
        return active;
    }

    void frame() {
        // Ends local state once the transport reports its draw is over.
        if (drawing && !transport.drawing()) clear();
    }

    void frame(long nanos, double x, double y, float scale, boolean contact) {
        frame();
        // Losing contact, drawing, or an unavailable transport cancels any pending hold and leaves
        // quantity mode.
        if (!contact || drawing || !transport.available()) {
            cancelHold();
            quantityActive = false;
            return;
        }
        short pointerX = (short) x;
        short pointerY = (short) y;
        if (holdSource.present() && !quantityActive) {
            if (holdStarted == Long.MIN_VALUE) {
                holdStarted = nanos / 1_000_000L;
                holdX = pointerX;
                holdY = pointerY;
            }
            short dx = (short) (pointerX - holdX), dy = (short) (pointerY - holdY);
            // Compares the squared pointer offset from the hold origin against 900, a 30-unit
            // radius; moving farther cancels the hold and the pending selection.
            if ((short) (dx * dx + dy * dy) >= 900) {
                cancelHold();
                secondary = false;
                selecting = false;
            } else if (nanos / 1_000_000L - holdStarted > DEFAULT_SPLIT_TRIGGER
                    && !holdSource.collection().equals("recipe_search")
                    && (!quantitySource.present() || quantitySource.equivalent(holdSource))) {
                Cell held = cells.apply(holdSource);
                // A stack of one has nothing to split, so the hold is ignored.
                if (held != null && held.selectable() && held.count() > 1) {
                    sources.primary(holdSource);
                    // The origin is set only on the first activation; returning to an equivalent
                    // source resumes with the earlier origin and fraction.
                    if (!quantitySource.present()) {
                        quantitySource = holdSource;
                        quantityOriginX = pointerX;
                        quantityFraction = 0;
                    }
                    quantityActive = true;
                    secondary = false;
                    selecting = false;
                    cancelHold();
                }
            }
        }
        if (quantityActive) {
            // Horizontal pointer offset is eased onto a 0..1 split fraction.
            float normalized = Math.clamp((pointerX - quantityOriginX) / (scale * 32f), -1, 1);
            float angle = (float) (normalized * Math.PI * 0.5);
            quantityFraction = ((float) Math.sin(angle) + 1) * 0.5f;
        }
    }

    private int quantity(Cell selected) {
        // Maps the fraction onto 1..count: a stack of 10 at fraction 0 gives 1, at 0.5 gives 5, at
        // 1 gives 10; other sources move the whole stack.
        return quantitySource.present() && quantitySource.equivalent(sources.primary())
                ? (int) ((selected.count() - 1) * quantityFraction) + 1 : selected.count();
    }

    Cell selection() {
        Cell selected = cells.apply(sources.primary());
        // Returns the primary slot with the amount a transfer would carry, or null when no
        // selectable primary exists.
        return selected == null || !selected.selectable()
                ? null : new Cell(selected.slot(), quantity(selected), true);
    }

    private void cancelHold() {
        holdSource = NativeInventorySourceState.NONE;
        holdStarted = Long.MIN_VALUE;
    }

    private void clear() {
        // Resets every gesture flag, the quantity state, the hold and the shared primary source in
        // one step.
        secondary = selecting = drawing = quantityActive = false;
        quantitySource = NativeInventorySourceState.NONE;
        quantityFraction = 0;
        cancelHold();
        previous = NativeInventorySourceState.NONE;
        sources.primary(NativeInventorySourceState.NONE);
    }

    record Cell(int slot, int count, boolean selectable) {}

    /**
     * Link to the sending side: start() begins a transfer and returns whether it was accepted,
     * visit() adds slots to a running draw, and drawing() reports whether that draw is still open.
     */
    interface Transport {
        boolean available();
        boolean drawing();
        boolean start(int from, int to, int count, NativeCookingSourceAction.Kind kind);
        void visit(int slot);
        void pickup(int slot, int count);
        void finish();
    }
}
