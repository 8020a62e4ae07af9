/*
 * Declares the signaling channel for peer connections. Offer, answer, ICE candidate and ICE
 * completion are each sent asynchronously for one connection within a campaign, while accept takes
 * incoming server realtime messages.
 */
package com.minonor.client.core;

import com.minonor.protocol.RealtimeMessages;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface SignalingClient {
  CompletableFuture<Void> offer(UUID connectionId, UUID campaignId, String session);

  CompletableFuture<Void> answer(UUID connectionId, UUID campaignId, String session);

  /**
   * sdpMLineIndex is a boxed Integer, so callers may pass null.
   */
  CompletableFuture<Void> iceCandidate(
    UUID connectionId,
    UUID campaignId,
    String candidate,
    String sdpMid,
    Integer sdpMLineIndex
  );

  CompletableFuture<Void> iceComplete(UUID connectionId, UUID campaignId);

  void accept(RealtimeMessages.ServerMessage message);
}
