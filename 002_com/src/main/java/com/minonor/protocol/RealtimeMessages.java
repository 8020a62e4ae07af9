package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class RealtimeMessages {
    private RealtimeMessages() {}

    private static void signalIds(UUID messageId, UUID negotiationId, UUID targetConnectionId) {
        WireChecks.uuidV7(messageId, "messageId");
        WireChecks.uuidV7(negotiationId, "negotiationId");
        WireChecks.uuidV7(targetConnectionId, "targetConnectionId");
    }

    private static void serverSignalIds(
            UUID messageId,
            UUID negotiationId,
            UUID targetConnectionId,
            UUID senderConnectionId,
            UUID senderUserId) {
        signalIds(messageId, negotiationId, targetConnectionId);
        WireChecks.uuidV7(senderConnectionId, "senderConnectionId");
        WireChecks.uuidV7(senderUserId, "senderUserId");
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = SessionHeartbeat.class, name = "session.heartbeat"),
            @JsonSubTypes.Type(value = DirectTyping.class, name = "direct.typing"),
            @JsonSubTypes.Type(value = ClientSignalOffer.class, name = "signal.offer"),
            @JsonSubTypes.Type(value = ClientSignalAnswer.class, name = "signal.answer"),
            @JsonSubTypes.Type(value = ClientSignalIceCandidate.class, name = "signal.iceCandidate"),
            @JsonSubTypes.Type(value = ClientSignalIceComplete.class, name = "signal.iceComplete")
    })
    public sealed interface ClientMessage
            permits SessionHeartbeat, DirectTyping, ClientSignalOffer, ClientSignalAnswer,
                    ClientSignalIceCandidate, ClientSignalIceComplete {}

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = SessionReady.class, name = "session.ready"),
            @JsonSubTypes.Type(value = SocialReady.class, name = "social.ready"),
            @JsonSubTypes.Type(value = DirectTypingEvent.class, name = "direct.typing"),
            @JsonSubTypes.Type(value = DirectMessageCreated.class, name = "direct.message.created"),
            @JsonSubTypes.Type(value = DirectMessageUpdated.class, name = "direct.message.updated"),
            @JsonSubTypes.Type(value = DirectMessageDeleted.class, name = "direct.message.deleted"),
            @JsonSubTypes.Type(value = DirectReactionChanged.class, name = "direct.reaction.changed"),
            @JsonSubTypes.Type(value = DirectReadChanged.class, name = "direct.read.changed"),
            @JsonSubTypes.Type(value = DirectRelationshipChanged.class, name = "direct.relationship.changed"),
            @JsonSubTypes.Type(value = SessionHeartbeatAck.class, name = "session.heartbeatAck"),
            @JsonSubTypes.Type(value = PresenceSnapshot.class, name = "presence.snapshot"),
            @JsonSubTypes.Type(value = PresenceJoined.class, name = "presence.joined"),
            @JsonSubTypes.Type(value = PresenceLeft.class, name = "presence.left"),
            @JsonSubTypes.Type(value = ResourceInvalidated.class, name = "resource.invalidated"),
            @JsonSubTypes.Type(value = ResyncRequired.class, name = "resync.required"),
            @JsonSubTypes.Type(value = ProtocolError.class, name = "protocol.error"),
            @JsonSubTypes.Type(value = ServerSignalOffer.class, name = "signal.offer"),
            @JsonSubTypes.Type(value = ServerSignalAnswer.class, name = "signal.answer"),
            @JsonSubTypes.Type(value = ServerSignalIceCandidate.class, name = "signal.iceCandidate"),
            @JsonSubTypes.Type(value = ServerSignalIceComplete.class, name = "signal.iceComplete")
    })
    public sealed interface ServerMessage
            permits SessionReady, SocialReady, DirectTypingEvent, DirectChangeEvent, SessionHeartbeatAck,
                    PresenceSnapshot, PresenceJoined,
                    PresenceLeft, ResourceInvalidated,
                    ResyncRequired, ProtocolError, ServerSignalOffer, ServerSignalAnswer,
                    ServerSignalIceCandidate, ServerSignalIceComplete {}

    public record SessionHeartbeat(UUID messageId, Instant sentAt) implements ClientMessage {
        public SessionHeartbeat {
            messageId = WireChecks.uuidV7(messageId, "messageId");
            sentAt = WireChecks.instant(sentAt, "sentAt");
        }
    }

    public record DirectTyping(UUID messageId, UUID conversationId, boolean active) implements ClientMessage {
        public DirectTyping {
            messageId = WireChecks.uuidV7(messageId, "messageId");
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
        }
    }

    public record SessionReady(String protocolVersion, UUID connectionId, UUID campaignId, UUID userId,
                               int heartbeatIntervalSeconds, int presenceTimeoutSeconds) implements ServerMessage {
        public SessionReady {
            if (!"1".equals(protocolVersion) || heartbeatIntervalSeconds != 20
                    || presenceTimeoutSeconds != 60) {
                throw new IllegalArgumentException("server advertised non-v1 session limits");
            }
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            userId = WireChecks.uuidV7(userId, "userId");
        }
    }

    public record SocialReady(String protocolVersion, UUID connectionId, UUID userId,
                              int heartbeatIntervalSeconds, int presenceTimeoutSeconds) implements ServerMessage {
        public SocialReady {
            if (!"1".equals(protocolVersion) || heartbeatIntervalSeconds != 20
                    || presenceTimeoutSeconds != 60) {
                throw new IllegalArgumentException("server advertised non-v1 social limits");
            }
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            userId = WireChecks.uuidV7(userId, "userId");
        }
    }

    public record DirectTypingEvent(UUID conversationId, UUID userId, boolean active, Instant expiresAt)
            implements ServerMessage {
        public DirectTypingEvent {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            userId = WireChecks.uuidV7(userId, "userId");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
        }
    }

    public sealed interface DirectChangeEvent extends ServerMessage
            permits DirectMessageCreated, DirectMessageUpdated, DirectMessageDeleted,
                    DirectReactionChanged, DirectReadChanged, DirectRelationshipChanged {
        UUID conversationId();
        UUID messageId();
        UUID eventId();
    }

    public record DirectMessageCreated(UUID conversationId, UUID messageId, UUID eventId) implements DirectChangeEvent {
        public DirectMessageCreated {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectMessageUpdated(UUID conversationId, UUID messageId, UUID eventId) implements DirectChangeEvent {
        public DirectMessageUpdated {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectMessageDeleted(UUID conversationId, UUID messageId, UUID eventId) implements DirectChangeEvent {
        public DirectMessageDeleted {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectReactionChanged(UUID conversationId, UUID messageId, UUID eventId) implements DirectChangeEvent {
        public DirectReactionChanged {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectReadChanged(UUID conversationId, UUID messageId, UUID eventId) implements DirectChangeEvent {
        public DirectReadChanged {
            conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            if (messageId != null) messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record DirectRelationshipChanged(UUID conversationId, UUID messageId, UUID eventId)
            implements DirectChangeEvent {
        public DirectRelationshipChanged {
            if (conversationId != null) conversationId = WireChecks.uuidV7(conversationId, "conversationId");
            if (messageId != null) messageId = WireChecks.uuidV7(messageId, "messageId");
            eventId = WireChecks.uuidV7(eventId, "eventId");
        }
    }

    public record SessionHeartbeatAck(UUID inReplyTo, Instant receivedAt) implements ServerMessage {
        public SessionHeartbeatAck {
            inReplyTo = WireChecks.uuidV7(inReplyTo, "inReplyTo");
            receivedAt = WireChecks.instant(receivedAt, "receivedAt");
        }
    }

    public record ConnectionPresence(UUID connectionId, UUID userId, String displayName,
                                     ApiDtos.MemberRoleDto role, Instant connectedAt, Instant lastSeenAt) {
        public ConnectionPresence {
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            userId = WireChecks.uuidV7(userId, "userId");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            Objects.requireNonNull(role, "role");
            connectedAt = WireChecks.instant(connectedAt, "connectedAt");
            lastSeenAt = WireChecks.instant(lastSeenAt, "lastSeenAt");
        }
    }

    public record PresenceSnapshot(List<ConnectionPresence> connections) implements ServerMessage {
        public PresenceSnapshot {
            connections = WireChecks.list(connections, "connections", 500);
        }
    }

    public record PresenceJoined(ConnectionPresence connection) implements ServerMessage {
        public PresenceJoined {
            Objects.requireNonNull(connection, "connection");
        }
    }

    public enum PresenceLeaveReason {
        @JsonProperty("disconnected") DISCONNECTED,
        @JsonProperty("timeout") TIMEOUT,
        @JsonProperty("member_removed") MEMBER_REMOVED,
        @JsonProperty("token_expired") TOKEN_EXPIRED,
        @JsonProperty("replaced") REPLACED
    }

    public record PresenceLeft(UUID connectionId, UUID userId, PresenceLeaveReason reason, Instant occurredAt)
            implements ServerMessage {
        public PresenceLeft {
            connectionId = WireChecks.uuidV7(connectionId, "connectionId");
            userId = WireChecks.uuidV7(userId, "userId");
            Objects.requireNonNull(reason, "reason");
            occurredAt = WireChecks.instant(occurredAt, "occurredAt");
        }
    }

    public enum ResourceType {
        @JsonProperty("campaign") CAMPAIGN,
        @JsonProperty("member") MEMBER,
        @JsonProperty("character") CHARACTER,
        @JsonProperty("chapter") CHAPTER,
        @JsonProperty("note") NOTE,
        @JsonProperty("handout") HANDOUT,
        @JsonProperty("schema_template") SCHEMA_TEMPLATE,
        @JsonProperty("character_sheet") CHARACTER_SHEET,
        @JsonProperty("item") ITEM,
        @JsonProperty("shop") SHOP,
        @JsonProperty("loot_table") LOOT_TABLE,
        @JsonProperty("map") MAP,
        @JsonProperty("encounter") ENCOUNTER,
        @JsonProperty("audio_cue") AUDIO_CUE,
        @JsonProperty("session") SESSION,
        @JsonProperty("chat_item") CHAT_ITEM,
        @JsonProperty("roll_request") ROLL_REQUEST,
        @JsonProperty("roll_submission") ROLL_SUBMISSION,
        @JsonProperty("upload") UPLOAD
    }

    public record ResourceInvalidated(UUID eventId, ResourceType resourceType, UUID resourceId,
                                      long resourceVersion, List<String> changedFields,
                                      UUID actorUserId, UUID requestId, Instant occurredAt)
            implements ServerMessage {
        public ResourceInvalidated {
            eventId = WireChecks.uuidV7(eventId, "eventId");
            Objects.requireNonNull(resourceType, "resourceType");
            resourceId = WireChecks.uuidV7(resourceId, "resourceId");
            resourceVersion = WireChecks.version(resourceVersion);
            changedFields = WireChecks.list(changedFields, "changedFields", 32);
            if (changedFields.isEmpty() || new HashSet<>(changedFields).size() != changedFields.size()) {
                throw new IllegalArgumentException("changedFields must be non-empty and unique");
            }
            changedFields.forEach(WireChecks::changedField);
            actorUserId = WireChecks.uuidV7(actorUserId, "actorUserId");
            requestId = WireChecks.uuidV7(requestId, "requestId");
            occurredAt = WireChecks.instant(occurredAt, "occurredAt");
        }
    }

    public enum ResyncReason {
        @JsonProperty("event_gap") EVENT_GAP,
        @JsonProperty("queue_overflow") QUEUE_OVERFLOW,
        @JsonProperty("server_restart") SERVER_RESTART,
        @JsonProperty("unknown") UNKNOWN
    }

    public record ResyncRequired(ResyncReason reason, @JsonProperty(required = true) UUID latestEventId)
            implements ServerMessage {
        public ResyncRequired {
            Objects.requireNonNull(reason, "reason");
            if (latestEventId != null) latestEventId = WireChecks.uuidV7(latestEventId, "latestEventId");
        }
    }

    public record ProtocolErrorBody(String code, String message) {
        public ProtocolErrorBody {
            code = WireChecks.errorCode(code);
            message = WireChecks.text(message, "message", 1, 1000);
        }
    }

    public record ProtocolError(ProtocolErrorBody error, @JsonProperty(required = true) UUID inReplyTo)
            implements ServerMessage {
        public ProtocolError {
            Objects.requireNonNull(error, "error");
            if (inReplyTo != null) inReplyTo = WireChecks.uuidV7(inReplyTo, "inReplyTo");
        }
    }

    public record ClientSignalOffer(UUID messageId, UUID negotiationId, UUID targetConnectionId, String sdp)
            implements ClientMessage {
        public ClientSignalOffer {
            signalIds(messageId, negotiationId, targetConnectionId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65536);
        }
    }

    public record ClientSignalAnswer(UUID messageId, UUID negotiationId, UUID targetConnectionId, String sdp)
            implements ClientMessage {
        public ClientSignalAnswer {
            signalIds(messageId, negotiationId, targetConnectionId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65536);
        }
    }

    public record ClientSignalIceCandidate(UUID messageId, UUID negotiationId, UUID targetConnectionId,
                                           String candidate, @JsonProperty(required = true) String sdpMid,
                                           @JsonProperty(required = true) Integer sdpMLineIndex)
            implements ClientMessage {
        public ClientSignalIceCandidate {
            signalIds(messageId, negotiationId, targetConnectionId);
            candidate = WireChecks.text(candidate, "candidate", 1, 8192);
            if (sdpMid != null) sdpMid = WireChecks.text(sdpMid, "sdpMid", 1, 256);
            if (sdpMLineIndex != null && (sdpMLineIndex < 0 || sdpMLineIndex > 65535)) {
                throw new IllegalArgumentException("sdpMLineIndex is out of range");
            }
        }
    }

    public record ClientSignalIceComplete(UUID messageId, UUID negotiationId, UUID targetConnectionId)
            implements ClientMessage {
        public ClientSignalIceComplete {
            signalIds(messageId, negotiationId, targetConnectionId);
        }
    }

    public record ServerSignalOffer(UUID messageId, UUID negotiationId, UUID targetConnectionId,
                                    UUID senderConnectionId, UUID senderUserId, String sdp)
            implements ServerMessage {
        public ServerSignalOffer {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId, senderUserId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65536);
        }
    }

    public record ServerSignalAnswer(UUID messageId, UUID negotiationId, UUID targetConnectionId,
                                     UUID senderConnectionId, UUID senderUserId, String sdp)
            implements ServerMessage {
        public ServerSignalAnswer {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId, senderUserId);
            sdp = WireChecks.text(sdp, "sdp", 1, 65536);
        }
    }

    public record ServerSignalIceCandidate(UUID messageId, UUID negotiationId, UUID targetConnectionId,
                                           UUID senderConnectionId, UUID senderUserId, String candidate,
                                           @JsonProperty(required = true) String sdpMid,
                                           @JsonProperty(required = true) Integer sdpMLineIndex)
            implements ServerMessage {
        public ServerSignalIceCandidate {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId, senderUserId);
            candidate = WireChecks.text(candidate, "candidate", 1, 8192);
            if (sdpMid != null) sdpMid = WireChecks.text(sdpMid, "sdpMid", 1, 256);
            if (sdpMLineIndex != null && (sdpMLineIndex < 0 || sdpMLineIndex > 65535)) {
                throw new IllegalArgumentException("sdpMLineIndex is out of range");
            }
        }
    }

    public record ServerSignalIceComplete(UUID messageId, UUID negotiationId, UUID targetConnectionId,
                                          UUID senderConnectionId, UUID senderUserId) implements ServerMessage {
        public ServerSignalIceComplete {
            serverSignalIds(messageId, negotiationId, targetConnectionId, senderConnectionId, senderUserId);
        }
    }
}
