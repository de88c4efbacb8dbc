/*
 * Tracks one container session and at most one held presentation per owner, comparing owners by
 * identity. begin creates the state and claim binds it to a menu. offer either returns a
 * presentation to show or parks it until contents arrive, and contents hands the parked one back.
 * tick expires a parked presentation and ends the claim once its menu is gone.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Per connection: which container opening a native presentation was claimed for, and a
 * presentation held back until the contents it waits for arrive. A held presentation expires
 * after a while, and leaving the menu ends the claim.
 */
final class NativeContainerPresentationController<C, M, P> {
    /**
     * How many ticks a held presentation lives: offered at tick 500 it expires at 600, and
     * contents arriving at 601 get nothing.
     */
    static final long HOLD_TICKS = 100L;
    /**
     * Identity keys, so two equal owners never share a state.
     */
    private final Map<C, State<C, M, P>> states = new IdentityHashMap<>();

    void begin(final C owner) {
        // Replaces any earlier state, dropping its claim and its held presentation.
        this.states.put(owner, new State<>());
    }

    boolean claim(final C owner, final M menu, final int containerId, final int menuId, final long sequence) {
        final State<C, M, P> state = this.states.get(owner);
        if (state == null || !state.session.accept(owner, menu, containerId, menuId, sequence)) return false;
        // A new claim discards any presentation held for the previous one.
        state.held = null;
        return true;
    }

    /**
     * Returns the presentation to show now, or null when it waits for contents (or no longer
     * matches the claim).
     */
    P offer(final C owner, final M menu, final int containerId, final long sequence, final boolean awaiting, final long ticks, final P presentation) {
        final State<C, M, P> state = this.states.get(owner);
        // A sequence that differs from the claim's means the offer belongs to an older claim.
        if (state == null || !state.session.current(owner, menu, containerId) || state.session.sequence() != sequence) return null;
        if (!awaiting) return presentation;
        state.held = presentation;
        state.expires = ticks + HOLD_TICKS;
        return null;
    }

    /**
     * The contents of the claimed menu arrived: releases the held presentation.
     */
    P contents(final C owner, final M menu, final int menuId, final long ticks) {
        final State<C, M, P> state = this.states.get(owner);
        if (state == null || state.held == null || !state.session.current(owner, menu, menuId) || ticks > state.expires) return null;
        final P held = state.held;
        state.held = null;
        return held;
    }

    void tick(final C owner, final M menu, final int containerId, final long ticks) {
        final State<C, M, P> state = owner == null ? null : this.states.get(owner);
        if (state == null) return;
        if (state.held != null && ticks > state.expires) state.held = null;
        // The claim ends once its menu is no longer open.
        if (!state.session.current(owner, menu, containerId)) {
            state.held = null;
            state.session.close();
        }
    }

    boolean current(final C owner, final M menu, final int containerId) {
        final State<C, M, P> state = this.states.get(owner);
        return state != null && state.session.current(owner, menu, containerId);
    }

    void clear(final C owner) {
        // After clearing, every call for this owner finds no state and returns null or false until
        // begin runs again.
        this.states.remove(owner);
    }

    private static final class State<C, M, P> {
        private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
        private P held;
        private long expires;
    }
}
