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
import java.util.stream.Collectors;

/** Assembles presence snapshots and join/leave deltas into the current set of connections. */
public final class PresenceState {
    private final Map<UUID, RealtimeMessages.ConnectionPresence> connections = new LinkedHashMap<>();

    public synchronized void accept(RealtimeMessages.PresenceSnapshot snapshot) {
        connections.clear();
        snapshot.connections().forEach(connection -> connections.put(connection.connectionId(), connection));
    }

    public synchronized void accept(RealtimeMessages.PresenceJoined event) {
        connections.put(event.connection().connectionId(), event.connection());
    }

    public synchronized void accept(RealtimeMessages.PresenceLeft event) {
        connections.remove(event.connectionId());
    }

    public synchronized List<RealtimeMessages.ConnectionPresence> connections() {
        return Collections.unmodifiableList(connections.values().stream()
                .sorted(Comparator.comparing(RealtimeMessages.ConnectionPresence::displayName).thenComparing(RealtimeMessages.ConnectionPresence::connectionId))
                .collect(Collectors.toList()));
    }

    /** Drops connections last seen before {@code now} minus {@code maximumAge}. */
    public synchronized void expireBefore(Instant now, Duration maximumAge) {
        Instant oldest = now.minus(maximumAge);
        connections.values().removeIf(connection -> connection.lastSeenAt().isBefore(oldest));
    }
}
