/*
 * Declares the asynchronous client contract for the workspace API. Each API method returns a
 * CompletableFuture and, except public community listing, takes the ServerProfile to address and
 * the AuthSession to act as. The calls cover social data, direct messaging, preferences,
 * invitations, campaign hubs, resources, uploads, inventory, chat, formulas, notifications,
 * community entries and reports, and status. Two default overloads fill optional paging arguments
 * with null and delegate. The nested UploadContent carries a size-checked byte source that can be
 * reopened.
 */
package com.minonor.client.core;

import com.minonor.protocol.WorkspaceDtos;
import com.minonor.protocol.WorkspaceDtos.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Client-side contract for the workspace API. */
public interface WorkspaceTransport {
    CompletableFuture<WorkspaceDtos.SocialSnapshot> getSocialSnapshot(ServerProfile profile, AuthSession session);
    CompletableFuture<WorkspaceDtos.SocialInbox> getSocialInbox(ServerProfile profile, AuthSession session);
    /**
     * First-page overload: it passes a null cursor and a null search to the five-argument form, so
     * implementations must accept null for both.
     */
    default CompletableFuture<DirectConversationList> listDirectConversations(
            ServerProfile profile, AuthSession session, int limit) {
        return listDirectConversations(profile, session, null, null, limit);
    }
    /**
     * This interface sets no bound on limit; it goes to the implementation unchanged.
     */
    CompletableFuture<DirectConversationList> listDirectConversations(
            ServerProfile profile, AuthSession session, String cursor, String search, int limit);
    /**
     * Creating calls that carry an idempotencyKey take it as a separate String beside the request
     * body, as here, in postChatItem and in createResource.
     */
    CompletableFuture<DirectConversation> createDirectConversation(
            ServerProfile profile, AuthSession session, String idempotencyKey,
            DirectConversationCreate request);
    /**
     * Same pattern as listDirectConversations: null before and null after reach the full form, so
     * both paging anchors are optional.
     */
    default CompletableFuture<DirectMessageList> listDirectMessages(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId, int limit) {
        return listDirectMessages(profile, session, conversationId, null, null, limit);
    }
    CompletableFuture<DirectMessageList> listDirectMessages(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            String before, String after, int limit);
    CompletableFuture<DirectMessage> createDirectMessage(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            String idempotencyKey, DirectMessageCreate request);
    /**
     * expectedVersion travels beside the patch; delete and report decisions also take one, while
     * reaction, read-state and mute updates carry none.
     */
    CompletableFuture<DirectMessage> updateDirectMessage(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            java.util.UUID messageId, long expectedVersion, DirectMessagePatch patch);
    /**
     * Returns CompletableFuture<Void>, so completion only signals success or failure;
     * updateDirectBlock is the other call with no result body.
     */
    CompletableFuture<Void> deleteDirectMessage(ServerProfile profile, AuthSession session,
            java.util.UUID conversationId, java.util.UUID messageId, long expectedVersion);
    CompletableFuture<DirectMessage> updateDirectReaction(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            java.util.UUID messageId, DirectReactionPut update);
    CompletableFuture<DirectConversation> updateDirectReadState(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            DirectReadPut update);
    CompletableFuture<DirectConversation> updateDirectMute(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            DirectMutePut update);
    /**
     * Not scoped to a conversation: it takes only the DirectBlockPut, unlike the other direct
     * updates, which name a conversationId.
     */
    CompletableFuture<Void> updateDirectBlock(ServerProfile profile, AuthSession session,
            DirectBlockPut update);
    /**
     * Direct attachments have the same two-step shape as campaign uploads: initiate with an
     * idempotency key, then transfer UploadContent for an attachment id.
     */
    CompletableFuture<DirectAttachment> initiateDirectAttachment(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            String idempotencyKey, DirectAttachmentInitiate request);
    /**
     * Because it shares UploadContent, this transfer has the same 100 MiB cap as transferUpload.
     */
    CompletableFuture<DirectAttachment> transferDirectAttachment(
            ServerProfile profile, AuthSession session, java.util.UUID conversationId,
            java.util.UUID attachmentId, UploadContent content);
    /**
     * A report names only the messageId, with no conversationId, and is later decided by reportId
     * with an expectedVersion.
     */
    CompletableFuture<DirectReport> createDirectReport(
            ServerProfile profile, AuthSession session, java.util.UUID messageId,
            String idempotencyKey, DirectReportCreate request);
    CompletableFuture<DirectReportList> listDirectReports(
            ServerProfile profile, AuthSession session, int limit);
    CompletableFuture<DirectReport> decideDirectReport(
            ServerProfile profile, AuthSession session, java.util.UUID reportId,
            long expectedVersion, DirectReportDecision decision);
    CompletableFuture<UiPreferences> getUiPreferences(ServerProfile profile, AuthSession session);
    /**
     * Update and reset both take expectedVersion, and reset sends no body at all.
     */
    CompletableFuture<UiPreferences> updateUiPreferences(
            ServerProfile profile, AuthSession session, long expectedVersion, UiPreferencesUpdate update);
    CompletableFuture<UiPreferences> resetUiPreferences(ServerProfile profile, AuthSession session,
            long expectedVersion);
    CompletableFuture<CampaignInvitationList> listCampaignInvitations(ServerProfile profile, AuthSession session);
    /**
     * Deciding uses the invitation id alone, while creation below is scoped by campaignId.
     */
    CompletableFuture<CampaignInvitation> decideCampaignInvitation(
            ServerProfile profile, AuthSession session, UUID invitationId,
            CampaignInvitationDecision decision);
    CompletableFuture<CampaignInvitation> createCampaignInvitation(
            ServerProfile profile, AuthSession session, UUID campaignId,
            CampaignInvitationCreate request);
    CompletableFuture<CampaignHub> getCampaignHub(
            ServerProfile profile, AuthSession session, UUID campaignId);
    CompletableFuture<ChatItemList> listChatItems(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID channelId, int limit);
    CompletableFuture<StoryTimeline> getStoryTimeline(
            ServerProfile profile, AuthSession session, UUID campaignId, int limit);
    CompletableFuture<WorkspaceResourceList> listResources(
            ServerProfile profile, AuthSession session, UUID campaignId, int limit);
    CompletableFuture<WorkspaceResource> createResource(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, WorkspaceResourceCreate request);
    CompletableFuture<WorkspaceResource> updateResource(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID resourceId,
            long expectedVersion, WorkspaceResourcePatch request);
    /**
     * The only call here that takes both an idempotencyKey and an expectedVersion.
     */
    CompletableFuture<WorkspaceResource> updateAudioPlayback(
            ServerProfile profile, AuthSession session, UUID campaignId, UUID resourceId,
            String idempotencyKey, long expectedVersion, AudioPlaybackCommand command);
    /**
     * Campaign upload in two steps: this call registers the upload under an idempotency key, and
     * transferUpload sends the bytes for an uploadId.
     */
    CompletableFuture<UploadSession> initiateUpload(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, UploadInitiate request);
    CompletableFuture<UploadSession> transferUpload(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID uploadId, UploadContent content);
    /**
     * status is a free-form String filter; listCommunityReports takes the same shape.
     */
    CompletableFuture<InventoryTransactionList> listInventoryTransactions(
            ServerProfile profile, AuthSession session, UUID campaignId, String status, int limit);
    CompletableFuture<InventoryTransaction> requestInventoryTransaction(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, InventoryTransactionCreate request);
    /**
     * Unlike requestInventoryTransaction, deciding takes no idempotency key.
     */
    CompletableFuture<InventoryTransaction> decideInventoryTransaction(
            ServerProfile profile, AuthSession session, UUID campaignId,
            UUID transactionId, InventoryTransactionDecision request);
    CompletableFuture<ChatItem> postChatItem(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, ChatItemCreate request);
    /**
     * Commands and plain chat items both go through keyed, campaign-scoped calls and both yield a
     * ChatItem.
     */
    CompletableFuture<ChatItem> executeChatCommand(
            ServerProfile profile, AuthSession session, UUID campaignId,
            String idempotencyKey, ChatCommand request);
    CompletableFuture<FormulaEvaluationResponse> evaluateFormulas(
            ServerProfile profile, AuthSession session, UUID campaignId, FormulaEvaluationRequest request);
    CompletableFuture<NotificationList> listNotifications(
            ServerProfile profile, AuthSession session, boolean unreadOnly);
    CompletableFuture<NotificationItem> markNotificationRead(
            ServerProfile profile, AuthSession session, UUID notificationId);

    /**
     * The only method without an AuthSession, so implementations have no session to authenticate
     * this request with.
     */
    CompletableFuture<PublicCommunityEntryList> listPublicCommunity(
            ServerProfile profile, String kind, String search, int limit);
    CompletableFuture<CommunityEntryList> listMyCommunitySubmissions(
            ServerProfile profile, AuthSession session, int limit);
    CompletableFuture<CommunityEntryList> listCommunityReviewQueue(
            ServerProfile profile, AuthSession session, int limit);
    CompletableFuture<CommunityEntry> submitCommunityEntry(
            ServerProfile profile, AuthSession session, CommunitySubmission request);
    CompletableFuture<CommunityEntry> reviseCommunityEntry(
            ServerProfile profile, AuthSession session, UUID entryId, CommunitySubmission request);
    CompletableFuture<CommunityEntry> curateCommunityEntry(
            ServerProfile profile, AuthSession session, UUID entryId, CommunityCuration request);
    CompletableFuture<CommunityReport> reportCommunityEntry(
            ServerProfile profile, AuthSession session, UUID entryId, CommunityReportCreate request);

    CompletableFuture<CommunityReportList> listCommunityReports(
            ServerProfile profile, AuthSession session, String status, int limit);
    CompletableFuture<CommunityReportAdmin> decideCommunityReport(
            ServerProfile profile, AuthSession session, UUID reportId,
            CommunityReportDecision request);
    CompletableFuture<AdvancedStatus> getAdvancedStatus(ServerProfile profile, AuthSession session);

    @FunctionalInterface
    interface InputStreamFactory {
        InputStream open() throws IOException;
    }

    record UploadContent(long size, InputStreamFactory streamFactory) {
        /**
         * Size must lie in 1..104,857,600 bytes (100 × 1024 × 1024), so empty or larger uploads
         * fail at construction, before any request is made.
         */
        public UploadContent {
            if (size < 1 || size > 100L * 1024L * 1024L) {
                throw new IllegalArgumentException("upload size is outside supported limits");
            }
            streamFactory = Objects.requireNonNull(streamFactory, "streamFactory");
        }

        /**
         * Calls the factory again on every use, so a factory that yields new streams lets content
         * be read repeatedly. A null stream becomes a NullPointerException naming upload stream,
         * and IOException passes to the caller.
         */
        public InputStream openStream() throws IOException {
            return Objects.requireNonNull(streamFactory.open(), "upload stream");
        }
    }
}
