package com.minonor.client.core;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Bounds duplicate realtime events without letting one stream retain an unbounded identity set. */
public final class EventIdDeduplicator {
    private final int capacity;
    private final Set<UUID> seen = new LinkedHashSet<>();

    public EventIdDeduplicator() {
        this(512);
    }

    EventIdDeduplicator(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        this.capacity = capacity;
    }

    /** Returns {@code true} the first time an event identity is observed. */
    public synchronized boolean firstSeen(UUID eventId) {
        Objects.requireNonNull(eventId, "eventId");
        if (!seen.add(eventId)) {
            return false;
        }
        while (seen.size() > capacity) {
            seen.remove(seen.iterator().next());
        }
        return true;
    }
}
