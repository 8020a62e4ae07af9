/*
 * Defines the asynchronous contract for a realtime link to a server: connect opens a connection
 * tied to a session id, while connectSocial opens one without a session id, and each completes
 * later with a Connection. Incoming server messages and connection state changes go to the
 * supplied Listener, while the Connection sends client messages, reports its current
 * ConnectionState and closes.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface RealtimeTransport {
    CompletableFuture<Connection> connect(ServerProfile profile, AuthSession session, UUID sessionId,
                                          Listener listener);

    CompletableFuture<Connection> connectSocial(ServerProfile profile, AuthSession session,
                                                Listener listener);

    interface Listener {
        void onMessage(RealtimeMessages.ServerMessage message);
        void onStateChanged(ConnectionState state, String detail);
    }

    interface Connection extends AutoCloseable {
        CompletableFuture<Void> send(RealtimeMessages.ClientMessage message);
        ConnectionState state();
        @Override void close();
    }

    enum ConnectionState {
        CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED, ACCESS_REVOKED, FAILED
    }
}
