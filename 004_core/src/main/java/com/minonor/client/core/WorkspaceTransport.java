package com.minonor.client.core;

import com.minonor.protocol.WorkspaceDtos;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface WorkspaceTransport {
  CompletableFuture<WorkspaceDtos.SocialSnapshot> getSocialSnapshot(
      ServerProfile server, AuthSession session);

  CompletableFuture<WorkspaceDtos.SocialInbox> getSocialInbox(
      ServerProfile server, AuthSession session);

  default CompletableFuture<WorkspaceDtos.DirectConversationList> listDirectConversations(
      ServerProfile server, AuthSession session, int limit) {
    return listDirectConversations(server, session, null, null, limit);
  }

  CompletableFuture<WorkspaceDtos.DirectConversationList> listDirectConversations(
      ServerProfile server,
      AuthSession session,
      String beforeCursor,
      String afterCursor,
      int limit);

  CompletableFuture<WorkspaceDtos.DirectConversation> createDirectConversation(
      ServerProfile server,
      AuthSession session,
      String idempotencyKey,
      WorkspaceDtos.DirectConversationCreate create);

  default CompletableFuture<WorkspaceDtos.DirectMessageList> listDirectMessages(
      ServerProfile server, AuthSession session, UUID conversationId, int limit) {
    return listDirectMessages(server, session, conversationId, null, null, limit);
  }

  CompletableFuture<WorkspaceDtos.DirectMessageList> listDirectMessages(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      String beforeCursor,
      String afterCursor,
      int limit);

  CompletableFuture<WorkspaceDtos.DirectMessage> createDirectMessage(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      String idempotencyKey,
      WorkspaceDtos.DirectMessageCreate create);

  CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectMessage(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      UUID messageId,
      long expectedVersion,
      WorkspaceDtos.DirectMessagePatch patch);

  CompletableFuture<Void> deleteDirectMessage(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      UUID messageId,
      long expectedVersion);

  CompletableFuture<WorkspaceDtos.DirectMessage> updateDirectReaction(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      UUID messageId,
      WorkspaceDtos.DirectReactionPut reaction);

  CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectReadState(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      WorkspaceDtos.DirectReadPut read);

  CompletableFuture<WorkspaceDtos.DirectConversation> updateDirectMute(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      WorkspaceDtos.DirectMutePut mute);

  CompletableFuture<Void> updateDirectBlock(
      ServerProfile server, AuthSession session, WorkspaceDtos.DirectBlockPut block);

  CompletableFuture<WorkspaceDtos.DirectAttachment> initiateDirectAttachment(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      String idempotencyKey,
      WorkspaceDtos.DirectAttachmentInitiate initiate);

  CompletableFuture<WorkspaceDtos.DirectAttachment> transferDirectAttachment(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      UUID attachmentId,
      UploadContent content);

  CompletableFuture<WorkspaceDtos.DirectReport> createDirectReport(
      ServerProfile server,
      AuthSession session,
      UUID conversationId,
      String idempotencyKey,
      WorkspaceDtos.DirectReportCreate report);

  CompletableFuture<WorkspaceDtos.DirectReportList> listDirectReports(
      ServerProfile server, AuthSession session, int limit);

  CompletableFuture<WorkspaceDtos.DirectReport> decideDirectReport(
      ServerProfile server,
      AuthSession session,
      UUID reportId,
      long expectedConversationVersion,
      WorkspaceDtos.DirectReportDecision decision);

  CompletableFuture<WorkspaceDtos.UiPreferences> getUiPreferences(
      ServerProfile server, AuthSession session);

  CompletableFuture<WorkspaceDtos.UiPreferences> updateUiPreferences(
      ServerProfile server,
      AuthSession session,
      long expectedVersion,
      WorkspaceDtos.UiPreferencesUpdate update);

  CompletableFuture<WorkspaceDtos.UiPreferences> resetUiPreferences(
      ServerProfile server, AuthSession session, long expectedVersion);

  CompletableFuture<WorkspaceDtos.CampaignInvitationList> listCampaignInvitations(
      ServerProfile server, AuthSession session);

  CompletableFuture<WorkspaceDtos.CampaignInvitation> decideCampaignInvitation(
      ServerProfile server,
      AuthSession session,
      UUID invitationId,
      WorkspaceDtos.CampaignInvitationDecision decision);

  CompletableFuture<WorkspaceDtos.CampaignInvitation> createCampaignInvitation(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      WorkspaceDtos.CampaignInvitationCreate create);

  CompletableFuture<WorkspaceDtos.CampaignHub> getCampaignHub(
      ServerProfile server, AuthSession session, UUID campaignId);

  CompletableFuture<WorkspaceDtos.ChatItemList> listChatItems(
      ServerProfile server, AuthSession session, UUID campaignId, UUID channelId, int limit);

  CompletableFuture<WorkspaceDtos.StoryTimeline> getStoryTimeline(
      ServerProfile server, AuthSession session, UUID campaignId, int limit);

  CompletableFuture<WorkspaceDtos.WorkspaceResourceList> listResources(
      ServerProfile server, AuthSession session, UUID campaignId, int limit);

  CompletableFuture<WorkspaceDtos.WorkspaceResource> createResource(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      String idempotencyKey,
      WorkspaceDtos.WorkspaceResourceCreate create);

  CompletableFuture<WorkspaceDtos.WorkspaceResource> updateResource(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      UUID resourceId,
      long expectedVersion,
      WorkspaceDtos.WorkspaceResourcePatch patch);

  CompletableFuture<WorkspaceDtos.WorkspaceResource> updateAudioPlayback(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      UUID resourceId,
      String idempotencyKey,
      long expectedVersion,
      WorkspaceDtos.AudioPlaybackCommand command);

  CompletableFuture<WorkspaceDtos.UploadSession> initiateUpload(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      String idempotencyKey,
      WorkspaceDtos.UploadInitiate initiate);

  CompletableFuture<WorkspaceDtos.UploadSession> transferUpload(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      UUID uploadId,
      UploadContent content);

  CompletableFuture<WorkspaceDtos.InventoryTransactionList> listInventoryTransactions(
      ServerProfile server, AuthSession session, UUID campaignId, String after, int limit);

  CompletableFuture<WorkspaceDtos.InventoryTransaction> requestInventoryTransaction(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      String idempotencyKey,
      WorkspaceDtos.InventoryTransactionCreate create);

  CompletableFuture<WorkspaceDtos.InventoryTransaction> decideInventoryTransaction(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      UUID transactionId,
      WorkspaceDtos.InventoryTransactionDecision decision);

  CompletableFuture<WorkspaceDtos.ChatItem> postChatItem(
      ServerProfile server,
      AuthSession session,
      UUID channelId,
      String idempotencyKey,
      WorkspaceDtos.ChatItemCreate create);

  CompletableFuture<WorkspaceDtos.ChatItem> executeChatCommand(
      ServerProfile server,
      AuthSession session,
      UUID channelId,
      String idempotencyKey,
      WorkspaceDtos.ChatCommand command);

  CompletableFuture<WorkspaceDtos.FormulaEvaluationResponse> evaluateFormulas(
      ServerProfile server,
      AuthSession session,
      UUID campaignId,
      WorkspaceDtos.FormulaEvaluationRequest request);

  CompletableFuture<WorkspaceDtos.NotificationList> listNotifications(
      ServerProfile server, AuthSession session, boolean unreadOnly);

  CompletableFuture<WorkspaceDtos.NotificationItem> markNotificationRead(
      ServerProfile server, AuthSession session, UUID notificationId);

  CompletableFuture<WorkspaceDtos.PublicCommunityEntryList> listPublicCommunity(
      ServerProfile server, String type, String cursor, int limit);

  CompletableFuture<WorkspaceDtos.CommunityEntryList> listMyCommunitySubmissions(
      ServerProfile server, AuthSession session, int limit);

  CompletableFuture<WorkspaceDtos.CommunityEntryList> listCommunityReviewQueue(
      ServerProfile server, AuthSession session, int limit);

  CompletableFuture<WorkspaceDtos.CommunityEntry> submitCommunityEntry(
      ServerProfile server, AuthSession session, WorkspaceDtos.CommunitySubmission submission);

  CompletableFuture<WorkspaceDtos.CommunityEntry> reviseCommunityEntry(
      ServerProfile server,
      AuthSession session,
      UUID entryId,
      WorkspaceDtos.CommunitySubmission submission);

  CompletableFuture<WorkspaceDtos.CommunityEntry> curateCommunityEntry(
      ServerProfile server,
      AuthSession session,
      UUID entryId,
      WorkspaceDtos.CommunityCuration curation);

  CompletableFuture<WorkspaceDtos.CommunityReport> reportCommunityEntry(
      ServerProfile server, AuthSession session, UUID entryId, WorkspaceDtos.CommunityReportCreate report);

  CompletableFuture<WorkspaceDtos.CommunityReportList> listCommunityReports(
      ServerProfile server, AuthSession session, String status, int limit);

  CompletableFuture<WorkspaceDtos.CommunityReportAdmin> decideCommunityReport(
      ServerProfile server,
      AuthSession session,
      UUID reportId,
      WorkspaceDtos.CommunityReportDecision decision);

  CompletableFuture<WorkspaceDtos.AdvancedStatus> getAdvancedStatus(
      ServerProfile server, AuthSession session);

  /** Upload body of a known size whose stream is opened on demand by {@link #openStream()}. */
  record UploadContent(long size, InputStreamFactory streamFactory) {
    public UploadContent {
      if (size < 1 || size > 100L * 1024 * 1024) {
        throw new IllegalArgumentException("upload size is outside supported limits");
      }
      Objects.requireNonNull(streamFactory, "streamFactory");
    }

    public InputStream openStream() throws IOException {
      return Objects.requireNonNull(streamFactory.open(), "upload stream");
    }
  }

  @FunctionalInterface
  interface InputStreamFactory {
    InputStream open() throws IOException;
  }
}
