package com.minonor.stubs.server;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.ServerUpgradeResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: the campaign and social
 * WebSockets, their connections per campaign and per user, presence and broadcasts.
 */
public final class Realtime {

    private static final ObjectWriter WRITER =
            Exchange.CODEC.mapper().writerFor(RealtimeMessages.ServerMessage.class);

    private final Store store;
    private final Map<UUID, Set<Connection>> campaigns = new HashMap<>();
    private final Map<UUID, Set<Connection>> users = new HashMap<>();

    Realtime(Store store) {
        this.store = store;
    }

    /** Upgrades {@code /api/v1/campaigns/{c}/realtime} for an active member (401, 404, 403 otherwise). */
    Object campaignSocket(ServerUpgradeRequest request, ServerUpgradeResponse response, Callback callback) {
        synchronized (store) {
            ApiDtos.UserDto user = store.bearer(request.getHeaders().get(HttpHeader.AUTHORIZATION));
            if (user == null) {
                return refuse(response, callback, 401, "unauthorized", "A valid Bearer access token is required");
            }
            UUID campaignId = null;
            String value = request.getHttpURI().getPath().split("/")[4];
            try {
                campaignId = UUID.fromString(value);
            } catch (IllegalArgumentException ignored) {
                // Names no campaign.
            }
            if (campaignId == null || !store.campaigns.containsKey(campaignId)) {
                return refuse(response, callback, 404, "campaign_not_found", "No campaign " + value);
            }
            ApiDtos.CampaignMemberDto member = store.member(campaignId, user.id());
            if (member == null) {
                return refuse(response, callback, 403, "forbidden", "You are not a member of this campaign");
            }
            return new Connection(user, campaignId, member.role());
        }
    }

    /** Upgrades {@code /api/v2/me/social/realtime} for a signed-in user (401 otherwise). */
    Object socialSocket(ServerUpgradeRequest request, ServerUpgradeResponse response, Callback callback) {
        synchronized (store) {
            ApiDtos.UserDto user = store.bearer(request.getHeaders().get(HttpHeader.AUTHORIZATION));
            if (user == null) {
                return refuse(response, callback, 401, "unauthorized", "A valid Bearer access token is required");
            }
            return new Connection(user, null, null);
        }
    }

    private static Object refuse(ServerUpgradeResponse response, Callback callback, int status, String code,
            String message) {
        Exchange.error(response, callback, status, code, message, UuidV7.next());
        return null;
    }

    /** Sends a message to every connection of the campaign. */
    void toCampaign(UUID campaignId, RealtimeMessages.ServerMessage message) {
        for (Connection connection : campaigns.getOrDefault(campaignId, Set.of())) {
            connection.send(message);
        }
    }

    /** Closes a removed member's campaign connections (4403) and tells the others. */
    void revoke(UUID campaignId, UUID userId) {
        for (Connection connection : List.copyOf(campaigns.getOrDefault(campaignId, Set.of()))) {
            if (connection.user.id().equals(userId)) {
                connection.leave(RealtimeMessages.PresenceLeaveReason.MEMBER_REMOVED);
                connection.session.close(4403, "membership revoked", org.eclipse.jetty.websocket.api.Callback.NOOP);
            }
        }
    }

    /** One open socket: campaign-scoped when campaignId is set, social otherwise. */
    public final class Connection implements Session.Listener.AutoDemanding {
        private final UUID id = UuidV7.next();
        private final ApiDtos.UserDto user;
        private final UUID campaignId;
        private final ApiDtos.MemberRoleDto role;
        private final Instant connectedAt = Instant.now();
        private Instant lastSeenAt = connectedAt;
        private Session session;

        Connection(ApiDtos.UserDto user, UUID campaignId, ApiDtos.MemberRoleDto role) {
            this.user = user;
            this.campaignId = campaignId;
            this.role = role;
        }

        @Override
        public void onWebSocketOpen(Session openedSession) {
            synchronized (store) {
                session = openedSession;
                if (campaignId == null) {
                    users.computeIfAbsent(user.id(), key -> new LinkedHashSet<>()).add(this);
                    send(new RealtimeMessages.SocialReady("1", id, user.id(), 20, 60));
                    return;
                }
                send(new RealtimeMessages.SessionReady("1", id, campaignId, user.id(), 20, 60));
                Set<Connection> peers = campaigns.computeIfAbsent(campaignId, key -> new LinkedHashSet<>());
                toCampaign(campaignId, new RealtimeMessages.PresenceJoined(presence()));
                peers.add(this);
                List<RealtimeMessages.ConnectionPresence> present = new ArrayList<>();
                peers.forEach(peer -> present.add(peer.presence()));
                send(new RealtimeMessages.PresenceSnapshot(present));
            }
        }

        @Override
        public void onWebSocketText(String text) {
            synchronized (store) {
                try {
                    RealtimeMessages.ClientMessage message = Exchange.CODEC.readClientMessage(text);
                    if (campaignId == null && message instanceof RealtimeMessages.DirectTyping typing) {
                        typing(user, typing);
                        return;
                    }
                    if (message instanceof RealtimeMessages.SessionHeartbeat heartbeat) {
                        lastSeenAt = Instant.now();
                        send(new RealtimeMessages.SessionHeartbeatAck(heartbeat.messageId(), lastSeenAt));
                        return;
                    }
                    send(new RealtimeMessages.ProtocolError(new RealtimeMessages.ProtocolErrorBody(
                            "unsupported_message", "The stand-in server does not handle this message"), null));
                } catch (ProtocolException exception) {
                    send(new RealtimeMessages.ProtocolError(new RealtimeMessages.ProtocolErrorBody(
                            "invalid_message", "The frame does not conform to the MinoNor protocol"), null));
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (store) {
                leave(RealtimeMessages.PresenceLeaveReason.DISCONNECTED);
            }
        }

        private void leave(RealtimeMessages.PresenceLeaveReason reason) {
            if (campaignId == null) {
                users.getOrDefault(user.id(), new LinkedHashSet<>()).remove(this);
            } else if (campaigns.getOrDefault(campaignId, new LinkedHashSet<>()).remove(this)) {
                toCampaign(campaignId, new RealtimeMessages.PresenceLeft(id, user.id(), reason, Instant.now()));
            }
        }

        private RealtimeMessages.ConnectionPresence presence() {
            return new RealtimeMessages.ConnectionPresence(id, user.id(), user.displayName(), role, connectedAt,
                    lastSeenAt);
        }

        private void send(RealtimeMessages.ServerMessage message) {
            try {
                session.sendText(WRITER.writeValueAsString(message), org.eclipse.jetty.websocket.api.Callback.NOOP);
            } catch (com.fasterxml.jackson.core.JsonProcessingException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Sends a message to every social connection of the user. */
    void toUser(UUID userId, RealtimeMessages.ServerMessage message) {
        for (Connection connection : users.getOrDefault(userId, Set.of())) {
            connection.send(message);
        }
    }

    /** Whether the user has a social connection open. */
    boolean online(UUID userId) {
        return !users.getOrDefault(userId, Set.of()).isEmpty();
    }

    /** Relays a typing signal to the other participant of the conversation only, for at most eight seconds. */
    private void typing(ApiDtos.UserDto user, RealtimeMessages.DirectTyping typing) {
        UUID other = SocialRoutes.typingTarget(typing.conversationId(), user.id());
        if (other != null) {
            toUser(other, new RealtimeMessages.DirectTypingEvent(typing.conversationId(), user.id(), typing.active(),
                    Instant.now().plusSeconds(8)));
        }
    }
}
