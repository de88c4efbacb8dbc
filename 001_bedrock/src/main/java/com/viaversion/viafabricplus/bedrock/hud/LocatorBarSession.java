/*
 * Holds the latest snapshot under a generation counter, with every access synchronized on the
 * instance. A producer reads generation() before building a snapshot and passes it back to accept,
 * and clear() bumps the counter.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import net.draberia.viabedrock.api.model.LocatorBarSnapshot;

/**
 * The latest locator bar snapshot of the current connection. A snapshot read before a clear()
 * carries an older generation and is dropped.
 */
final class LocatorBarSession {
    private long generation;
    private LocatorBarSnapshot snapshot;

    synchronized long generation() {
        return this.generation;
    }

    synchronized void accept(final long generation, final LocatorBarSnapshot snapshot) {
        // Because of this compare, a snapshot started before clear() can never reappear after it.
        if (generation == this.generation) {
            this.snapshot = snapshot;
        }
    }

    synchronized LocatorBarSnapshot snapshot() {
        return this.snapshot;
    }

    synchronized void clear() {
        this.generation++;
        this.snapshot = null;
    }
}
