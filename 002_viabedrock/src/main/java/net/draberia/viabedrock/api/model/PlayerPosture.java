/*
 * Decides crawling and crouching step by step from the previous posture, the space around the
 * player and the input of the step. It also answers whether a posture slows movement input.
 * Instances are immutable; next returns a new posture and leaves this one unchanged.
 */
package net.draberia.viabedrock.api.model;

/**
 * The local player's posture. Only one of swimming, crawling and sneaking holds at a time.
 */
public record PlayerPosture(boolean swimming, boolean crawling, boolean sneaking) {

    public static final PlayerPosture STANDING = new PlayerPosture(false, false, false);

    /**
     * The next posture for the room around the player and this step's input. Swimming is decided
     * by the caller and kept. Flying or an exempt state (riding, spectating, gliding) never
     * crouches or crawls. Otherwise the player crawls where not even a crouching body fits (and
     * keeps crawling until it does), unless it could swim instead, and crouches when sneak is
     * held or a standing body does not fit.
     */
    public PlayerPosture next(final Space space, final Input input) {
        if (this.swimming) {
            return new PlayerPosture(true, false, false);
        }
        // In this branch sneaking follows the shift key alone, and it stays false while flying
        // even when shift is held.
        if (input.flying() || input.exempt()) {
            return new PlayerPosture(false, false, input.shift() && !input.flying());
        }
        // Only non-zero movement input in water counts as swimming instead. A player standing
        // still in water in a cramped space still crawls.
        final boolean swimsInstead = input.inWater() && input.inputLengthSquared() > 0.0F;
        final boolean crawling = input.crawlingAllowed() && !space.standing() && !space.sneaking() && !swimsInstead;
        // Example: a standing body does not fit, a crouching one does, and shift is released.
        // crawling is false because space.sneaking() is true, and sneaking is true because
        // !space.standing() holds. If neither body fits and crawling is allowed, crawling wins and
        // sneaking is false.
        return new PlayerPosture(false, crawling, !crawling && (input.shift() || !space.standing()));
    }

    /**
     * Crawling always slows input; crouching (or holding sneak) does on the ground, but not while
     * flying or in water.
     */
    public boolean slowsMovementInput(final boolean shift, final boolean flying, final boolean inWater) {
        // && binds tighter than ||, so crawling slows input regardless of flying or water. The
        // sneak branch needs not swimming, not flying and not in water.
        return this.crawling || !this.swimming && !flying && !inWater && (this.sneaking || shift);
    }

    /**
     * Whether a standing and a crouching body fit where the player is.
     */
    public record Space(boolean standing, boolean sneaking) {
    }

    public record Input(boolean shift, boolean flying, boolean exempt, boolean inWater, float inputLengthSquared, boolean crawlingAllowed) {
    }
}
