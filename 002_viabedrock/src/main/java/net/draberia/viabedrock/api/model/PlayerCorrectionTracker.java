/*
 * Holds the corrections announced through accept until the matching Java position packet is
 * handled, with one queue per target. consumePlayer matches by teleport id, and consumeVehicle
 * matches by exact position and rotation. Both always remove the head, so each correction is used
 * at most once. A wrong match resets its queue rather than leaving stale entries to match later
 * packets. clear empties both queues together.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayDeque;

import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * Two FIFOs of announced corrections, one for the player and one for its vehicle, matched in
 * order against the Java position packets the translator sends for them.
 */
public final class PlayerCorrectionTracker {

    /**
     * Per-queue cap. Reaching it empties the whole queue instead of evicting only the oldest
     * entry.
     */
    private static final int MAX_PENDING = 256;

    private final ArrayDeque<PlayerCorrection> player = new ArrayDeque<>();
    private final ArrayDeque<PlayerCorrection> vehicle = new ArrayDeque<>();

    /**
     * A queue that reaches 256 pending corrections is emptied, dropping this one too.
     */
    public void accept(final PlayerCorrection correction) {
        final ArrayDeque<PlayerCorrection> queue = correction.vehicle() ? this.vehicle : this.player;
        if (queue.size() == MAX_PENDING) {
            queue.clear();
            return;
        }
        queue.addLast(correction);
    }

    /**
     * Takes the head player correction when it carries this teleport id. A mismatch discards all
     * pending player corrections, since the packets they announced were not seen in order.
     */
    public PlayerCorrection consumePlayer(final int teleportId) {
        // The head is polled before the comparison, so a mismatched head is discarded along with
        // the rest of the queue.
        final PlayerCorrection next = this.player.pollFirst();
        if (next == null) return null;
        if (next.teleportId() != teleportId) {
            this.player.clear();
            return null;
        }
        return next;
    }

    /**
     * Takes the head vehicle correction when its Java position, yaw and pitch are exactly the ones
     * of the vehicle move; a mismatch discards all pending vehicle corrections.
     */
    public PlayerCorrection consumeVehicle(final Position3f position, final float yRot, final float xRot) {
        final PlayerCorrection next = this.vehicle.pollFirst();
        if (next == null) return null;
        // Float.compare treats -0.0 and 0.0 as different and NaN as equal to NaN, so yaw and pitch
        // must be bit-for-bit the announced ones. Pitch is taken from rotation().x(), while yaw
        // comes from javaYaw().
        if (!next.javaPosition().equals(position) || Float.compare(next.javaYaw(), yRot) != 0 || Float.compare(next.rotation().x(), xRot) != 0) {
            this.vehicle.clear();
            return null;
        }
        return next;
    }

    public void clear() {
        this.player.clear();
        this.vehicle.clear();
    }
}
