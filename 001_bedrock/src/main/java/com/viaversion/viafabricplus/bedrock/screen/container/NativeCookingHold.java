/*
 * Tracks one press-and-hold on a cooking container slot, from a single admitted pickup to its end.
 * pickup starts the hold and frame advances it with the current time: frame decides when the hold
 * becomes a quantity selection, how long the selection has run, and when the presentation's state
 * ends the hold. flush sends START and then COMPLETE hold actions through the presentation.
 * preview and cursor let rendering show the split stack while selecting. A hold is owned either by
 * an ordinary button or by button 40 through the return-button path, and clear drops all per-hold
 * state.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiHold;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeCookingHold {
    /**
     * Ten seconds in the nanosecond units of now, since frame divides now by 1_000_000 to get
     * milliseconds; a hold whose START was never accepted is dropped after this.
     */
    private static final long TIMEOUT = 10_000_000_000L;
    private final NativeUiHold view;
    /**
     * -1 means no hold; 40 is the button used by the return-button path.
     */
    private int button = -1;
    private int slot = -1;
    private ItemStack item = ItemStack.EMPTY;
    /**
     * Update sequence of the presentation message at pickup; START waits for a newer message, and
     * a newer one without the item on the cursor cancels the hold.
     */
    private long pickupUpdate;
    private long pressedAt;
    /**
     * Millisecond clock when selection began, and the time spent selecting since then, which
     * selectedCount scales.
     */
    private int enteredMillis, elapsedMillis;
    private float x, y;
    private boolean selecting, finished, started, completed, returnHeld;
    /**
     * Count fixed when finish ran; COMPLETE carries it, and preview and cursor split the stack by
     * it.
     */
    private int completion;
    /**
     * Message sequence when COMPLETE was sent; frame keeps the hold only while no newer message
     * has arrived.
     */
    private long completionUpdate;

    NativeCookingHold(final long now) {
        view = new NativeUiHold(now);
    }

    /**
     * A hold exists exactly while slot is non-negative; only clear sets it back to -1, not finish.
     */
    boolean busy() {
        return this.slot >= 0;
    }

    int slot() {
        return this.slot;
    }

    boolean selecting() {
        return this.busy() && selecting && !finished;
    }

    boolean owns(final int button) {
        return this.busy() && this.button == button;
    }

    boolean inside(final NativeContainerGeometry geometry) {
        return this.busy() && geometry.contains(this.slot, this.x, this.y);
    }

    void pickup(final int button, final int slot, final ItemStack item, final long update, final long now, final double x, final double y) {
        // Only one hold at a time, and stacks above 255 are refused; busy stays true after finish
        // until clear runs.
        if (this.busy() || slot < 0 || item.isEmpty() || item.getCount() > 255) {
            throw new IllegalArgumentException("Native hold requires one admitted pickup");
        }
        this.button = button;
        this.slot = slot;
        // Copied so later changes to the caller's stack don't alter the count used for splitting.
        this.item = item.copy();
        this.pickupUpdate = update;
        this.pressedAt = now;
        // Passing inside=true means pointer never finishes anything here.
        this.pointer(x, y, true);
        view.result(2, this.x, this.y);
    }

    static boolean returnTarget(final int target) {
        return target == NativeUiInput.symbol("button.return");
    }

    void returnInput(final NativeUiInput.ButtonEvent input) {
        // Acts only on edges: a fresh press arms returnHeld, and a release from pressed disarms it
        // and releases a hold owned by button 40 as if completion was delivered.
        if (input.phase() == 1 && input.previous() != 1) {
            returnHeld = true;
        } else if (input.phase() == 0 && input.previous() == 1) {
            returnHeld = false;
            if (this.owns(40)) {
                this.release(40, true);
            }
        }
    }

    boolean pickupReturn(final int slot, final ItemStack item, final long update, final long now, final double x, final double y) {
        // Return-button pickups are admitted only while the return button is down.
        if (!returnHeld) {
            return false;
        }
        this.pickup(40, slot, item, update, now, x, y);
        return true;
    }

    void pointer(final double x, final double y, final boolean inside) {
        this.x = (float) x;
        this.y = (float) y;
        // Leaving the slot while selecting fixes the count at its current value.
        if (this.selecting() && !inside) {
            this.finish();
        }
    }

    boolean release(final int button, final boolean completionDelivered) {
        // Accepted from the owning button, or from any button when a selection is underway and
        // completion was delivered; otherwise nothing changes and false is returned.
        if (!this.owns(button) && (!this.selecting() || !completionDelivered)) {
            return false;
        }
        // A selecting hold is finished rather than cleared, so flush can still send its count; a
        // hold that never began selecting is dropped.
        if (selecting) {
            this.finish();
        } else {
            this.clear();
        }
        return true;
    }

    void reset() {
        if (selecting) {
            this.finish();
        } else {
            this.clear();
        }
    }

    boolean frame(final long now, final boolean inside, final ItemStack cursor, final NativeCookingPresentation presentation, final Consumer<NativeCookingHoldAction> sender) {
        // Snapshot so the return value reports whether the shown quantity changed during this
        // frame.
        final CookingUi.QuantitySelection before = this.quantity();
        // The view advances before the busy check, so it runs even with no hold.
        final NativeUiHold.Event event = view.frame(now, x, y);
        if (!this.busy()) {
            return false;
        }
        if (!presentation.holdsAvailable()) {
            this.clear();
            return true;
        }
        // The timeout applies only before START was accepted; once started, the presentation's
        // hold state decides.
        if (now - pressedAt >= TIMEOUT && !started) {
            this.clear();
            return true;
        }
        // The presentation no longer holds: keep waiting while its hold is pending, or when
        // COMPLETE was accepted, the hold was not rejected and no newer message arrived; anything
        // else ends the hold.
        if (started && !presentation.holding()) {
            if (presentation.holdPending() || !presentation.holdRejected() && completed
                    && presentation.message().updateSequence() <= completionUpdate) {
                return !before.equals(this.quantity());
            }
            this.clear();
            return true;
        }
        // Before START, a newer message whose cursor doesn't show the picked item means the pickup
        // didn't take, so the hold is dropped.
        if (!started
                && presentation.message().updateSequence() > pickupUpdate
                && !ItemStack.matches(cursor, item)) {
            this.clear();
            return true;
        }
        // Selection begins on a frame where the view reports an event that did not move, the
        // pointer is over the slot and the cursor holds the item.
        if (!selecting && event != null
                && !event.moved() && inside && ItemStack.matches(cursor, item)) {
            selecting = true;
            enteredMillis = (int) (now / 1_000_000L);
            elapsedMillis = 0;
        }
        if (this.selecting() && !inside) {
            this.finish();
        }
        if (this.selecting()) {
            elapsedMillis = (int) (now / 1_000_000L) - enteredMillis;
        }
        this.flush(presentation, cursor, sender);
        return !before.equals(this.quantity());
    }

    void flush(final NativeCookingPresentation presentation, final ItemStack cursor, final Consumer<NativeCookingHoldAction> sender) {
        // Nothing is sent until selection has begun.
        if (!this.busy() || !selecting) {
            return;
        }
        // START goes out after a message newer than the pickup shows the item on the cursor; a
        // false return from hold leaves started unset, so the next flush tries again.
        if (!started
                && presentation.message().updateSequence() > pickupUpdate
                && ItemStack.matches(cursor, item)) {
            started = presentation.hold(slot, NativeCookingHoldAction.Phase.START, 0, sender);
        }
        // COMPLETE follows only after START succeeded and finish fixed the count; completionUpdate
        // records the sequence at send time for frame's wait check.
        if (started && finished && !completed) {
            completionUpdate = presentation.message().updateSequence();
            completed = presentation.hold(slot, NativeCookingHoldAction.Phase.COMPLETE, completion, sender);
        }
    }

    private void finish() {
        if (finished) {
            return;
        }
        completion = this.selectedCount();
        finished = true;
        view.result(4, x, y);
    }

    private int selectedCount() {
        // Scales linearly from 1 to the full stack over one second: with 64 items, 0 ms gives 1,
        // 500 ms gives 1 + (int)(63 * 0.5) = 32, and 1000 ms or more gives 64.
        return 1 + (int) ((item.getCount() - 1) * Math.min(this.elapsedMillis / 1_000f, 1f));
    }

    CookingUi.QuantitySelection quantity() {
        return this.selecting()
                ? new CookingUi.QuantitySelection(item.getCount(), this.selectedCount())
                : CookingUi.QuantitySelection.inactive();
    }

    ItemStack preview(final int targetSlot, final ItemStack actual) {
        if (!this.busy() || !selecting || slot != targetSlot) {
            return actual;
        }
        // While selecting, the source slot shows the whole stack; after finish it shows what
        // stays, e.g. 64 - 32 = 32.
        final int count = finished ? item.getCount() - completion : item.getCount();
        return item.copyWithCount(count);
    }

    ItemStack cursor(final ItemStack actual) {
        if (!this.busy() || !selecting) {
            return actual;
        }
        // The cursor stays empty until finish, then carries the chosen count.
        return finished ? item.copyWithCount(completion) : ItemStack.EMPTY;
    }

    boolean previewsCursor() {
        return this.busy() && selecting;
    }

    /**
     * returnHeld is not touched here, so a return button still held keeps admitting pickupReturn
     * after the hold is cleared.
     */
    void clear() {
        view.result(4, x, y);
        button = -1;
        slot = -1;
        item = ItemStack.EMPTY;
        completed = false;
        started = false;
        finished = false;
        selecting = false;
        elapsedMillis = 0;
    }
}
