/*
 * Tracks which owner, menu and opening a native presentation belongs to. accept records a strictly
 * newer sequence for the open menu and marks the session active, current checks later calls
 * against that record, close ends the presentation but keeps the sequence, and clear also drops
 * the owner and sets the sequence back to 0.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

/**
 * Which menu of which play session a native presentation belongs to. Sequences only grow within a
 * session, so a message for an older opening is refused.
 */
final class NativeContainerSession<C, M> {
    private C owner;
    private M menu;
    private int open = -1;
    private long sequence;
    private boolean active;

    /**
     * Takes a newer sequence for the menu that is open now.
     */
    boolean accept(final C owner, final M menu, final int open, final int menuId, final long sequence) {
        // A sequence equal to the last one is refused too, so a repeated message is ignored; after
        // clear the next accepted sequence must be at least 1.
        if (owner == null || menu == null || open != menuId || sequence <= this.sequence) return false;
        this.owner = owner;
        this.menu = menu;
        this.open = open;
        this.sequence = sequence;
        this.active = true;
        return true;
    }

    boolean current(final C owner, final M menu, final int open) {
        // Owner and menu are compared by identity, so another menu object with the same open id is
        // not current.
        return this.active && owner != null && owner == this.owner && menu == this.menu && open == this.open;
    }

    long sequence() {
        return this.sequence;
    }

    /**
     * Forgets everything, including the sequence, for a new play session.
     */
    void clear() {
        this.close();
        this.owner = null;
        this.sequence = 0L;
    }

    /**
     * Ends the current presentation; the sequence is kept.
     */
    void close() {
        this.active = false;
        this.menu = null;
        this.open = -1;
    }
}
