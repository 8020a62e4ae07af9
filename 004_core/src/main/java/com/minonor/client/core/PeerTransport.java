/*
 * Abstracts a byte link to another peer: connect takes a remote connection id and a Listener for
 * incoming bytes and closure, and asynchronously yields a Session for sending and closing.
 */
package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Narrow, pluggable peer connectivity. */
public interface PeerTransport {
    interface Listener {
        void onBytes(byte[] value);
        void onClosed();
    }

    interface Session extends AutoCloseable {
        UUID remoteConnectionId();
        CompletableFuture<Void> send(byte[] value);
        @Override void close();
    }

    CompletableFuture<Session> connect(UUID remoteConnectionId, Listener listener);
}
