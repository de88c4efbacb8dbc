package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;

/**
 * Holds the client-intent state shared by repeated item and block use.
 *
 * <p>An active air use turns targets into misses while held. Block use repeats after a delay, which is shorter for a
 * placement line.
 */
public final class ItemUseState {

    /**
     * Delays are in nanoseconds and are compared against the now arguments, so all callers must
     * use the same time unit. 200_000_000 ns is 200 ms.
     */
    private static final long AIR_DELAY_NANOS = 200_000_000L;
    private static final long BLOCK_DELAY_NANOS = 300_000_000L;
    private static final long LINE_DELAY_NANOS = 200_000_000L;

    private int releaseSlot = -1;
    private String releaseDefinition;
    private boolean airActive;
    private boolean airAttempted;
    private long airStartedAt;
    private boolean blockActive;
    private long blockStartedAt;
    private boolean blockDelayed;

    /**
     * True before any air attempt has been recorded. The comparison is strict: an attempt at
     * 1_000_000_000 blocks until now exceeds 1_200_000_000.
     */
    public boolean canAttempt(final long now) {
        return !this.airAttempted || now - this.airStartedAt > AIR_DELAY_NANOS;
    }

    /**
     * Returns whether the current press may produce an air-use packet. A main-hand press inside the air delay
     * without an active air use switches to block use instead.
     */
    public boolean admitAirUse(final long now, final InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return !this.airActive && !this.blockActive;
        }
        if (this.blockActive) {
            return false;
        }
        // Inside the air delay with no active air use, the press turns into block use instead of
        // sending another air packet.
        if (!this.canAttempt(now)) {
            if (!this.airActive) {
                this.blockActive = true;
            }
            return false;
        }
        this.recordAirUse(now);
        return true;
    }

    /**
     * Applies the result of an air use unless an air use is already active.
     */
    public void airResult(final boolean activeUse, final boolean retainedItem, final boolean retainsAirUse) {
        if (!this.airActive) {
            // && binds tighter than ||, so a retained item counts only when retainsAirUse is true.
            // Exactly one of airActive and blockActive ends up set.
            this.airActive = activeUse || retainedItem && retainsAirUse;
            this.blockActive = !this.airActive;
        }
    }

    /**
     * Admits a legacy main-hand use. Consumable food becomes an active air use, other food and block items switch to
     * block use, and all other items are admitted without recording an air attempt.
     */
    public boolean admitLegacyAirUse(final long now,
                                     final InteractionHand hand,
                                     final boolean active,
                                     final boolean blockPlacement,
                                     final boolean usableWhileBlocked) {
        if (hand != InteractionHand.MAIN_HAND) {
            return !this.airActive && !this.blockActive;
        }
        if (this.blockActive) {
            return false;
        }
        if (!this.canAttempt(now)) {
            if (!this.airActive && (active || blockPlacement)) {
                this.blockActive = true;
            }
            return false;
        }
        // Items that are neither active nor block placements fall through to true without
        // recording an attempt, so they never start the air delay.
        if (this.airActive || active || blockPlacement) {
            if (this.airActive || active && usableWhileBlocked) {
                this.airActive = true;
            } else {
                this.blockActive = true;
            }
            this.recordAirUse(now);
            return true;
        }
        return true;
    }

    /**
     * Starts an air attempt after block placement when nothing is active and the air delay has passed.
     */
    public boolean placedBlock(final long now, final boolean minigameContinuation) {
        if (this.airActive || this.blockActive || !minigameContinuation || !this.canAttempt(now)) {
            return false;
        }
        this.recordAirUse(now);
        return true;
    }

    private void recordAirUse(final long now) {
        this.airAttempted = true;
        this.airStartedAt = now;
    }

    /**
     * Without block use, an entity target inside the air delay becomes a miss. Main-hand block use keeps its target,
     * and an active air use ignores targets.
     */
    public HitResult.Type hitType(final long now, final HitResult.Type target, final InteractionHand hand) {
        // This check runs before the general rule, so an entity target inside the air delay is a
        // miss even when no use is active.
        if (!this.blockActive && target == HitResult.Type.ENTITY && !this.canAttempt(now)) {
            return HitResult.Type.MISS;
        }
        // With block use active, only the main hand keeps its target. The off hand gets MISS.
        return !this.airActive && (!this.blockActive || hand == InteractionHand.MAIN_HAND) ? target : HitResult.Type.MISS;
    }

    public void retainBlockUse() {
        if (!this.airActive) {
            this.blockActive = true;
        }
    }

    /**
     * Starts the delayed block-use cadence after a block use attempt.
     */
    public void attemptedBlock(final long now, final boolean activeUse) {
        // Once block use is running, only an activeUse restarts the delay timer.
        if (this.airActive || this.blockActive && !activeUse) {
            return;
        }
        this.blockStartedAt = now;
        this.blockDelayed = true;
        this.blockActive = true;
    }

    public boolean blockActive() {
        return this.blockActive;
    }

    public boolean repeatsFromFrames() {
        return this.airActive || this.blockActive;
    }

    public boolean frameReady(final long now, final boolean minigameContinuation) {
        // If blockDelayed is false, as after retainBlockUse, block use repeats at once. Otherwise
        // a placement line waits 200 ms and a plain block use waits 300 ms.
        return this.blockActive
                ? !this.blockDelayed || now - this.blockStartedAt > (minigameContinuation ? LINE_DELAY_NANOS : BLOCK_DELAY_NANOS)
                : this.canAttempt(now) && this.airActive;
    }

    public void cancelPlacement() {
        this.blockActive = false;
        this.blockDelayed = false;
    }

    public void armRelease(final int slot, final String definition) {
        this.releaseSlot = slot;
        this.releaseDefinition = definition;
    }

    /** Consumes the armed release; it matches only for the same slot and definition. */
    public boolean takeRelease(final int slot, final String definition) {
        // A null armed definition never matches. The armed release is cleared whether or not it
        // matches.
        final boolean match = this.releaseDefinition != null
                && this.releaseSlot == slot
                && this.releaseDefinition.equals(definition);
        this.releaseSlot = -1;
        this.releaseDefinition = null;
        return match;
    }

    public void release() {
        this.airActive = false;
        this.cancelPlacement();
    }

    /**
     * Unlike release(), this also forgets the last air attempt, so the next press is not held back
     * by the air delay.
     */
    public void clear() {
        this.release();
        this.airAttempted = false;
        this.releaseSlot = -1;
        this.releaseDefinition = null;
    }

}
