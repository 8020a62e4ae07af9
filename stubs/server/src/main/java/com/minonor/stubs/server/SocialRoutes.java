package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ApiDtos.MemberRoleDto;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.RealtimeMessages.ResourceType;
import com.minonor.protocol.WorkspaceDtos;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: the social inbox, direct
 * conversations between users who share a campaign (messages, replies, reactions, edits, deletes,
 * read and mute state, blocks, private attachments, reports) and campaign invitations by handle.
 * Every change is pushed as a {@code direct.*} event to both participants' social sockets.
 */
final class SocialRoutes {

    /** Stand-in handles: the display name in lowercase, spaces as dots ("Aria Vale" is aria.vale). */
    static String handle(ApiDtos.UserDto user) {
        String handle = user.displayName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]+", ".");
        return handle.substring(0, Math.min(32, handle.length()));
    }

    /** One conversation between two users, with each side's read and mute state. */
    private static final class Conversation {
        final UUID id = UuidV7.next();
        final UUID first;
        final UUID second;
        final Instant createdAt = Instant.now();
        final List<WorkspaceDtos.DirectMessage> messages = new ArrayList<>();
        final Map<UUID, UUID> lastRead = new HashMap<>();
        final Set<UUID> muted = new HashSet<>();
        long version = 1;
        Instant updatedAt = createdAt;

        Conversation(UUID first, UUID second) {
            this.first = first;
            this.second = second;
        }

        UUID other(UUID userId) {
            return first.equals(userId) ? second : first;
        }

        void touch() {
            version++;
            updatedAt = Instant.now();
        }
    }

    private static final Map<UUID, Conversation> CONVERSATIONS = new LinkedHashMap<>();
    /** Blocks as [blocker, blocked]. */
    private static final Set<List<UUID>> BLOCKS = new HashSet<>();
    private static final Map<UUID, WorkspaceDtos.DirectAttachment> ATTACHMENTS = new HashMap<>();
    private static final Map<UUID, byte[]> CONTENTS = new HashMap<>();
    static final Map<UUID, WorkspaceDtos.DirectReport> REPORTS = new LinkedHashMap<>();
    private static final Map<UUID, WorkspaceDtos.CampaignInvitation> INVITATIONS = new LinkedHashMap<>();
    private static final Map<UUID, UUID> INVITEES = new HashMap<>();

    private SocialRoutes() {
    }

    static void register(Router router) {
        String conversation = "/api/v2/me/direct-conversations/{v}";
        router.add("GET", "/api/v2/me/social/inbox", SocialRoutes::inbox);
        router.add("GET", "/api/v2/me/direct-conversations", SocialRoutes::conversations);
        router.add("POST", "/api/v2/me/direct-conversations", SocialRoutes::createConversation);
        router.add("GET", conversation + "/messages", SocialRoutes::messages);
        router.add("POST", conversation + "/messages", SocialRoutes::createMessage);
        router.add("PATCH", conversation + "/messages/{m}", SocialRoutes::editMessage);
        router.add("DELETE", conversation + "/messages/{m}", SocialRoutes::deleteMessage);
        router.add("PUT", conversation + "/messages/{m}/reaction", SocialRoutes::react);
        router.add("PUT", conversation + "/read", SocialRoutes::read);
        router.add("PUT", conversation + "/mute", SocialRoutes::mute);
        router.add("PUT", "/api/v2/me/direct-contacts/block", SocialRoutes::block);
        router.add("POST", conversation + "/attachments", SocialRoutes::initiateAttachment);
        router.add("PUT", conversation + "/attachments/{a}/content", SocialRoutes::uploadAttachment);
        router.add("GET", conversation + "/attachments/{a}/content", SocialRoutes::downloadAttachment);
        router.add("POST", conversation + "/reports", SocialRoutes::report);
        router.add("POST", "/api/v2/campaigns/{c}/invitations", SocialRoutes::invite);
        router.add("POST", "/api/v2/me/invitations/{inv}", SocialRoutes::decideInvitation);
    }

    /** The other participant of a conversation the user may type in, or null. */
    static UUID typingTarget(UUID conversationId, UUID userId) {
        Conversation conversation = CONVERSATIONS.get(conversationId);
        if (conversation == null || !(conversation.first.equals(userId) || conversation.second.equals(userId))) {
            return null;
        }
        UUID other = conversation.other(userId);
        return unblocked(userId, other) ? other : null;
    }

    private static Set<UUID> campaignsOf(Store store, UUID userId) {
        Set<UUID> campaigns = new HashSet<>();
        store.members.values().stream().filter(member -> member.userId().equals(userId) && member.removedAt() == null)
                .forEach(member -> campaigns.add(member.campaignId()));
        return campaigns;
    }

    /** Users who share an active campaign membership may message each other unless either blocked the other. */
    private static boolean eligible(Store store, UUID userId, UUID otherId) {
        return shareCampaign(store, userId, otherId) && unblocked(userId, otherId);
    }

    private static boolean shareCampaign(Store store, UUID userId, UUID otherId) {
        Set<UUID> shared = campaignsOf(store, userId);
        shared.retainAll(campaignsOf(store, otherId));
        return !shared.isEmpty();
    }

    private static boolean unblocked(UUID userId, UUID otherId) {
        return !BLOCKS.contains(List.of(userId, otherId)) && !BLOCKS.contains(List.of(otherId, userId));
    }

    private static WorkspaceDtos.DirectPerson person(Exchange exchange, UUID userId) {
        ApiDtos.UserDto user = exchange.store.user(userId);
        return new WorkspaceDtos.DirectPerson(userId, handle(user), user.displayName(), null,
                shareCampaign(exchange.store, exchange.user().id(), userId)
                        ? WorkspaceDtos.DirectRelationship.CAMPAIGN_MEMBER : WorkspaceDtos.DirectRelationship.FORMER,
                exchange.realtime.online(userId) ? WorkspaceDtos.DirectPresence.ONLINE
                        : WorkspaceDtos.DirectPresence.OFFLINE,
                BLOCKS.contains(List.of(exchange.user().id(), userId)));
    }

    private static WorkspaceDtos.DirectConversation view(Exchange exchange, Conversation conversation) {
        UUID me = exchange.user().id();
        UUID other = conversation.other(me);
        UUID read = conversation.lastRead.get(me);
        int unread = 0;
        boolean after = read == null;
        for (WorkspaceDtos.DirectMessage message : conversation.messages) {
            if (after && message.deletedAt() == null && message.authorUserId().equals(other)) {
                unread++;
            }
            after |= message.id().equals(read);
        }
        List<WorkspaceDtos.DirectMessage> messages = conversation.messages;
        return new WorkspaceDtos.DirectConversation(conversation.id, person(exchange, other),
                conversation.muted.contains(me), BLOCKS.contains(List.of(me, other)),
                eligible(exchange.store, me, other), unread, read, conversation.lastRead.get(other),
                messages.isEmpty() ? null : messages.get(messages.size() - 1), conversation.version,
                conversation.createdAt, conversation.updatedAt);
    }

    private static List<Conversation> mine(Exchange exchange) {
        UUID me = exchange.user().id();
        return CONVERSATIONS.values().stream()
                .filter(conversation -> conversation.first.equals(me) || conversation.second.equals(me))
                .sorted(Comparator.comparing((Conversation conversation) -> conversation.updatedAt).reversed())
                .toList();
    }

    /** The caller's conversation {v} (404 otherwise). */
    private static Conversation conversation(Exchange exchange) {
        Conversation conversation = CONVERSATIONS.get(exchange.id("v"));
        if (conversation == null || !mine(exchange).contains(conversation)) {
            throw Exchange.fail(404, "conversation_not_found", "No such direct conversation");
        }
        return conversation;
    }

    private static void requireEligible(Exchange exchange, Conversation conversation) {
        UUID me = exchange.user().id();
        if (!eligible(exchange.store, me, conversation.other(me))) {
            throw Exchange.fail(403, "direct_not_eligible", "You can no longer send messages to this person");
        }
    }

    private static void event(Exchange exchange, UUID first, UUID second, RealtimeMessages.ServerMessage message) {
        exchange.realtime.toUser(first, message);
        exchange.realtime.toUser(second, message);
    }

    private static void inbox(Exchange exchange) throws ProtocolException {
        UUID me = exchange.user().id();
        List<WorkspaceDtos.DirectPerson> people = exchange.store.users.stream()
                .filter(user -> !user.id().equals(me) && shareCampaign(exchange.store, me, user.id()))
                .map(user -> person(exchange, user.id())).toList();
        List<WorkspaceDtos.CampaignInvitation> invitations = INVITATIONS.values().stream()
                .filter(invitation -> me.equals(INVITEES.get(invitation.id())) && "pending".equals(invitation.status()))
                .limit(100).toList();
        int unread = mine(exchange).stream().mapToInt(conversation -> view(exchange, conversation).unreadCount()).sum();
        WorkspaceDtos.SocialSnapshot friends = GovernanceRoutes.snapshot(exchange.store, me);
        exchange.send(new WorkspaceDtos.SocialInbox(true, Instant.now(), false, people, friends.incoming(),
                friends.outgoing(), invitations, unread, invitations.size() + friends.incoming().size()));
    }

    private static void conversations(Exchange exchange) throws ProtocolException {
        exchange.send(new WorkspaceDtos.DirectConversationList(mine(exchange).stream().limit(exchange.limit())
                .map(conversation -> view(exchange, conversation)).toList(), null));
    }

    /** Gets or creates the caller's conversation with the target. */
    private static void createConversation(Exchange exchange) throws ProtocolException {
        UUID me = exchange.user().id();
        UUID target = exchange.body(WorkspaceDtos.DirectConversationCreate.class).targetUserId();
        if (exchange.store.user(target) == null || target.equals(me)) {
            throw Exchange.fail(404, "user_not_found", "No person " + target + " to message");
        }
        for (Conversation existing : mine(exchange)) {
            if (existing.other(me).equals(target)) {
                exchange.send(view(exchange, existing));
                return;
            }
        }
        if (!eligible(exchange.store, me, target)) {
            throw Exchange.fail(403, "direct_not_eligible", "You can message only people who share a campaign");
        }
        Conversation conversation = new Conversation(me, target);
        CONVERSATIONS.put(conversation.id, conversation);
        exchange.send(201, view(exchange, conversation));
    }

    /** The newest {@code limit} messages before the cursor (an index), oldest first. */
    private static void messages(Exchange exchange) throws ProtocolException {
        List<WorkspaceDtos.DirectMessage> all = conversation(exchange).messages;
        String cursor = exchange.query("cursor");
        int end;
        try {
            end = cursor == null ? all.size() : Integer.parseInt(cursor);
        } catch (NumberFormatException exception) {
            throw Exchange.fail(400, "validation_failed", "cursor is not valid");
        }
        if (end < 0 || end > all.size()) {
            throw Exchange.fail(400, "validation_failed", "cursor is not valid");
        }
        int start = Math.max(0, end - exchange.limit());
        exchange.send(new WorkspaceDtos.DirectMessageList(List.copyOf(all.subList(start, end)),
                start > 0 ? Integer.toString(start) : null));
    }

    private static void createMessage(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        requireEligible(exchange, conversation);
        WorkspaceDtos.DirectMessageCreate create = exchange.body(WorkspaceDtos.DirectMessageCreate.class);
        if (create.replyToId() != null && conversation.messages.stream()
                .noneMatch(message -> message.id().equals(create.replyToId()))) {
            throw Exchange.fail(400, "validation_failed", "replyToId is not a message of this conversation");
        }
        UUID id = UuidV7.next();
        List<WorkspaceDtos.DirectAttachment> attachments = new ArrayList<>();
        for (UUID attachmentId : create.attachmentIds()) {
            WorkspaceDtos.DirectAttachment old = ATTACHMENTS.get(attachmentId);
            if (old == null || !old.conversationId().equals(conversation.id) || !"ready".equals(old.status())
                    || old.messageId() != null) {
                throw Exchange.fail(400, "validation_failed", "Attachment " + attachmentId + " is not ready to send");
            }
            attachments.add(new WorkspaceDtos.DirectAttachment(old.id(), old.conversationId(), id, old.filename(),
                    old.declaredContentType(), old.detectedContentType(), old.declaredSize(), old.receivedSize(),
                    old.expectedSha256(), old.observedSha256(), old.status(), null, old.readyAt()));
        }
        attachments.forEach(attachment -> ATTACHMENTS.put(attachment.id(), attachment));
        WorkspaceDtos.DirectMessage message = new WorkspaceDtos.DirectMessage(id, conversation.id,
                exchange.user().id(), create.content(), create.replyToId(), attachments, List.of(), 1, Instant.now(),
                null, null);
        conversation.messages.add(message);
        conversation.touch();
        event(exchange, conversation.first, conversation.second,
                new RealtimeMessages.DirectMessageCreated(conversation.id, id, UuidV7.next()));
        exchange.send(201, message);
    }

    /** The message {m} of the conversation. */
    private static int message(Exchange exchange, Conversation conversation) {
        UUID id = exchange.id("m");
        for (int index = 0; index < conversation.messages.size(); index++) {
            if (conversation.messages.get(index).id().equals(id)) {
                return index;
            }
        }
        throw Exchange.fail(404, "message_not_found", "No such direct message");
    }

    /** The caller's own live message {m}, at the version If-Match names. */
    private static int ownMessage(Exchange exchange, Conversation conversation) {
        int index = message(exchange, conversation);
        WorkspaceDtos.DirectMessage message = conversation.messages.get(index);
        if (!message.authorUserId().equals(exchange.user().id())) {
            throw Exchange.fail(403, "forbidden", "Only the author may change this message");
        }
        if (message.deletedAt() != null) {
            throw Exchange.fail(409, "message_deleted", "The message was deleted");
        }
        exchange.ifMatch(message.version());
        return index;
    }

    private static void editMessage(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        int index = ownMessage(exchange, conversation);
        WorkspaceDtos.DirectMessage old = conversation.messages.get(index);
        WorkspaceDtos.DirectMessage message = new WorkspaceDtos.DirectMessage(old.id(), old.conversationId(),
                old.authorUserId(), exchange.body(WorkspaceDtos.DirectMessagePatch.class).content(), old.replyToId(),
                old.attachments(), old.reactions(), old.version() + 1, old.createdAt(), Instant.now(), null);
        conversation.messages.set(index, message);
        conversation.touch();
        event(exchange, conversation.first, conversation.second,
                new RealtimeMessages.DirectMessageUpdated(conversation.id, message.id(), UuidV7.next()));
        exchange.send(message);
    }

    /** Deletes for everyone: the message stays as a tombstone without content, attachments or reactions. */
    private static void deleteMessage(Exchange exchange) {
        Conversation conversation = conversation(exchange);
        int index = ownMessage(exchange, conversation);
        WorkspaceDtos.DirectMessage old = conversation.messages.get(index);
        Instant now = Instant.now();
        conversation.messages.set(index, new WorkspaceDtos.DirectMessage(old.id(), old.conversationId(),
                old.authorUserId(), "", old.replyToId(), List.of(), List.of(), old.version() + 1, old.createdAt(),
                old.editedAt(), now));
        conversation.touch();
        event(exchange, conversation.first, conversation.second,
                new RealtimeMessages.DirectMessageDeleted(conversation.id, old.id(), UuidV7.next()));
        exchange.noContent();
    }

    private static void react(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        int index = message(exchange, conversation);
        WorkspaceDtos.DirectMessage old = conversation.messages.get(index);
        if (old.deletedAt() != null) {
            throw Exchange.fail(409, "message_deleted", "The message was deleted");
        }
        WorkspaceDtos.DirectReactionPut put = exchange.body(WorkspaceDtos.DirectReactionPut.class);
        UUID me = exchange.user().id();
        List<WorkspaceDtos.DirectReaction> reactions = new ArrayList<>();
        for (WorkspaceDtos.DirectReactionKind kind : WorkspaceDtos.DirectReactionKind.values()) {
            List<UUID> users = new ArrayList<>(old.reactions().stream().filter(reaction -> reaction.reaction() == kind)
                    .flatMap(reaction -> reaction.userIds().stream()).toList());
            users.remove(me);
            if (kind == put.reaction() && put.active()) {
                users.add(me);
            }
            if (!users.isEmpty()) {
                reactions.add(new WorkspaceDtos.DirectReaction(kind, users));
            }
        }
        WorkspaceDtos.DirectMessage message = new WorkspaceDtos.DirectMessage(old.id(), old.conversationId(),
                old.authorUserId(), old.content(), old.replyToId(), old.attachments(), reactions, old.version(),
                old.createdAt(), old.editedAt(), null);
        conversation.messages.set(index, message);
        event(exchange, conversation.first, conversation.second,
                new RealtimeMessages.DirectReactionChanged(conversation.id, message.id(), UuidV7.next()));
        exchange.send(message);
    }

    /** Moves the caller's read marker; an unchanged marker sends no event. */
    private static void read(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        UUID messageId = exchange.body(WorkspaceDtos.DirectReadPut.class).messageId();
        if (messageId != null && conversation.messages.stream().noneMatch(message -> message.id().equals(messageId))) {
            throw Exchange.fail(400, "validation_failed", "messageId is not a message of this conversation");
        }
        UUID me = exchange.user().id();
        if (messageId != null && !messageId.equals(conversation.lastRead.put(me, messageId))) {
            event(exchange, conversation.first, conversation.second,
                    new RealtimeMessages.DirectReadChanged(conversation.id, messageId, UuidV7.next()));
        }
        exchange.send(view(exchange, conversation));
    }

    private static void mute(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        UUID me = exchange.user().id();
        if (exchange.body(WorkspaceDtos.DirectMutePut.class).muted()) {
            conversation.muted.add(me);
        } else {
            conversation.muted.remove(me);
        }
        conversation.touch();
        exchange.realtime.toUser(me, new RealtimeMessages.DirectRelationshipChanged(conversation.id, null,
                UuidV7.next()));
        exchange.send(view(exchange, conversation));
    }

    private static void block(Exchange exchange) throws ProtocolException {
        WorkspaceDtos.DirectBlockPut put = exchange.body(WorkspaceDtos.DirectBlockPut.class);
        UUID me = exchange.user().id();
        if (exchange.store.user(put.targetUserId()) == null || put.targetUserId().equals(me)) {
            throw Exchange.fail(404, "user_not_found", "No person " + put.targetUserId() + " to block");
        }
        if (put.blocked()) {
            BLOCKS.add(List.of(me, put.targetUserId()));
        } else {
            BLOCKS.remove(List.of(me, put.targetUserId()));
        }
        UUID conversationId = mine(exchange).stream().filter(conversation -> conversation.other(me)
                .equals(put.targetUserId())).findFirst().map(conversation -> conversation.id).orElse(null);
        event(exchange, me, put.targetUserId(),
                new RealtimeMessages.DirectRelationshipChanged(conversationId, null, UuidV7.next()));
        exchange.noContent();
    }

    private static void initiateAttachment(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        requireEligible(exchange, conversation);
        WorkspaceDtos.DirectAttachmentInitiate initiate = exchange.body(WorkspaceDtos.DirectAttachmentInitiate.class);
        WorkspaceDtos.DirectAttachment attachment = new WorkspaceDtos.DirectAttachment(UuidV7.next(),
                conversation.id, null, initiate.filename(), initiate.declaredContentType(), null, initiate.size(), 0,
                initiate.sha256(), null, "initiated", null, null);
        ATTACHMENTS.put(attachment.id(), attachment);
        exchange.send(201, attachment);
    }

    /** The attachment {a} of the conversation. */
    private static WorkspaceDtos.DirectAttachment attachment(Exchange exchange, Conversation conversation) {
        WorkspaceDtos.DirectAttachment attachment = ATTACHMENTS.get(exchange.id("a"));
        if (attachment == null || !attachment.conversationId().equals(conversation.id)) {
            throw Exchange.fail(404, "attachment_not_found", "No such private attachment");
        }
        return attachment;
    }

    /** Takes the bytes once; they are ready when size and SHA-256 match what was declared. */
    private static void uploadAttachment(Exchange exchange) throws Exception {
        WorkspaceDtos.DirectAttachment old = attachment(exchange, conversation(exchange));
        if (!"initiated".equals(old.status())) {
            throw Exchange.fail(409, "attachment_not_pending", "The attachment content was already sent");
        }
        byte[] bytes = Content.Source.asInputStream(exchange.request).readNBytes((int) old.declaredSize() + 1);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        String rejection = bytes.length != old.declaredSize() ? "size_mismatch"
                : !sha256.equals(old.expectedSha256()) ? "checksum_mismatch" : null;
        WorkspaceDtos.DirectAttachment attachment = new WorkspaceDtos.DirectAttachment(old.id(),
                old.conversationId(), null, old.filename(), old.declaredContentType(),
                rejection == null ? old.declaredContentType().wireValue() : null, old.declaredSize(),
                Math.min(bytes.length, old.declaredSize()), old.expectedSha256(), sha256,
                rejection == null ? "ready" : "rejected", rejection, rejection == null ? Instant.now() : null);
        ATTACHMENTS.put(attachment.id(), attachment);
        if (rejection == null) {
            CONTENTS.put(attachment.id(), bytes);
        }
        exchange.send(attachment);
    }

    private static void downloadAttachment(Exchange exchange) {
        WorkspaceDtos.DirectAttachment attachment = attachment(exchange, conversation(exchange));
        byte[] bytes = CONTENTS.get(attachment.id());
        if (bytes == null) {
            throw Exchange.fail(404, "attachment_not_ready", "The attachment is not ready");
        }
        exchange.response.setStatus(200);
        exchange.response.getHeaders().put(HttpHeader.CONTENT_TYPE, attachment.declaredContentType().wireValue());
        exchange.response.write(true, ByteBuffer.wrap(bytes), exchange.callback);
    }

    /** Keeps a snapshot of only the selected messages, each a visible one from the other person. */
    private static void report(Exchange exchange) throws ProtocolException {
        Conversation conversation = conversation(exchange);
        WorkspaceDtos.DirectReportCreate create = exchange.body(WorkspaceDtos.DirectReportCreate.class);
        UUID me = exchange.user().id();
        UUID other = conversation.other(me);
        Instant now = Instant.now();
        List<WorkspaceDtos.DirectReportEvidence> evidence = new ArrayList<>();
        for (UUID messageId : create.messageIds()) {
            WorkspaceDtos.DirectMessage message = conversation.messages.stream()
                    .filter(candidate -> candidate.id().equals(messageId)).findFirst().orElse(null);
            if (message == null || !message.authorUserId().equals(other) || message.deletedAt() != null) {
                throw Exchange.fail(400, "validation_failed", "Evidence must be visible messages from the other person");
            }
            evidence.add(new WorkspaceDtos.DirectReportEvidence(messageId,
                    new WorkspaceDtos.DirectReportMessageEvidence(other, message.content(), message.replyToId(),
                            message.version(), message.createdAt(), message.editedAt(), null,
                            message.attachments().stream().map(attachment ->
                                    new WorkspaceDtos.DirectReportAttachmentEvidence(attachment.id(),
                                            attachment.filename(), attachment.detectedContentType(),
                                            attachment.receivedSize(), attachment.observedSha256())).toList()),
                    now));
        }
        WorkspaceDtos.DirectReport report = new WorkspaceDtos.DirectReport(UuidV7.next(), conversation.id, me, other,
                create.category(), create.reason(), WorkspaceDtos.DirectReportStatus.OPEN, 1, evidence, null, now, now,
                null);
        REPORTS.put(report.id(), report);
        exchange.send(201, report);
    }

    /**
     * Owners and GMs invite a person by handle; membership begins when the invitee accepts. The stand-in
     * has no AZAS friend graph, so a friend invitation finds its handle as an exact-handle one does.
     */
    private static void invite(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto inviter = exchange.writer(MemberRoleDto.OWNER, MemberRoleDto.GM);
        WorkspaceDtos.CampaignInvitationCreate create = exchange.body(WorkspaceDtos.CampaignInvitationCreate.class);
        role(create.initialRoleKey());
        ApiDtos.UserDto invitee = exchange.store.users.stream()
                .filter(user -> handle(user).equals(create.targetHandle())).findFirst()
                .orElseThrow(() -> Exchange.fail(404, "handle_not_found", "No person has the handle "
                        + create.targetHandle()));
        if (exchange.store.member(inviter.campaignId(), invitee.id()) != null) {
            throw Exchange.fail(409, "already_member", invitee.displayName() + " is already a member");
        }
        if (INVITATIONS.values().stream().anyMatch(invitation -> invitation.campaignId().equals(inviter.campaignId())
                && invitee.id().equals(INVITEES.get(invitation.id())) && "pending".equals(invitation.status()))) {
            throw Exchange.fail(409, "invitation_pending", invitee.displayName() + " already has an invitation");
        }
        Instant now = Instant.now();
        WorkspaceDtos.CampaignInvitation invitation = new WorkspaceDtos.CampaignInvitation(UuidV7.next(),
                inviter.campaignId(), exchange.store.campaigns.get(inviter.campaignId()).name(), inviter.id(),
                create.targetKind(), create.targetHandle(), create.initialRoleKey(), "pending",
                now.plus(Duration.ofDays(14)), null, now);
        INVITATIONS.put(invitation.id(), invitation);
        INVITEES.put(invitation.id(), invitee.id());
        exchange.realtime.toUser(invitee.id(), new RealtimeMessages.DirectRelationshipChanged(null, null,
                UuidV7.next()));
        exchange.send(201, invitation);
    }

    private static MemberRoleDto role(String key) {
        for (MemberRoleDto role : MemberRoleDto.values()) {
            if (role != MemberRoleDto.OWNER && role.name().toLowerCase(Locale.ROOT).equals(key)) {
                return role;
            }
        }
        throw Exchange.fail(400, "validation_failed", "initialRoleKey names no campaign role: " + key);
    }

    private static void decideInvitation(Exchange exchange) throws ProtocolException {
        ApiDtos.UserDto me = exchange.user();
        WorkspaceDtos.CampaignInvitation old = INVITATIONS.get(exchange.id("inv"));
        if (old == null || !me.id().equals(INVITEES.get(old.id()))) {
            throw Exchange.fail(404, "invitation_not_found", "No such campaign invitation");
        }
        if (!"pending".equals(old.status()) || old.expiresAt().isBefore(Instant.now())) {
            throw Exchange.fail(409, "invitation_closed", "The invitation is no longer pending");
        }
        boolean accept = "accept".equals(exchange.body(WorkspaceDtos.CampaignInvitationDecision.class).decision());
        if (accept && exchange.store.member(old.campaignId(), me.id()) == null) {
            ApiDtos.CampaignMemberDto member = exchange.store.addMember(old.campaignId(), me,
                    role(old.initialRoleKey()));
            exchange.changed(old.campaignId(), ResourceType.MEMBER, member.id(), member.version(), List.of("role"));
        }
        WorkspaceDtos.CampaignInvitation invitation = new WorkspaceDtos.CampaignInvitation(old.id(),
                old.campaignId(), old.campaignName(), old.invitedByMemberId(), old.targetKind(),
                old.targetHandleSnapshot(), old.initialRoleKey(), accept ? "accepted" : "declined", old.expiresAt(),
                Instant.now(), old.createdAt());
        INVITATIONS.put(invitation.id(), invitation);
        exchange.send(invitation);
    }
}
