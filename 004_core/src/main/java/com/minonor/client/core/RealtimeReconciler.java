package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Buffers live events until the authoritative snapshot already being fetched is known. */
public final class RealtimeReconciler {
    private final List<RealtimeMessages.ResourceInvalidated> buffered = new ArrayList<>();
    private boolean fullResync;

    public synchronized void accept(RealtimeMessages.ServerMessage message) {
        if (message instanceof RealtimeMessages.ResourceInvalidated invalidated) buffered.add(invalidated);
        if (message instanceof RealtimeMessages.ResyncRequired) fullResync = true;
    }

    public synchronized Reconciliation reconcile(Map<UUID, Long> fetchedVersions) {
        Set<UUID> refetch = new LinkedHashSet<>();
        for (RealtimeMessages.ResourceInvalidated event : buffered) {
            if (event.resourceVersion() > fetchedVersions.getOrDefault(event.resourceId(), 0L)) {
                refetch.add(event.resourceId());
            }
        }
        Reconciliation result = new Reconciliation(fullResync, List.copyOf(refetch));
        buffered.clear();
        fullResync = false;
        return result;
    }

    public record Reconciliation(boolean fullResync, List<UUID> resourceIdsToRefetch) {}
}
