/*
 * Follows which screen and menu an owner has installed, and the opening number used to bridge
 * them. Opening numbers come from `sequence`, which `begin` and `clear` never reset, so they keep
 * rising across owners. `begin` must set the owner first; `installed` and `request` are ignored
 * for any other owner. Closes are reported with the previous opening. `ready` and `close` act only
 * when given the current opening.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;

/**
 * Tracks the installed player inventory screen of one owner and the opening it was bridged with.
 */
final class PlayerInventoryScreenLifecycle<O, S, M> {
    private O owner;
    private S screen;
    private M menu;
    private long sequence;
    private long opening;
    private boolean bridged;
    /**
     * True after `request` sent an open that has not yet been confirmed through `ready`.
     */
    private boolean pending;

    void begin(final O owner) {
        this.owner = owner;
        this.screen = null;
        this.menu = null;
        this.opening = 0L;
        this.bridged = false;
        this.pending = false;
    }

    void installed(
        final O owner, final S screen, final M menu, final boolean sameLogical,
        final boolean bridge, final Consumer<PlayerInventoryScreenRequest> send, final Runnable legacyOpen
    ) {
        // A null owner, a foreign owner, or the same screen and menu changes nothing.
        if (owner == null || owner != this.owner || this.screen == screen && this.menu == menu) {
            return;
        }
        if (sameLogical && this.screen != null && screen != null && this.menu == menu) {
            // Same menu behind a new screen: swap the screen and keep the current opening.
            this.screen = screen;
            return;
        }
        final long previous = this.opening;
        // A close is sent only if the old screen was bridged and the bridge is still available
        // now.
        final boolean closeAccepted = this.screen != null && this.bridged && bridge;
        this.screen = null;
        this.menu = null;
        this.opening = 0L;
        this.bridged = false;
        this.pending = false;
        if (closeAccepted) {
            send.accept(new PlayerInventoryScreenRequest(previous, false));
        }
        if (screen == null) {
            return;
        }
        this.screen = screen;
        this.menu = menu;
        // A fresh opening number; for example, after openings 1 and 2 the next screen gets 3.
        this.opening = this.sequence = Math.incrementExact(this.sequence);
        this.bridged = bridge;
        if (bridge) {
            send.accept(new PlayerInventoryScreenRequest(this.opening, true));
        } else {
            legacyOpen.run();
        }
    }

    /**
     * Returns the screen the caller should close, or null when the owner, the bridged flag or the
     * opening does not match. State is reset before returning.
     */
    S close(final O owner, final long opening) {
        if (owner != this.owner || !this.bridged || opening != this.opening) {
            return null;
        }
        final S close = this.screen;
        this.screen = null;
        this.menu = null;
        this.opening = 0L;
        this.bridged = false;
        this.pending = false;
        return close;
    }

    void request(
        final O owner, final S screen, final M menu,
        final Consumer<PlayerInventoryScreenRequest> send
    ) {
        if (owner != this.owner) {
            return;
        }
        // While waiting for confirmation, the same opening is sent again instead of a new one.
        if (this.pending) {
            send.accept(new PlayerInventoryScreenRequest(this.opening, true));
            return;
        }
        // `pending` becomes true only if a screen was installed with the bridge. A null screen
        // leaves `bridged` false.
        this.installed(owner, screen, menu, false, true, send, () -> {
        });
        this.pending = this.bridged;
    }

    boolean pending(final O owner) {
        return owner == this.owner && this.pending;
    }

    S pendingScreen(final O owner) {
        return this.pending(owner) ? this.screen : null;
    }

    /**
     * Returns the screen only once for the pending opening, then clears `pending`.
     */
    S ready(final O owner, final long opening) {
        if (!this.pending(owner) || !this.bridged || opening != this.opening) {
            return null;
        }
        this.pending = false;
        return this.screen;
    }

    /** Closes the bridged screen once the bridge becomes unavailable. */
    S capability(final O owner, final boolean bridge) {
        return !bridge && this.bridged ? this.close(owner, this.opening) : null;
    }

    /**
     * Returns 0 unless this owner's bridged menu is the one given.
     */
    long opening(final O owner, final M menu) {
        return owner == this.owner && menu == this.menu && this.bridged ? this.opening : 0L;
    }

    void clear(final O owner) {
        if (owner == this.owner) {
            this.begin(null);
        }
    }
}
