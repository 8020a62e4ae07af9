/*
 * Holds a validated cache of one account's direct inbox and up to 100 conversations, each with at
 * most 100 messages and a draft. The compact constructors check the version, nulls and sizes, copy
 * the lists into unmodifiable ones, and rebuild each conversation through readOnly, so any
 * snapshot that exists has passed every check. belongsTo then decides, when the snapshot is
 * loaded, whether it may be shown to a given account at a given time.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A versioned, owner-bound, read-only snapshot of account-wide direct inbox DTOs.
 *
 * <p>Each conversation may keep an offline draft.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record OfflineSocialSnapshot(
        int formatVersion,
        UUID userId,
        Instant cachedAt,
        WorkspaceDtos.SocialInbox inbox,
        List<Conversation> conversations
) {
    /**
     * The constructor rejects any other value, so raising this makes snapshots built with the old
     * number fail.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Upper age bound for belongsTo; the check there is strict, so a snapshot cached exactly 30
     * days before now already counts as too old.
     */
    public static final Duration MAX_AGE = Duration.ofDays(30);

    public OfflineSocialSnapshot {
        if (formatVersion != FORMAT_VERSION) {
            throw new IllegalArgumentException("offline social format is unsupported");
        }
        userId = Objects.requireNonNull(userId, "userId");
        cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
        inbox = Objects.requireNonNull(inbox, "inbox");
        // List.copyOf rejects a null element as well as a null list, and the record keeps an
        // unmodifiable copy that later changes to the caller's list don't reach.
        conversations = List.copyOf(Objects.requireNonNull(conversations, "conversations"));
        // The limit is inclusive: 100 conversations pass, and 101 throw.
        if (conversations.size() > 100) {
            throw new IllegalArgumentException("too many conversations");
        }
    }

    /**
     * True only for the same account and a cachedAt in the window (now minus 30 days, now plus 60
     * s]; with now at 12:00:00, a cachedAt of 12:01:00 passes and 12:01:01 fails.
     */
    public boolean belongsTo(UUID accountId, Instant now) {
        return userId.equals(accountId)
                && !cachedAt.isAfter(now.plusSeconds(60))
                && cachedAt.isAfter(now.minus(MAX_AGE));
    }

    /** One conversation container, at most one newest message page, and its optional offline draft. */
    public record Conversation(
            WorkspaceDtos.DirectConversation conversation,
            List<WorkspaceDtos.DirectMessage> messages,
            String draft
    ) {
        public Conversation {
            // The rebuilt copy replaces the argument before anything else reads it, so the message
            // id check below runs against the copy.
            conversation = readOnly(Objects.requireNonNull(conversation, "conversation"));
            messages = List.copyOf(Objects.requireNonNull(messages, "messages"));
            if (messages.size() > 100) {
                throw new IllegalArgumentException("too many direct messages");
            }
            // Every message must carry this conversation's id; one stray message rejects the whole
            // conversation.
            for (WorkspaceDtos.DirectMessage message : messages) {
                if (!conversation.id().equals(message.conversationId())) {
                    throw new IllegalArgumentException("direct message belongs to another conversation");
                }
            }
            // A null draft becomes an empty string, so the length check never sees null; length
            // counts UTF-16 units, so 5,000 two-unit emoji (10,000 units) pass and 5,001 throw.
            draft = draft == null ? "" : draft;
            if (draft.length() > 10_000) {
                throw new IllegalArgumentException("direct draft is too long");
            }
        }

        /** Copies the conversation with its fifth flag forced to false so the cached copy stays read-only. */
        private static WorkspaceDtos.DirectConversation readOnly(WorkspaceDtos.DirectConversation source) {
            // Every other component passes through in canonical order, so a component added to the
            // DTO must be added to this call too.
            return new WorkspaceDtos.DirectConversation(
                    source.id(),
                    source.other(),
                    source.muted(),
                    source.blocked(),
                    false,
                    source.unreadCount(),
                    source.lastReadMessageId(),
                    source.otherLastReadMessageId(),
                    source.lastMessage(),
                    source.version(),
                    source.createdAt(),
                    source.updatedAt());
        }
    }
}
