/*
 * Tracks whether a teleport arrived in the current tick so travel can be skipped for that tick.
 * markTeleported sets the flag, skipsTravel reads it during the tick and runTick clears it once
 * the tick ends; capture exposes the flag to the physical replay state together with a setter that
 * restores it.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalState;

/// Skips travel for the tick in which a teleport arrived.
public final class BedrockTeleportTravel {
    private boolean teleported;

    public void markTeleported() {
        teleported = true;
    }

    public boolean skipsTravel() {
        return teleported;
    }

    public void runTick(final Runnable tick) {
        try {
            tick.run();
        } finally {
            // Clearing in finally resets the flag even when the tick throws, so a teleport cannot
            // skip travel in a later tick.
            teleported = false;
        }
    }

    public void capture(final PhysicalState.Builder state) {
        // The lambda lets the replay state write a captured value back into this flag.
        state.capture(Field.TELEPORTED, this.teleported, value -> this.teleported = value);
    }

    private enum Field {
        TELEPORTED
    }
}
