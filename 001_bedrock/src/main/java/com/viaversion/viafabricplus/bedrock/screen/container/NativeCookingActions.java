/*
 * Tracks what a client may send about one cooking-menu frame: recipe button gestures, bundle
 * actions, source slot moves, queries and slot holds. The server results that answer these
 * requests are checked here too. update swaps in a newer frame of the same menu, and presented
 * supplies the recipe buttons that frame allows. Each request takes the next value of one shared
 * requestSequence counter, is recorded as in flight with its clock time, and is handed to a
 * caller-supplied consumer. The matching result overload clears that record only when the result's
 * request equals the recorded one, and a rejected or out-of-date result raises invalidatedUpdate
 * so nothing new can start until a newer frame arrives. An unanswered request older than the
 * timeout, a throwing consumer or an exhausted counter retires the instance for good, after which
 * cancel can still emit one release for a recorded press, hold or draw.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingControl;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeCookingActions {
    /**
     * The clock is read in nanoseconds here, so this is ten seconds; expired compares it against
     * the age of every in-flight request, and an awaiting-update marker counts from its request's
     * send time.
     */
    private static final long RESPONSE_TIMEOUT_NANOS = 10_000_000_000L;

    /**
     * Recipe actions sent but not yet answered, keyed by requestSequence; one gesture can have
     * several here at once, such as a press and its release.
     */
    private final Map<Long, Pending> pending = new HashMap<>();
    private final Map<Long, HeldPending> heldPending = new HashMap<>();
    /**
     * Mode and phase pairs already sent in the current gesture, so a follow-up cannot repeat one;
     * cleared whenever a gesture starts or ends.
     */
    private final Set<Event> emitted = new HashSet<>();
    private final LongSupplier clock;
    private NativeCookingMessage message;
    /**
     * Maps a recipe id to the button names the presented frame allows; it is empty between update
     * and presented, so no gesture can start on a frame that was never shown.
     */
    private Map<Integer, Set<String>> commands = Map.of();
    /**
     * The action that started the current gesture; follow-ups copy its frame fields and controller
     * mode, so they stay bound to that frame even after update.
     */
    private NativeCookingAction gesture;
    /**
     * The latest PRIMARY start whose release is not yet settled; cancel turns it into a phase-2
     * PRIMARY action.
     */
    private NativeCookingAction releaseSource;
    private NativeCookingHoldAction held;
    /**
     * What cancel retires for an open hold; retire leaves it in place so a cancel after a timeout
     * can still release the slot.
     */
    private NativeCookingHoldAction heldReleaseSource;
    /**
     * Set by any rejected hold result and reset only by the next START, so callers can see the
     * rejection after the hold has ended.
     */
    private boolean heldRejected;
    /**
     * Snapshot of the starting recipe's buttons, so follow-ups keep working after update has
     * emptied commands.
     */
    private Set<String> gestureCommands = Set.of();
    /**
     * Shared by all five request kinds and pre-incremented, so the first request is 1; at
     * Long.MAX_VALUE each sender retires instead of wrapping.
     */
    private long requestSequence;
    private NativeCookingQuery query;
    private NativeCookingBundleAction bundle;
    private long bundleSentAt;
    /**
     * Update sequence whose bundle result came back not current; while nonzero the bundle still
     * counts as pending, until update brings a higher sequence. 0 means nothing is awaited.
     */
    private long bundleAwaitingUpdate;
    private long querySentAt;
    private long queryAwaitingUpdate;
    /**
     * Highest update sequence touched by a rejected or stale result or by any query result;
     * anything that starts something needs message.updateSequence above it.
     */
    private long invalidatedUpdate;
    private NativeCookingSourceAction source;
    private NativeCookingSourceAction sourceRelease;
    private long sourceSentAt;
    private long sourceAwaitingUpdate;
    /**
     * True from sending a DRAW until it is rejected, finishSourceDrawing runs, or the instance
     * retires; it blocks recipe actions and holds meanwhile.
     */
    private boolean sourceDrawing;
    private boolean retired;
    /**
     * True while a consumer runs, so a request issued from inside that callback is refused rather
     * than nested.
     */
    private boolean dispatching;

    /**
     * commands starts empty, so nothing can be sent until presented is called with this same
     * message.
     */
    NativeCookingActions(NativeCookingMessage message, LongSupplier clock) {
        this.message = Objects.requireNonNull(message);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * Accepts only a later frame of the same menu, for example updateSequence 5 after 4 with equal
     * menuId and sequence; 4, 3, a different menu or a retired instance throw.
     */
    void update(NativeCookingMessage next) {
        if (retired || next.menuId() != message.menuId() || next.sequence() != message.sequence() || next.updateSequence() <= message.updateSequence()) {
            throw new IllegalArgumentException("Cooking action authority belongs to another frame");
        }

        message = next;
        // A marker set at update 5 is cleared by update 6, which ends that kind's pending state.
        if (next.updateSequence() > queryAwaitingUpdate) queryAwaitingUpdate = 0;
        if (next.updateSequence() > bundleAwaitingUpdate) bundleAwaitingUpdate = 0;
        if (next.updateSequence() > sourceAwaitingUpdate) sourceAwaitingUpdate = 0;
        // The new frame's buttons are unknown until presented runs for it.
        commands = Map.of();
    }

    void presented(NativeCookingMessage frame, CookingUi.RecipeActionScope scope) {
        // Compared by reference: the frame must be the very object last given to update or the
        // constructor.
        if (retired || frame != message) throw new IllegalArgumentException("Cooking actions require the displayed frame");
        commands = scope.actions();
    }

    /**
     * Ends the current gesture by sending phase 2 with its recipe, mode and controller mode; false
     * when there is no gesture or send refuses.
     */
    boolean reset(Consumer<NativeCookingAction> destination) {
        NativeCookingAction original = gesture;
        return original != null && send(original.recipeId(), original.mode(), original.controllerInputMode(), 2, destination);
    }

    boolean send(int recipeId, NativeCookingAction.Mode mode, int controllerInputMode, int eventPhase, Consumer<NativeCookingAction> destination) {
        // Recipe actions wait for every other request kind, including an open draw or hold, to
        // finish.
        if (retired || dispatching || sourcePending() || sourceDrawing || bundlePending() || query != null || held != null || !heldPending.isEmpty()) return false;
        if (mode == null || controllerInputMode < 0 || controllerInputMode > 3 || eventPhase < 0 || eventPhase > 2 || expired()) return false;

        // Phase 0 always starts a gesture; phase 1 starts one only as a PRIMARY press in
        // controller mode 2 with no gesture open. Any other phase continues the open gesture.
        boolean newPrimary = eventPhase == 1
                && mode == NativeCookingAction.Mode.PRIMARY
                && controllerInputMode == 2
                && gesture == null;
        boolean continuing = gesture != null && gesture.eventPhase() == 1;
        NativeCookingAction source = null;
        if (eventPhase == 0 || newPrimary) {
            // A start over an open gesture is allowed only when that gesture is in phase 1 and the
            // new mode is PRIMARY, and it replaces that gesture. Unanswered actions block a start
            // unless such a gesture is continuing, and the frame must be newer than
            // invalidatedUpdate.
            if ((gesture != null && (!continuing || mode != NativeCookingAction.Mode.PRIMARY)) || (!pending.isEmpty() && !continuing) || message.updateSequence() <= invalidatedUpdate) return false;
            // The button must be listed for this recipe in the presented frame.
            if (!commands.getOrDefault(recipeId, Set.of()).contains(mode.button())) return false;
        } else {
            source = gesture;
            // A follow-up needs an open gesture on the same recipe, a button from its snapshot, a
            // (mode, phase) not yet sent, and PRIMARY mode while the gesture is in phase 1.
            if (source == null
                    || (source.eventPhase() == 1 && mode != NativeCookingAction.Mode.PRIMARY)
                    || source.recipeId() != recipeId
                    || !gestureCommands.contains(mode.button())
                    || emitted.contains(new Event(mode, eventPhase))) {
                return false;
            }
        }

        if (requestSequence == Long.MAX_VALUE) {
            retire();
            return false;
        }
        Objects.requireNonNull(destination);
        NativeCookingAction action;
        // A start takes its frame fields from the current message, a follow-up from the gesture's
        // own start.
        if (source == null) {
            action = new NativeCookingAction(message.menuId(), message.sequence(), message.updateSequence(),
                    message.menuRevision(), message.inventoryRevision(), message.cursorRevision(), recipeId, mode,
                    controllerInputMode, eventPhase, ++requestSequence);
        } else {
            action = new NativeCookingAction(source.menuId(), source.sequence(), source.updateSequence(),
                    source.menuRevision(), source.inventoryRevision(), source.cursorRevision(), recipeId, mode,
                    source.controllerInputMode(), eventPhase, ++requestSequence);
        }
        pending.put(action.requestSequence(), new Pending(action, clock.getAsLong()));
        if (source == null) {
            gesture = action;
            emitted.clear();
            if (mode == NativeCookingAction.Mode.PRIMARY) releaseSource = action;
            // After this, follow-ups no longer depend on commands, which update may empty.
            gestureCommands = commands.get(recipeId);
        }
        emitted.add(new Event(mode, eventPhase));
        // Phase 2 ends the gesture except a TERTIARY release inside a PRIMARY gesture: PRIMARY 0
        // then TERTIARY 2 keeps it open, while PRIMARY 2 closes it.
        if (eventPhase == 2 && (mode != NativeCookingAction.Mode.TERTIARY || gesture.mode() != NativeCookingAction.Mode.PRIMARY)) {
            clearGesture();
        }
        // The action is already recorded before the consumer runs, so a throwing consumer retires
        // everything and the exception still reaches the caller.
        dispatching = true;
        try {
            destination.accept(action);
            return true;
        } catch (RuntimeException exception) {
            retire();
            throw exception;
        } finally {
            dispatching = false;
        }
    }

    boolean result(NativeCookingActionResult result) {
        if (expired()) {
            retire();
            return false;
        }
        NativeCookingAction action = result.action();
        Pending active = pending.get(action.requestSequence());
        // Results are matched on the whole action, not just its sequence number, so a result that
        // differs in any field is ignored.
        if (active == null || !active.action.equals(action)) return false;
        pending.remove(action.requestSequence());
        // The press is settled when a start or the press itself is rejected, or an accepted
        // phase-2 non-TERTIARY action arrives at or after it. An older action never clears it,
        // e.g. a result for request 3 leaves a releaseSource with sequence 5.
        if (releaseSource != null
                && releaseSource.requestSequence() <= action.requestSequence()
                && ((action.eventPhase() == 0 || action.equals(releaseSource)) && !result.accepted()
                || action.eventPhase() == 2 && result.accepted() && action.mode() != NativeCookingAction.Mode.TERTIARY)) {
            releaseSource = null;
        }
        // Rejecting an action of an already replaced gesture, one older than the current start,
        // leaves the current gesture open.
        if (!result.accepted() && (gesture == null || action.requestSequence() >= gesture.requestSequence())) clearGesture();
        // A rejected or not-current answer blocks new starts until a frame newer than the action's
        // frame arrives.
        if (!result.accepted() || !result.current()) invalidatedUpdate = Math.max(invalidatedUpdate, action.updateSequence());
        return true;
    }

    boolean bundle(String collection, int index, NativeBundleAction.Kind kind, int tooltipMode, int selectedCell, Consumer<NativeCookingBundleAction> destination) {
        // Bundles need a fully idle state and a frame newer than any invalidated one.
        if (!idle() || dispatching || message.updateSequence() <= invalidatedUpdate) return false;
        if (requestSequence == Long.MAX_VALUE) {
            retire();
            return false;
        }
        NativeCookingBundleAction next = new NativeCookingBundleAction(
                NativeCookingControl.forMessage(message, NativeCookingControl.Mode.ACTIVATE),
                collection, index, kind, tooltipMode, selectedCell, ++requestSequence
        );
        bundle = next;
        bundleSentAt = clock.getAsLong();
        dispatching = true;
        try {
            destination.accept(next);
            return true;
        } catch (RuntimeException exception) {
            retire();
            throw exception;
        } finally {
            dispatching = false;
        }
    }

    boolean result(NativeCookingBundleResult result) {
        if (expired()) {
            retire();
            return false;
        }
        if (!result.action().equals(bundle)) return false;
        bundle = null;
        // Example: sent from update 5, answered not current while the frame is still 5, so it
        // awaits; if update 6 had already arrived, nothing is awaited.
        bundleAwaitingUpdate = !result.current() && message.updateSequence() <= result.action().source().updateSequence()
                ? result.action().source().updateSequence() : 0L;
        return true;
    }

    boolean bundlePending() {
        return bundle != null || bundleAwaitingUpdate != 0L;
    }

    boolean source(int sourceSlot, int destinationSlot, int quantity, NativeCookingSourceAction.Kind kind, Consumer<NativeCookingSourceAction> destination) {
        // RETIRE is refused here because only cancel builds that kind.
        if (kind == NativeCookingSourceAction.Kind.RETIRE || !idle() || dispatching || message.updateSequence() <= invalidatedUpdate) return false;
        if (requestSequence == Long.MAX_VALUE) {
            retire();
            return false;
        }
        NativeCookingSourceAction next = new NativeCookingSourceAction(
                NativeCookingControl.forMessage(message, NativeCookingControl.Mode.ACTIVATE),
                sourceSlot, destinationSlot, quantity, kind, ++requestSequence
        );
        source = next;
        sourceSentAt = clock.getAsLong();
        // Only a DRAW keeps a release to send; other kinds leave sourceRelease as it was.
        sourceDrawing = kind == NativeCookingSourceAction.Kind.DRAW;
        if (sourceDrawing) sourceRelease = next;
        dispatching = true;
        try {
            destination.accept(next);
            return true;
        } catch (RuntimeException exception) {
            retire();
            throw exception;
        } finally {
            dispatching = false;
        }
    }

    boolean result(NativeCookingSourceResult result) {
        if (expired()) {
            retire();
            return false;
        }
        if (!result.action().equals(source)) return false;
        source = null;
        // A rejected draw is over at once, so cancel has nothing to retire.
        if (!result.accepted()) {
            sourceDrawing = false;
            sourceRelease = null;
        }
        // An ongoing draw never awaits an update; sourceDrawing alone keeps other requests
        // blocked.
        sourceAwaitingUpdate = !sourceDrawing && !result.current() && message.updateSequence() <= result.action().source().updateSequence()
                ? result.action().source().updateSequence() : 0L;
        return true;
    }

    boolean sourcePending() {
        return source != null || sourceAwaitingUpdate != 0L;
    }

    boolean sourceDrawing() {
        return sourceDrawing;
    }

    boolean sourceAdmitted() {
        // True once a draw has been answered and accepted and nothing has timed out.
        return sourceDrawing && source == null && !expired();
    }

    /**
     * Ends a draw locally without sending anything, so cancel will not emit a RETIRE for it.
     */
    void finishSourceDrawing() {
        sourceDrawing = false;
        sourceRelease = null;
    }

    boolean query(String target, Consumer<NativeCookingQuery> destination) {
        if (!idle() || dispatching || message.updateSequence() <= invalidatedUpdate) return false;
        if (requestSequence == Long.MAX_VALUE) {
            retire();
            return false;
        }
        NativeCookingQuery next = NativeCookingQuery.forMessage(message, ++requestSequence, target);
        query = next;
        querySentAt = clock.getAsLong();
        dispatching = true;
        try {
            destination.accept(next);
            return true;
        } catch (RuntimeException exception) {
            retire();
            throw exception;
        } finally {
            dispatching = false;
        }
    }

    boolean result(NativeCookingQueryResult result) {
        if (expired()) {
            retire();
            return false;
        }
        if (!result.query().equals(query)) return false;
        query = null;
        // Like bundles, a query awaits a newer frame only if the current one is not past the
        // query's frame.
        queryAwaitingUpdate = message.updateSequence() <= result.query().source().updateSequence()
                ? result.query().source().updateSequence() : 0L;
        // Every query result invalidates its frame, stale or not, so the next start needs a newer
        // update.
        invalidatedUpdate = Math.max(invalidatedUpdate, result.query().source().updateSequence());
        return true;
    }

    boolean queryPending() {
        return query != null || queryAwaitingUpdate != 0L;
    }

    boolean hold(int slot, NativeCookingHoldAction.Phase phase, int quantity, Consumer<NativeCookingHoldAction> destination) {
        // Holds wait for source, bundle and query requests, but a START also needs idle, which
        // covers recipe gestures.
        if (expired() || dispatching || sourcePending() || sourceDrawing || bundlePending() || queryPending() || phase == null) return false;
        if (phase == NativeCookingHoldAction.Phase.START) {
            if (!idle() || message.updateSequence() <= invalidatedUpdate) return false;
        } else if (held == null || slot != held.slot() || heldPending.values().stream().anyMatch(p -> p.action.phase() == phase)) {
            return false;
        }
        if (requestSequence == Long.MAX_VALUE) {
            retire();
            return false;
        }
        NativeCookingControl source = phase == NativeCookingHoldAction.Phase.START
                ? NativeCookingControl.forMessage(message, NativeCookingControl.Mode.ACTIVATE) : held.source();
        NativeCookingHoldAction next = new NativeCookingHoldAction(source, slot, phase, quantity, ++requestSequence);
        heldPending.put(next.requestSequence(), new HeldPending(next, clock.getAsLong()));
        if (phase == NativeCookingHoldAction.Phase.START) {
            held = next;
            heldReleaseSource = next;
            heldRejected = false;
        }
        dispatching = true;
        try {
            destination.accept(next);
            return true;
        } catch (RuntimeException exception) {
            retire();
            throw exception;
        } finally {
            dispatching = false;
        }
    }

    boolean result(NativeCookingHoldResult result) {
        if (expired()) {
            retire();
            return false;
        }
        NativeCookingHoldAction action = result.action();
        HeldPending active = heldPending.get(action.requestSequence());
        if (active == null || !active.action.equals(action)) return false;
        heldPending.remove(action.requestSequence());
        if (!result.accepted()) heldRejected = true;
        // An accepted START keeps the hold open; any other answered phase, or a rejection, ends it
        // and invalidates its frame.
        if (!result.accepted() || action.phase() != NativeCookingHoldAction.Phase.START) {
            held = null;
            heldReleaseSource = null;
            invalidatedUpdate = Math.max(invalidatedUpdate, action.source().updateSequence());
        }
        return true;
    }

    boolean holding() {
        return held != null;
    }

    boolean holdPending() {
        return !heldPending.isEmpty();
    }

    boolean holdRejected() {
        return heldRejected;
    }

    /**
     * Subtracting times, rather than comparing them, keeps the check right if the clock value
     * wraps.
     */
    boolean expired() {
        long now = clock.getAsLong();
        return retired
                || sourcePending() && now - sourceSentAt >= RESPONSE_TIMEOUT_NANOS
                || bundlePending() && now - bundleSentAt >= RESPONSE_TIMEOUT_NANOS
                || queryPending() && now - querySentAt >= RESPONSE_TIMEOUT_NANOS
                || pending.values().stream().anyMatch(action -> now - action.sentAt >= RESPONSE_TIMEOUT_NANOS)
                || heldPending.values().stream().anyMatch(action -> now - action.sentAt >= RESPONSE_TIMEOUT_NANOS);
    }

    boolean idle() {
        // Idle means nothing is in flight, awaited, drawing, gesturing or held, and nothing has
        // timed out.
        return !expired() && !sourcePending() && !sourceDrawing && !bundlePending() && gesture == null
                && pending.isEmpty() && !queryPending() && held == null && heldPending.isEmpty();
    }

    boolean cancel(Consumer<NativeCookingAction> destination) {
        return cancel(destination, null);
    }

    boolean cancel(Consumer<NativeCookingAction> destination, Consumer<NativeCookingHoldAction> heldDestination) {
        return cancel(destination, heldDestination, null);
    }

    /**
     * At most one release is sent, tried in order: a recorded draw (when sourceDestination is
     * given), then a hold (when heldDestination is given), then a PRIMARY press. Every path
     * retires the instance, and it returns true only if something was sent.
     */
    boolean cancel(Consumer<NativeCookingAction> destination, Consumer<NativeCookingHoldAction> heldDestination, Consumer<NativeCookingSourceAction> sourceDestination) {
        NativeCookingSourceAction foreignSource = sourceRelease;
        // The RETIRE needs one more sequence number, so with the counter exhausted the draw is
        // skipped.
        if (foreignSource != null && sourceDestination != null && requestSequence != Long.MAX_VALUE) {
            sourceRelease = null;
            NativeCookingSourceAction retired = new NativeCookingSourceAction(
                    foreignSource.source(), foreignSource.sourceSlot(), foreignSource.destinationSlot(),
                    foreignSource.quantity(), NativeCookingSourceAction.Kind.RETIRE, ++requestSequence
            );
            // Retiring before the consumer runs means a throwing consumer still leaves the
            // instance retired.
            retire();
            sourceDestination.accept(retired);
            return true;
        }
        NativeCookingHoldAction heldSource = heldReleaseSource;
        if (heldSource != null && heldDestination != null && requestSequence != Long.MAX_VALUE) {
            NativeCookingHoldAction released = new NativeCookingHoldAction(
                    heldSource.source(), heldSource.slot(), NativeCookingHoldAction.Phase.RETIRE, 0, ++requestSequence
            );
            held = null;
            heldReleaseSource = null;
            retire();
            heldDestination.accept(released);
            return true;
        }
        retire();
        NativeCookingAction source = releaseSource;
        releaseSource = null;
        // With no recorded press this only retires and returns false.
        if (source == null || requestSequence == Long.MAX_VALUE) return false;
        NativeCookingAction release = new NativeCookingAction(source.menuId(), source.sequence(), source.updateSequence(),
                source.menuRevision(), source.inventoryRevision(), source.cursorRevision(), source.recipeId(),
                NativeCookingAction.Mode.PRIMARY, source.controllerInputMode(), 2, ++requestSequence);
        destination.accept(release);
        return true;
    }

    /**
     * The release sources and heldRejected survive retire, so cancel can still act after a timeout
     * or a failed send; retired is never reset.
     */
    void retire() {
        retired = true;
        pending.clear();
        heldPending.clear();
        held = null;
        query = null;
        queryAwaitingUpdate = 0L;
        bundle = null;
        bundleAwaitingUpdate = 0L;
        source = null;
        sourceAwaitingUpdate = 0L;
        sourceDrawing = false;
        commands = Map.of();
        clearGesture();
    }

    private void clearGesture() {
        // releaseSource is kept, so a press whose gesture ended can still be released by cancel.
        gesture = null;
        gestureCommands = Set.of();
        emitted.clear();
    }

    /**
     * An unanswered recipe action with the clock value at sending, which expired reads.
     */
    private record Pending(NativeCookingAction action, long sentAt) {
    }

    private record HeldPending(NativeCookingHoldAction action, long sentAt) {
    }

    /**
     * Key for emitted: one send of each mode and phase per gesture.
     */
    private record Event(NativeCookingAction.Mode mode, int eventPhase) {
    }

}
