/*
 * Holds the latest FogState together with a generation counter. begin resets the state to EMPTY
 * and returns a new generation, and accept stores a state only when its generation is the current
 * one, so receivers from earlier connections cannot overwrite it.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import net.draberia.viabedrock.api.model.FogState;

final class FogSession {
    private long generation;
    private FogState snapshot = FogState.EMPTY;

    long begin() {
        snapshot = FogState.EMPTY;
        return ++generation;
    }

    boolean accept(final long generation, final FogState snapshot) {
        if (generation != this.generation) return false;
        this.snapshot = snapshot;
        return true;
    }

    void clear() {
        // Clearing also bumps the generation, so a receiver left from the closed connection cannot
        // refill the session.
        begin();
    }

    FogState snapshot() {
        return snapshot;
    }
}
