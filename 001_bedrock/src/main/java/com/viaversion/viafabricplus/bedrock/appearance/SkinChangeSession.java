/*
 * Tracks at most one outstanding skin change, identified by its owner object and request UUID, and
 * exposes it as a future of success or failure. Starting a new request fails the previous one, and
 * a disconnect fails the owner's pending request. Unanswered requests fail after a timeout, and
 * every completion path clears the slot. All state access is synchronized on the session.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/// Correlates skin change results with the owner and request that started them.
final class SkinChangeSession<O> {
    /**
     * The single in-flight request, or `null` when none is pending.
     */
    private Pending<O> pending;

    synchronized CompletableFuture<Boolean> begin(
        final O owner,
        final UUID request
    ) {
        final Pending<O> previous = pending;
        final Pending<O> next = new Pending<>(owner, request, new CompletableFuture<>());
        pending = next;
        if (previous != null) {
            // A superseded request is resolved as `false`, so whoever awaits it is never left
            // hanging.
            previous.confirmation().complete(false);
        }
        // An unanswered request counts as failed after 45 seconds.
        next.confirmation().completeOnTimeout(false, 45, TimeUnit.SECONDS);
        // Whichever way the future finishes (answer, timeout, replacement or disconnect), this
        // clears the slot, but only if it still holds this same request.
        next.confirmation().whenComplete((result, error) -> remove(next));
        return next.confirmation();
    }

    synchronized void complete(final O owner, final UUID request, final boolean confirmed) {
        final Pending<O> current = pending;
        // Owners are compared by identity, so results from another owner or for an older request
        // UUID are silently ignored.
        if (current == null || current.owner() != owner || !current.request().equals(request)) {
            return;
        }
        pending = null;
        current.confirmation().complete(confirmed);
    }

    synchronized void disconnect(final O owner) {
        // Only the disconnecting owner's own pending request is failed. A request belonging to
        // another owner is left alone.
        if (pending == null || pending.owner() != owner) {
            return;
        }
        final Pending<O> previous = pending;
        pending = null;
        previous.confirmation().complete(false);
    }

    private synchronized void remove(final Pending<O> completed) {
        if (pending == completed) {
            pending = null;
        }
    }

    private record Pending<O>(O owner, UUID request, CompletableFuture<Boolean> confirmation) {
    }
}
