/*
 * Collects resource invalidations and resync requests from the realtime stream, then on reconcile
 * compares them against snapshot versions to list which resources to refetch, resetting its buffer
 * each time.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Buffers invalidations and discards those already covered by snapshot versions.
 * A resync request flags that a full fetch is required.
 */
public final class RealtimeReconciler {
    private final List<RealtimeMessages.ResourceInvalidated> buffered = new ArrayList<>();
    private boolean fullResync;

    public synchronized void accept(RealtimeMessages.ServerMessage message) {
        if (message instanceof RealtimeMessages.ResourceInvalidated invalidation) {
            // Messages of any other type are ignored.
            buffered.add(invalidation);
        }
        if (message instanceof RealtimeMessages.ResyncRequired) {
            fullResync = true;
        }
    }

    public synchronized Reconciliation reconcile(Map<UUID, Long> snapshotVersions) {
        Set<UUID> refetch = new LinkedHashSet<>();
        for (RealtimeMessages.ResourceInvalidated invalidation : buffered) {
            // A resource absent from the snapshot counts as version 0, e.g. invalidation version 7
            // against snapshot 5 is refetched, against snapshot 7 it is not.
            long snapshot = snapshotVersions.getOrDefault(invalidation.resourceId(), 0L);
            if (invalidation.resourceVersion() > snapshot) refetch.add(invalidation.resourceId());
        }
        Reconciliation result = new Reconciliation(fullResync, List.copyOf(refetch));
        // Clearing after each call means the next reconcile reports only messages accepted since
        // this one.
        buffered.clear();
        fullResync = false;
        return result;
    }

    public record Reconciliation(boolean fullResync, List<UUID> resourceIdsToRefetch) {}
}
