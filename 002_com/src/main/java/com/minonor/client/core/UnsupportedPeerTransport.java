package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class UnsupportedPeerTransport implements PeerTransport {
    @Override
    public CompletableFuture<Session> connect(UUID peerId, Listener listener) {
        CompletableFuture<Session> result = new CompletableFuture<>();
        result.completeExceptionally(new UnsupportedOperationException(
                "Native WebRTC data channels are disabled pending the compatibility ADR"));
        return result;
    }
}
