package com.minonor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.protocol.RealtimeMessages;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import org.junit.jupiter.api.Test;

class SignalingAndPeerTransportTest {

    @Test
    void signalingSendsOutboundAndForwardsOnlyInboundSignals() {
        List<RealtimeMessages.ClientMessage> sent = new ArrayList<>();
        RealtimeTransport.Connection connection = new RealtimeTransport.Connection() {
            @Override public CompletableFuture<Void> send(RealtimeMessages.ClientMessage message) {
                sent.add(message);
                return CompletableFuture.completedFuture(null);
            }
            @Override public RealtimeTransport.ConnectionState state() {
                return RealtimeTransport.ConnectionState.CONNECTED;
            }
            @Override public void close() {}
        };
        List<RealtimeMessages.ServerMessage> inbound = new ArrayList<>();
        var client = new DefaultSignalingClient(connection, inbound::add, UuidV7::next);
        UUID negotiation = UuidV7.next();
        UUID target = UuidV7.next();
        client.offer(negotiation, target, "v=0 offer").join();
        client.answer(negotiation, target, "v=0 answer").join();
        client.iceCandidate(negotiation, target, "candidate:1", "0", 0).join();
        client.iceComplete(negotiation, target).join();
        assertEquals(4, sent.size());
        var offer = assertInstanceOf(RealtimeMessages.ClientSignalOffer.class, sent.get(0));
        assertEquals(List.of(negotiation, target, "v=0 offer"),
                List.of(offer.negotiationId(), offer.targetConnectionId(), offer.sdp()));
        assertEquals("v=0 answer", assertInstanceOf(RealtimeMessages.ClientSignalAnswer.class, sent.get(1)).sdp());
        var ice = assertInstanceOf(RealtimeMessages.ClientSignalIceCandidate.class, sent.get(2));
        assertEquals(List.of("candidate:1", "0", 0), List.of(ice.candidate(), ice.sdpMid(), ice.sdpMLineIndex()));
        assertEquals(target, assertInstanceOf(RealtimeMessages.ClientSignalIceComplete.class, sent.get(3))
                .targetConnectionId());

        UUID sender = UuidV7.next();
        UUID user = UuidV7.next();
        List<RealtimeMessages.ServerMessage> signals = List.of(
                new RealtimeMessages.ServerSignalOffer(UuidV7.next(), negotiation, target, sender, user, "o"),
                new RealtimeMessages.ServerSignalAnswer(UuidV7.next(), negotiation, target, sender, user, "a"),
                new RealtimeMessages.ServerSignalIceCandidate(UuidV7.next(), negotiation, target, sender, user,
                        "candidate:2", null, null),
                new RealtimeMessages.ServerSignalIceComplete(UuidV7.next(), negotiation, target, sender, user));
        client.accept(new RealtimeMessages.SessionHeartbeatAck(UuidV7.next(), Instant.now()));
        signals.forEach(client::accept);
        client.accept(new RealtimeMessages.ResyncRequired(RealtimeMessages.ResyncReason.UNKNOWN, null));
        assertEquals(signals, inbound);
    }

    private static final class Inbox implements PeerTransport.Listener {
        final List<String> received = new ArrayList<>();
        boolean closed;

        @Override public void onBytes(byte[] value) { received.add(Arrays.toString(value)); }
        @Override public void onClosed() { closed = true; }
    }

    @Test
    void inMemoryPeersDeliverBytesInOrder() {
        UUID leftId = UuidV7.next();
        UUID rightId = UuidV7.next();
        var pair = DeterministicInMemoryPeerTransport.pair(leftId, rightId);
        var leftInbox = new Inbox();
        var rightInbox = new Inbox();
        var left = pair.left().connect(rightId, leftInbox).join();
        var right = pair.right().connect(leftId, rightInbox).join();
        left.send(new byte[] {1}).join();
        left.send(new byte[] {2, 3}).join();
        right.send(new byte[] {4}).join();
        assertEquals(List.of("[1]", "[2, 3]"), rightInbox.received);
        assertEquals(List.of("[4]"), leftInbox.received);
        assertThrows(IllegalStateException.class, () -> pair.left().connect(rightId, new Inbox()));

        left.close();
        assertTrue(leftInbox.closed);
        assertThrows(CompletionException.class, () -> left.send(new byte[] {5}).join());
        assertThrows(IllegalStateException.class, () -> right.send(new byte[] {6}));
        assertEquals(List.of("[4]"), leftInbox.received);
    }

    @Test
    void unsupportedPeerTransportRefuses() {
        var error = assertThrows(CompletionException.class,
                () -> new UnsupportedPeerTransport().connect(UuidV7.next(), new Inbox()).join());
        assertInstanceOf(UnsupportedOperationException.class, error.getCause());
    }
}
