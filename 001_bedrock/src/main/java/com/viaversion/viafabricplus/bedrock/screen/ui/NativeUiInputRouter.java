/*
 * Delivers one source button edge to an ordered list of controls, front first, and tracks which
 * control holds each pressed source. captures maps source ids to control keys across calls:
 * dispatch fills it from the capture flag of State.button and empties it on releases, and retain
 * prunes keys whose controls are gone. A per-instant counter, reset whenever the first control's
 * context reports new nanos, caps how many dispatches one instant may run.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Routes one source button edge through the controls, front to back. A control whose pressed
 * mapping takes the press holds that source until its release, and gets the release even when the
 * pointer has left it or it is no longer drawn.
 */
public final class NativeUiInputRouter<K> {
    /**
     * Edges dispatched for one input instant; reinjected global targets that keep feeding each
     * other are cut off here.
     */
    private static final int MAX_DISPATCHES = 64;
    /**
     * At most one holder per source id; within one dispatch the first control that captures keeps
     * it.
     */
    private final Map<Integer, K> captures = new HashMap<>();
    /**
     * MIN_VALUE makes the first dispatch start a fresh count.
     */
    private long instant = Long.MIN_VALUE;
    private int dispatches;

    /**
     * Drops the presses held by controls that no longer exist.
     */
    public void retain(final Set<K> keys) {
        this.captures.values().removeIf(key -> !keys.contains(key));
    }

    public boolean captures(final int source) {
        return this.captures.containsKey(source);
    }

    public Result<K> dispatch(final int source, final int phase, final List<Control<K>> controls) {
        if (controls.isEmpty()) {
            // With no controls a release still frees the source, so the next press starts clean.
            if (phase != 1) this.captures.remove(source);
            return new Result<>(false, null);
        }
        // The instant comes from the first control only, so calls whose first control reports the
        // same nanos share one budget. With 65 such calls, the 65th returns unconsumed and touches
        // no control and no capture.
        final long nanos = controls.getFirst().context().get().nanos();
        if (nanos != this.instant) {
            this.instant = nanos;
            this.dispatches = 0;
        }
        if (++this.dispatches > MAX_DISPATCHES) return new Result<>(false, null);
        // A new press replaces any press of the same source that never saw its release.
        final K holder = phase == 1 ? null : this.captures.remove(source);
        if (phase == 1) this.captures.remove(source);
        boolean consumed = false;
        K owner = null;
        // The holder gets the edge first with captured true, so its pressed mappings act whatever
        // the hover. If the holder is not in the list, its capture has already been removed and
        // the edge is not delivered to it.
        if (holder != null) {
            for (final Control<K> control : controls) {
                if (!control.key().equals(holder)) continue;
                final NativeUiInput.Dispatch result = control.state().button(source, phase, control.context().get(), true, false);
                result.events().forEach(control.sink());
                // The holder's consumed flag is passed as blocked below, so it shuts out the
                // pressed mappings of every other control.
                consumed = result.consumed();
                owner = holder;
                break;
            }
        }
        for (final Control<K> control : controls) {
            // Unregistered controls are passed over entirely, and the holder is not asked a second
            // time.
            if (!control.registered() || control.key().equals(holder)) continue;
            final NativeUiInput.Dispatch result = control.state().button(source, phase, control.context().get(), false, consumed);
            result.events().forEach(control.sink());
            // The front-most control that takes the press holds it.
            if (result.capture() && !this.captures.containsKey(source)) this.captures.put(source, control.key());
            // owner stays the first control that consumed; later consumers still receive their
            // events.
            if (result.consumed() && !consumed) {
                consumed = true;
                owner = control.key();
            }
        }
        return new Result<>(consumed, owner);
    }

    public record Control<K>(K key, NativeUiInput.State state, Supplier<NativeUiInput.Context> context,
                             Consumer<NativeUiInput.ButtonEvent> sink, boolean registered) {
    }

    /**
     * owner is the control that consumed the edge, or null.
     */
    public record Result<K>(boolean consumed, K owner) {
    }
}
