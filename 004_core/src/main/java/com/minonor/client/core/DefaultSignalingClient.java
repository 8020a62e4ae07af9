/*
 * Turns local negotiation steps (SDP offer, SDP answer, ICE candidate and ICE completion) into
 * client signaling messages sent over a realtime connection. Each outgoing message is stamped with
 * a fresh id from the injected MessageIdSource. In the other direction, accept takes server
 * messages and passes only the four signaling kinds on to the inbound consumer.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Sends locally-authored signaling messages and forwards inbound signals to a consumer. */
public final class DefaultSignalingClient implements SignalingClient {
    private final RealtimeTransport.Connection connection;
    private final Consumer<RealtimeMessages.ServerMessage> inboundSignals;
    /**
     * next() is called once per outgoing message, so two sends never reuse an id unless the source
     * repeats one.
     */
    private final MessageIdSource ids;

    public DefaultSignalingClient(
            RealtimeTransport.Connection connection,
            Consumer<RealtimeMessages.ServerMessage> inboundSignals,
            MessageIdSource ids) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.inboundSignals = Objects.requireNonNull(inboundSignals, "inboundSignals");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    @Override
    public CompletableFuture<Void> offer(UUID negotiationId, UUID targetConnectionId, String sdp) {
        // Returns the connection's own send future, so completion and failure mean whatever the
        // transport defines.
        return connection.send(new RealtimeMessages.ClientSignalOffer(
                ids.next(), negotiationId, targetConnectionId, sdp));
    }

    @Override
    public CompletableFuture<Void> answer(UUID negotiationId, UUID targetConnectionId, String sdp) {
        return connection.send(new RealtimeMessages.ClientSignalAnswer(
                ids.next(), negotiationId, targetConnectionId, sdp));
    }

    @Override
    public CompletableFuture<Void> iceCandidate(
            UUID negotiationId,
            UUID targetConnectionId,
            String candidate,
            String sdpMid,
            Integer sdpMLineIndex) {
        return connection.send(new RealtimeMessages.ClientSignalIceCandidate(
                ids.next(), negotiationId, targetConnectionId, candidate, sdpMid, sdpMLineIndex));
    }

    @Override
    public CompletableFuture<Void> iceComplete(UUID negotiationId, UUID targetConnectionId) {
        return connection.send(new RealtimeMessages.ClientSignalIceComplete(
                ids.next(), negotiationId, targetConnectionId));
    }

    @Override
    public void accept(RealtimeMessages.ServerMessage message) {
        // Any server message other than the four signal types is silently dropped here.
        if ((Object) message instanceof RealtimeMessages.ServerSignalOffer
                || (Object) message instanceof RealtimeMessages.ServerSignalAnswer
                || (Object) message instanceof RealtimeMessages.ServerSignalIceCandidate
                || (Object) message instanceof RealtimeMessages.ServerSignalIceComplete) {
            inboundSignals.accept(message);
        }
    }

    @FunctionalInterface
    public interface MessageIdSource {
        UUID next();
    }
}
