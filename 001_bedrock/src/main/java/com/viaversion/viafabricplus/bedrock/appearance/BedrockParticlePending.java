/*
 * Caps how many particle preparations run together with a semaphore; acquire returns false at once
 * when every slot is taken, and each successful acquire needs one release.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.concurrent.Semaphore;

/**
 * A fixed number of slots for particle preparations running at once; acquiring never waits.
 */
final class BedrockParticlePending {
    private final Semaphore slots;

    BedrockParticlePending(final int slots) {
        this.slots = new Semaphore(slots);
    }

    boolean acquire() {
        return this.slots.tryAcquire();
    }

    void release() {
        this.slots.release();
    }
}
