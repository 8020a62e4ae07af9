/*
 * Keeps the live set of connections keyed by connection id, fed by realtime presence messages: a
 * snapshot replaces the set, a join adds or overwrites, a leave removes. connections() returns a
 * sorted unmodifiable list, and expireBefore drops entries not seen recently.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class PresenceState {
    private final Map<UUID, RealtimeMessages.ConnectionPresence> connections = new LinkedHashMap<>();

    public synchronized void accept(RealtimeMessages.PresenceSnapshot snapshot) {
        // Clearing first drops connections the snapshot no longer lists; if an id appears twice,
        // the later entry wins.
        connections.clear();
        snapshot.connections().forEach(value -> connections.put(value.connectionId(), value));
    }

    public synchronized void accept(RealtimeMessages.PresenceJoined joined) {
        // A join for an id already held replaces its entry.
        connections.put(joined.connection().connectionId(), joined.connection());
    }

    public synchronized void accept(RealtimeMessages.PresenceLeft left) {
        connections.remove(left.connectionId());
    }

    public synchronized List<RealtimeMessages.ConnectionPresence> connections() {
        // Sorted by display name, with ties broken by connection id, so the order does not depend
        // on arrival order.
        return Collections.unmodifiableList(connections.values().stream()
                .sorted(Comparator
                        .comparing(RealtimeMessages.ConnectionPresence::displayName)
                        .thenComparing((Function<RealtimeMessages.ConnectionPresence, UUID>)
                                RealtimeMessages.ConnectionPresence::connectionId))
                .collect(Collectors.toList()));
    }

    public synchronized void expireBefore(Instant now, Duration gracePeriod) {
        Instant cutoff = now.minus(gracePeriod);
        // The comparison is strict, so an entry seen exactly at the cutoff stays: with now at
        // 12:00:00 and a 30 s grace, 11:59:30 is kept and 11:59:29 is removed.
        connections.values().removeIf(value -> value.lastSeenAt().isBefore(cutoff));
    }
}
