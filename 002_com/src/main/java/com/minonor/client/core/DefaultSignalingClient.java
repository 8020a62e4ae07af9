package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/** Sends WebRTC signaling messages over a realtime connection and forwards inbound signals. */
public final class DefaultSignalingClient implements SignalingClient {
    private final RealtimeTransport.Connection connection;
    private final Consumer<RealtimeMessages.ServerMessage> inboundSignals;
    private final MessageIdSource ids;

    public DefaultSignalingClient(RealtimeTransport.Connection connection,
                                  Consumer<RealtimeMessages.ServerMessage> inboundSignals,
                                  MessageIdSource ids) {
        this.connection = Objects.requireNonNull(connection, "connection");
        this.inboundSignals = Objects.requireNonNull(inboundSignals, "inboundSignals");
        this.ids = Objects.requireNonNull(ids, "ids");
    }

    @Override
    public CompletableFuture<Void> offer(UUID sessionId, UUID recipientId, String sdp) {
        return connection.send(new RealtimeMessages.ClientSignalOffer(ids.next(), sessionId, recipientId, sdp));
    }

    @Override
    public CompletableFuture<Void> answer(UUID sessionId, UUID recipientId, String sdp) {
        return connection.send(new RealtimeMessages.ClientSignalAnswer(ids.next(), sessionId, recipientId, sdp));
    }

    @Override
    public CompletableFuture<Void> iceCandidate(UUID sessionId, UUID recipientId, String candidate,
                                                String sdpMid, Integer sdpMLineIndex) {
        return connection.send(new RealtimeMessages.ClientSignalIceCandidate(
                ids.next(), sessionId, recipientId, candidate, sdpMid, sdpMLineIndex));
    }

    @Override
    public CompletableFuture<Void> iceComplete(UUID sessionId, UUID recipientId) {
        return connection.send(new RealtimeMessages.ClientSignalIceComplete(ids.next(), sessionId, recipientId));
    }

    @Override
    public void accept(RealtimeMessages.ServerMessage message) {
        if (message instanceof RealtimeMessages.ServerSignalOffer
                || message instanceof RealtimeMessages.ServerSignalAnswer
                || message instanceof RealtimeMessages.ServerSignalIceCandidate
                || message instanceof RealtimeMessages.ServerSignalIceComplete) {
            // Only signaling messages are forwarded; everything else is ignored.
            inboundSignals.accept(message);
        }
    }

    @FunctionalInterface
    public interface MessageIdSource {
        UUID next();
    }
}
