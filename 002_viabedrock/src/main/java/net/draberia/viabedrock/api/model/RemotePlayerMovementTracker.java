/*
 * Queues received remote movements in arrival order. Each one is released only to a consume call
 * whose entity id, target, uuid and lifetime all match it.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayDeque;
import java.util.UUID;

public final class RemotePlayerMovementTracker {

    private static final int MAX_PENDING = 256;

    private final ArrayDeque<RemotePlayerMovement> pending = new ArrayDeque<>();
    private boolean disabled;

    public void accept(final RemotePlayerMovement movement) {
        if (this.disabled) {
            return;
        }
        // When 256 movements are already queued, the queue and the new movement are dropped.
        // Further accepts are ignored until clear.
        if (this.pending.size() == MAX_PENDING) {
            this.pending.clear();
            this.disabled = true;
            return;
        }
        this.pending.addLast(movement);
    }

    public RemotePlayerMovement consume(final int entityId, final RemotePlayerMovement.JavaTarget target, final UUID uuid, final UUID lifetime) {
        final RemotePlayerMovement next = this.pending.pollFirst();
        if (next == null) {
            return null;
        }
        // A mismatch discards the polled movement and everything still queued.
        if (next.entityId() != entityId || !next.javaTarget().equals(target) || !next.uuid().equals(uuid) || !next.lifetime().equals(lifetime)) {
            this.pending.clear();
            return null;
        }
        return next;
    }

    public void clear() {
        this.pending.clear();
        this.disabled = false;
    }
}
