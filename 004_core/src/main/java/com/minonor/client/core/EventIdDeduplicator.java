package com.minonor.client.core;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Bounded set of recently seen event ids; once capacity is exceeded the
 * oldest inserted id is evicted first.
 */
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
