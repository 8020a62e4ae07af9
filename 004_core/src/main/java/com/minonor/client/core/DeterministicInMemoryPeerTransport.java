/*
 * Provides two loopback PeerTransport endpoints that share one Bus and deliver byte payloads
 * synchronously, on the sender's thread, in call order. connect registers a new session on the bus
 * under the endpoint's local id. A send on that session looks up the session registered under its
 * remote id and calls that session's listener directly. Both sides must connect, each naming the
 * other's id, before either sends, or delivery throws. Payloads are copied on send and again on
 * receive, so the two sides never share an array.
 */
package com.minonor.client.core;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Two independently connected endpoints with FIFO in-memory delivery.
 *
 * <p>Each endpoint registers its local connection identity on a shared bus when it connects.
 */
public final class DeterministicInMemoryPeerTransport implements PeerTransport {
    private final Bus bus;
    private final UUID localConnectionId;

    /**
     * Only pair creates endpoints, which guarantees that both share one bus.
     */
    private DeterministicInMemoryPeerTransport(Bus bus, UUID localConnectionId) {
        this.bus = bus;
        this.localConnectionId = localConnectionId;
    }

    /** Creates one shared bus and one endpoint using each requested local connection identity. */
    public static Pair pair(UUID firstConnectionId, UUID secondConnectionId) {
        Bus bus = new Bus();
        return new Pair(
                new DeterministicInMemoryPeerTransport(bus, firstConnectionId),
                new DeterministicInMemoryPeerTransport(bus, secondConnectionId)
        );
    }

    @Override
    public CompletableFuture<Session> connect(UUID remoteConnectionId, Listener listener) {
        Objects.requireNonNull(remoteConnectionId, "remoteConnectionId");
        Objects.requireNonNull(listener, "listener");
        InMemorySession session = new InMemorySession(remoteConnectionId, listener);
        // Throws if this endpoint's id already has an open session, so an endpoint can connect
        // again only after its session is closed.
        bus.register(localConnectionId, session);
        return CompletableFuture.completedFuture(session);
    }

    /** The two loopback endpoints. */
    public record Pair(PeerTransport left, PeerTransport right) {}

    private final class InMemorySession implements Session {
        private final UUID remoteConnectionId;
        private final Listener listener;
        /**
         * Once set, send fails and incoming payloads are dropped.
         */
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
            // A closed session reports the failure through the returned future instead of
            // throwing.
            if (closed) {
                CompletableFuture<Void> future = new CompletableFuture<>();
                future.completeExceptionally(new IllegalStateException("peer session is closed"));
                return future;
            }
            // Unlike the closed case, a missing target peer throws straight out of send.
            // Exceptions from the remote listener also propagate back to the sender.
            bus.deliver(remoteConnectionId, Arrays.copyOf(payload, payload.length));
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void close() {
            // Repeat calls do nothing. Only the local listener is told of the close; the remote
            // side gets no notice.
            if (!closed) {
                closed = true;
                bus.unregister(localConnectionId, this);
                listener.onClosed();
            }
        }

        /**
         * Runs on the sender's thread while the bus lock is held.
         */
        private void receive(byte[] payload) {
            if (!closed) {
                listener.onBytes(Arrays.copyOf(payload, payload.length));
            }
        }
    }

    private static final class Bus {
        private final Map<UUID, InMemorySession> sessions = new LinkedHashMap<>();

        synchronized void register(UUID connectionId, InMemorySession session) {
            InMemorySession previous = sessions.putIfAbsent(connectionId, session);
            if (previous != null) {
                throw new IllegalStateException("a test peer is already connected with id " + connectionId);
            }
        }

        synchronized void unregister(UUID connectionId, InMemorySession session) {
            // Two-argument remove deletes the entry only if it still maps to this session, so a
            // stale session cannot evict a newer one with the same id.
            sessions.remove(connectionId, session);
        }

        synchronized void deliver(UUID connectionId, byte[] payload) {
            // The lock is held through target.receive, so deliveries are serialised across both
            // endpoints.
            InMemorySession target = sessions.get(connectionId);
            if (target == null) {
                throw new IllegalStateException("target test peer is not connected");
            }
            target.receive(payload);
        }
    }
}
