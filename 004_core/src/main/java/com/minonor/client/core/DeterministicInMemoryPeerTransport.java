package com.minonor.client.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Deterministic paired transport for integration tests; delivery is synchronous and explicit. */
public final class DeterministicInMemoryPeerTransport implements PeerTransport {
    public record Pair(PeerTransport left, PeerTransport right) {
    }

    private final Bus bus;
    private final UUID localConnectionId;

    private DeterministicInMemoryPeerTransport(Bus bus, UUID localConnectionId) {
        this.bus = bus;
        this.localConnectionId = localConnectionId;
    }

    public static Pair pair(UUID leftId, UUID rightId) {
        Bus bus = new Bus();
        return new Pair(
                new DeterministicInMemoryPeerTransport(bus, leftId),
                new DeterministicInMemoryPeerTransport(bus, rightId));
    }

    @Override
    public CompletableFuture<Session> connect(UUID remoteConnectionId, Listener listener) {
        Objects.requireNonNull(remoteConnectionId, "remoteConnectionId");
        Objects.requireNonNull(listener, "listener");
        InMemorySession session = new InMemorySession(remoteConnectionId, listener);
        bus.register(localConnectionId, session);
        return CompletableFuture.completedFuture(session);
    }

    private final class InMemorySession implements Session {
        private final UUID remoteConnectionId;
        private final Listener listener;
        private boolean closed;

        private InMemorySession(UUID remoteConnectionId, Listener listener) {
            this.remoteConnectionId = remoteConnectionId;
            this.listener = listener;
        }

        @Override
        public UUID remoteConnectionId() {
            return remoteConnectionId;
        }

        @Override
        public CompletableFuture<Void> send(byte[] payload) {
            if (closed) {
                CompletableFuture<Void> result = new CompletableFuture<>();
                result.completeExceptionally(new IllegalStateException("peer session is closed"));
                return result;
            }
            bus.deliver(remoteConnectionId, Arrays.copyOf(payload, payload.length));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void close() {
            if (!closed) {
                closed = true;
                bus.unregister(localConnectionId, this);
                listener.onClosed();
            }
        }

        private void receive(byte[] payload) {
            if (!closed) {
                listener.onBytes(Arrays.copyOf(payload, payload.length));
            }
        }
    }

    private static final class Bus {
        private final Map<UUID, InMemorySession> sessions = new LinkedHashMap<>();

        synchronized void register(UUID id, InMemorySession session) {
            if (sessions.putIfAbsent(id, session) != null) {
                throw new IllegalStateException("a test peer is already connected with id " + id);
            }
        }

        synchronized void unregister(UUID id, InMemorySession session) {
            sessions.remove(id, session);
        }

        synchronized void deliver(UUID id, byte[] payload) {
            InMemorySession target = sessions.get(id);
            if (target == null) {
                throw new IllegalStateException("target test peer is not connected");
            }
            target.receive(payload);
        }
    }
}
