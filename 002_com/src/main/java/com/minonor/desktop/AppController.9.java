package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.protocol.WorkspaceDtos;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

public final class AppController implements AutoCloseable {
  private final JdkDurableTransport platformTransport = new JdkDurableTransport();
  private final WorkspaceTransport workspace = platformTransport;
  private final ProductionAuthCoordinator productionAuth =
      new ProductionAuthCoordinator(
          platformTransport, productionRefreshStore(), ProductionAuth.ClientKind.DESKTOP);
  private final ObservableList<WorkspaceDtos.DirectMessage> directMessages =
      FXCollections.observableArrayList();
  private ServerProfile profile;
  private AuthSession session;
  private Campaign currentCampaign;
  private int workspaceGeneration;
  private boolean productionSession;
  private WorkspaceDtos.SocialSnapshot currentSocialSnapshot =
      new WorkspaceDtos.SocialSnapshot(
          false, null, true, List.of(), List.of(), List.of());
  private WorkspaceDtos.DirectConversation activeDirectConversation;
  private UUID directReplyToId;
  private String directMessageNextCursor;
  private final List<WorkspaceDtos.DirectAttachment> pendingDirectAttachments = new ArrayList<>();
  private List<WorkspaceDtos.DirectConversation> directConversationCache = List.of();
  private final Map<UUID, List<WorkspaceDtos.DirectMessage>> directMessageCache = new HashMap<>();
  private final Map<UUID, String> directDrafts = new HashMap<>();
  @FXML private Label socialSummary;
  @FXML private Label friendSummary;
  @FXML private ListView<WorkspaceDtos.CampaignInvitation> campaignInvitationList;
  @FXML private ListView<WorkspaceDtos.SocialPerson> incomingFriendRequestList;
  @FXML private ListView<WorkspaceDtos.SocialPerson> outgoingFriendRequestList;
  @FXML private ListView<WorkspaceDtos.DirectConversation> directConversationList;
  @FXML private ListView<WorkspaceDtos.DirectMessage> directMessageList;
  @FXML private Button directLoadOlder;
  @FXML private Button directBackButton;
  @FXML private Label directConversationTitle;
  @FXML private MenuButton directConversationActions;
  @FXML private MenuItem muteConversationItem;
  @FXML private HBox directComposer;
  @FXML private TextArea directMessageComposer;
  @FXML private Label statusText;

  @FXML
  private void closeDirectConversation() {
    if (activeDirectConversation != null) {
      directDrafts.put(activeDirectConversation.id(), directMessageComposer.getText());
      sendDirectTyping(false);
    }
    activeDirectConversation = null;
    directReplyToId = null;
    directMessageNextCursor = null;
    pendingDirectAttachments.clear();
    directMessages.clear();
    directMessageComposer.clear();
    hideDirectTyping();
    directConversationTitle.setText("Messages");
    setNavigationVisibility(directConversationList, true);
    setNavigationVisibility(directMessageList, false);
    setNavigationVisibility(directLoadOlder, false);
    setNavigationVisibility(directBackButton, false);
    setNavigationVisibility(directConversationActions, false);
    setNavigationVisibility(directComposer, false);
  }

  @FXML
  private void loadOlderDirectMessages() {
    var conversation = activeDirectConversation;
    var cursor = directMessageNextCursor;
    if (conversation == null || cursor == null || session == null || profile == null) return;
    onFx(
        workspace.listDirectMessages(profile, session, conversation.id(), null, cursor, 100),
        page -> {
          if (activeDirectConversation == null
              || !conversation.id().equals(activeDirectConversation.id())) return;
          // Older page first, then the loaded messages, deduplicated by id.
          var combined = new LinkedHashMap<UUID, WorkspaceDtos.DirectMessage>();
          page.items().forEach(message -> combined.put(message.id(), message));
          directMessages.forEach(message -> combined.put(message.id(), message));
          directMessages.setAll(combined.values());
          directMessageNextCursor = page.nextCursor();
          setNavigationVisibility(directLoadOlder, page.nextCursor() != null);
          directMessageCache.put(conversation.id(), List.copyOf(directMessages));
          persistSocialSnapshot();
        });
  }

  @FXML
  private void sendDirectMessage() {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    var content = directMessageComposer.getText().strip();
    if (content.isEmpty()) return;
    directDrafts.put(conversation.id(), directMessageComposer.getText());
    onFx(
        workspace.createDirectMessage(
            profile,
            session,
            conversation.id(),
            "desktop-message-" + UuidV7.next(),
            new WorkspaceDtos.DirectMessageCreate(
                content,
                directReplyToId,
                pendingDirectAttachments.stream().map(WorkspaceDtos.DirectAttachment::id).toList())),
        message -> {
          directMessages.removeIf(existing -> existing.id().equals(message.id()));
          directMessages.add(message);
          directMessageCache.put(conversation.id(), List.copyOf(directMessages));
          directDrafts.remove(conversation.id());
          directReplyToId = null;
          pendingDirectAttachments.clear();
          sendDirectTyping(false);
          directMessageComposer.clear();
          persistSocialSnapshot();
          refreshGlobalSocial();
        });
  }

  @FXML
  private void attachDirectMessageFile() {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    if (!conversation.eligibleToSend() || conversation.blocked()) return;
    if (pendingDirectAttachments.size() >= 4) {
      showMessage("Attachment limit", "A direct message can include up to four attachments.");
      return;
    }
    var chooser = new FileChooser();
    chooser.setTitle("Attach a private file");
    chooser
        .getExtensionFilters()
        .add(
            new FileChooser.ExtensionFilter(
                "MinoNor private files",
                "*.png",
                "*.jpg",
                "*.jpeg",
                "*.webp",
                "*.mp3",
                "*.ogg",
                "*.wav",
                "*.pdf",
                "*.txt",
                "*.md",
                "*.markdown"));
    var selected = chooser.showOpenDialog(statusText.getScene().getWindow());
    if (selected == null) return;
    var source = selected.toPath();
    final WorkspaceDtos.UploadContentType contentType;
    final long size;
    try {
      contentType = uploadContentType(selected.getName());
      size = Files.size(source);
      if (size < 1 || size > 25L * 1024 * 1024) {
        throw new IllegalArgumentException("Choose a non-empty file no larger than 25 MiB.");
      }
    } catch (IllegalArgumentException exception) {
      showMessage("Attachment rejected", exception.getMessage());
      return;
    } catch (IOException exception) {
      showMessage("Attachment unavailable", "MinoNor could not read that file.");
      return;
    }
    setStatus("Validating and uploading private attachment\u2026");
    onFx(
        CompletableFuture.supplyAsync(() -> digestSha256(source))
            .thenCompose(
                sha256 ->
                    workspace.initiateDirectAttachment(
                        profile,
                        session,
                        conversation.id(),
                        "desktop-direct-attachment-" + UuidV7.next(),
                        new WorkspaceDtos.DirectAttachmentInitiate(
                            selected.getName(), contentType, size, sha256)))
            .thenCompose(
                attachment ->
                    workspace.transferDirectAttachment(
                        profile,
                        session,
                        conversation.id(),
                        attachment.id(),
                        new WorkspaceTransport.UploadContent(
                            size, () -> Files.newInputStream(source)))),
        attachment -> {
          if (!"ready".equals(attachment.status())) {
            showMessage(
                "Attachment rejected",
                attachment.rejectionCode() == null
                    ? "The file was not accepted."
                    : attachment.rejectionCode());
            return;
          }
          pendingDirectAttachments.add(attachment);
          directConversationTitle.setText(
              conversation.other().displayName()
                  + " \u00b7 "
                  + pendingDirectAttachments.size()
                  + " attachment ready");
          setStatus(selected.getName() + " is ready to send privately.");
        });
  }

  private void saveDirectAttachment(WorkspaceDtos.DirectAttachment attachment) {
    var conversation = activeDirectConversation;
    if (conversation == null
        || session == null
        || profile == null
        || attachment == null
        || !conversation.id().equals(attachment.conversationId())
        || !"ready".equals(attachment.status())) {
      showMessage("Attachment unavailable", "That private attachment is not available.");
      return;
    }
    var destination = new FileChooser();
    destination.setTitle("Save private attachment");
    destination.setInitialFileName(attachment.filename());
    var selected = destination.showSaveDialog(statusText.getScene().getWindow());
    if (selected == null) return;
    setStatus("Downloading private attachment\u2026");
    onFx(
        platformTransport.downloadDirectAttachment(
            profile,
            session,
            conversation.id(),
            attachment.id(),
            selected.toPath(),
            Math.min(25L * 1024 * 1024, Math.max(1L, attachment.receivedSize()))),
        saved -> setStatus(saved.file().getFileName() + " saved privately."));
  }

  private void prepareDirectReply(WorkspaceDtos.DirectMessage message) {
    directReplyToId = message.id();
    directConversationTitle.setText(
        activeDirectConversation.other().displayName()
            + " \u00b7 replying to "
            + shortId(message.id()));
    directMessageComposer.requestFocus();
  }

  private void reactToDirectMessage(WorkspaceDtos.DirectMessage message) {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    onFx(
        workspace.updateDirectReaction(
            profile,
            session,
            conversation.id(),
            message.id(),
            new WorkspaceDtos.DirectReactionPut(
                WorkspaceDtos.DirectReactionKind.ACKNOWLEDGE, true)),
        this::replaceDirectMessage);
  }

  private void editDirectMessage(WorkspaceDtos.DirectMessage message) {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    var input = new TextInputDialog(message.content());
    input.setTitle("Edit direct message");
    input.setHeaderText("The previous revision remains audited");
    input
        .showAndWait()
        .map(String::strip)
        .filter(content -> !content.isEmpty())
        .ifPresent(
            content ->
                onFx(
                    workspace.updateDirectMessage(
                        profile,
                        session,
                        conversation.id(),
                        message.id(),
                        message.version(),
                        new WorkspaceDtos.DirectMessagePatch(content)),
                    this::replaceDirectMessage));
  }

  private void deleteDirectMessage(WorkspaceDtos.DirectMessage message) {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    if (!confirm("Delete for everyone?", "A visible tombstone and audited revision will remain."))
      return;
    onFx(
        workspace.deleteDirectMessage(
            profile, session, conversation.id(), message.id(), message.version()),
        unused -> openDirectConversation(conversation));
  }

  private void replaceDirectMessage(WorkspaceDtos.DirectMessage message) {
    for (int index = 0; index < directMessages.size(); index++) {
      if (directMessages.get(index).id().equals(message.id())) {
        directMessages.set(index, message);
        if (activeDirectConversation != null) {
          directMessageCache.put(activeDirectConversation.id(), List.copyOf(directMessages));
        }
        persistSocialSnapshot();
        return;
      }
    }
  }

  @FXML
  private void toggleDirectMute() {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    onFx(
        workspace.updateDirectMute(
            profile,
            session,
            conversation.id(),
            new WorkspaceDtos.DirectMutePut(!conversation.muted())),
        updated -> {
          activeDirectConversation = updated;
          upsertDirectConversation(updated);
          muteConversationItem.setText(updated.muted() ? "Unmute" : "Mute");
        });
  }

  @FXML
  private void toggleDirectBlock() {
    var conversation = activeDirectConversation;
    if (conversation == null || session == null || profile == null) return;
    onFx(
        workspace.updateDirectBlock(
            profile,
            session,
            new WorkspaceDtos.DirectBlockPut(
                conversation.other().userId(), !conversation.blocked())),
        unused -> {
          refreshGlobalSocial();
          closeDirectConversation();
        });
  }

  @FXML
  private void reportDirectConversation() {
    var conversation = activeDirectConversation;
    var selectedMessage = directMessageList.getSelectionModel().getSelectedItem();
    if (conversation == null
        || selectedMessage == null
        || selectedMessage.deletedAt() != null
        || !selectedMessage.authorUserId().equals(conversation.other().userId())) {
      showMessage(
          "Select report evidence",
          "Select one visible message from the other person before creating a report.");
      return;
    }
    var categoryInput =
        new ChoiceDialog<>(
            WorkspaceDtos.DirectReportCategory.HARASSMENT,
            List.of(WorkspaceDtos.DirectReportCategory.values()));
    categoryInput.setTitle("Report direct message");
    categoryInput.setHeaderText("Only the selected message will be preserved as evidence");
    categoryInput.setContentText("Category");
    var category = categoryInput.showAndWait().orElse(null);
    if (category == null) return;
    var reason = new TextInputDialog();
    reason.setTitle("Report direct message");
    reason.setHeaderText("MinoNor administrators cannot browse the rest of this private conversation.");
    reason.setContentText("Reason");
    reason
        .showAndWait()
        .map(String::strip)
        .filter(value -> value.length() >= 3)
        .ifPresent(
            details ->
                onFx(
                    workspace.createDirectReport(
                        profile,
                        session,
                        conversation.id(),
                        "desktop-direct-report-" + UUID.randomUUID(),
                        new WorkspaceDtos.DirectReportCreate(
                            category, details, List.of(selectedMessage.id()))),
                    submitted -> setStatus("Report submitted with only the selected evidence.")));
  }

  private void upsertDirectConversation(WorkspaceDtos.DirectConversation conversation) {
    var updated = new ArrayList<>(directConversationCache);
    updated.removeIf(existing -> existing.id().equals(conversation.id()));
    updated.add(0, conversation);
    directConversationCache = List.copyOf(updated);
    renderSocialLists();
  }

  private void renderSocialSnapshot(WorkspaceDtos.SocialSnapshot snapshot) {
    currentSocialSnapshot = snapshot;
    if (!snapshot.available()) {
      socialSummary.setText("AZAS friend access needs a secure refresh.");
      friendSummary.setText("No AZAS friends visible yet.");
      return;
    }
    socialSummary.setText(
        snapshot.friends().size()
            + " friends \u00b7 "
            + snapshot.incoming().size()
            + " incoming \u00b7 "
            + snapshot.outgoing().size()
            + " outgoing");
    var friends =
        snapshot.friends().stream()
            .map(person -> "@" + person.handle())
            .collect(Collectors.joining(", "));
    friendSummary.setText(friends.isEmpty() ? "No AZAS friends visible yet." : friends);
  }

  @FXML
  private void acceptCampaignInvitation() {
    decideSelectedCampaignInvitation("accept");
  }

  @FXML
  private void declineCampaignInvitation() {
    decideSelectedCampaignInvitation("decline");
  }

  private void decideSelectedCampaignInvitation(String decision) {
    var invitation = campaignInvitationList.getSelectionModel().getSelectedItem();
    if (invitation == null || !ready()) {
      showMessage("Invitation required", "Select a pending campaign invitation first.");
      return;
    }
    onFx(
        workspace.decideCampaignInvitation(
            profile,
            session,
            invitation.id(),
            new WorkspaceDtos.CampaignInvitationDecision(decision)),
        decided -> {
          setStatus("Campaign invitation " + ("accept".equals(decision) ? "accepted." : "declined."));
          loadCampaigns();
        });
  }

  @FXML
  private void manageAzasFriends() {
    if (!productionSession || session == null) {
      showMessage("Production sign-in required", "AZAS friend management requires production sign-in.");
      return;
    }
    var actionSelection = new ChoiceDialog<>(ProductionAuth.SocialAction.REFRESH, ProductionAuth.SocialAction.values());
    actionSelection.setTitle("Manage AZAS friends");
    actionSelection.setHeaderText("Choose an action that will be confirmed in your browser");
    actionSelection.setContentText("Action");
    var action = actionSelection.showAndWait().orElse(null);
    if (action == null) return;
    String target = null;
    if (action != ProductionAuth.SocialAction.REFRESH) {
      var targetInput = new TextInputDialog();
      targetInput.setTitle("Exact AZAS handle");
      targetInput.setHeaderText("Enter one normalized handle for " + action.wireValue().replace('_', ' '));
      targetInput.setContentText("Handle");
      target = targetInput.showAndWait().map(value -> value.strip().toLowerCase(Locale.ROOT)).orElse("");
      if (target.isEmpty()) return;
    }
    beginSocialAction(action, target);
  }

  @FXML
  private void acceptFriendRequest() {
    var person = incomingFriendRequestList.getSelectionModel().getSelectedItem();
    if (person != null) beginSocialAction(ProductionAuth.SocialAction.ACCEPT_REQUEST, person.handle());
  }

  @FXML
  private void declineFriendRequest() {
    var person = incomingFriendRequestList.getSelectionModel().getSelectedItem();
    if (person != null) beginSocialAction(ProductionAuth.SocialAction.DECLINE_REQUEST, person.handle());
  }

  @FXML
  private void cancelFriendRequest() {
    var person = outgoingFriendRequestList.getSelectionModel().getSelectedItem();
    if (person != null) beginSocialAction(ProductionAuth.SocialAction.CANCEL_REQUEST, person.handle());
  }

  private void beginSocialAction(ProductionAuth.SocialAction action, String target) {
    if (!productionSession || session == null) {
      showMessage("Production sign-in required", "AZAS friend management requires production sign-in.");
      return;
    }
    var targetProfile = productionProfile();
    setStatus("Opening Antimatter Zone to confirm the friend action\u2026");
    onFx(productionAuth.beginSocial(targetProfile, action, target), launch -> {
      try {
        if (!Desktop.isDesktopSupported()
            || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
          throw new IllegalStateException("No system browser is available");
        }
        Desktop.getDesktop().browse(launch.authorizationUrl());
        profile = targetProfile;
        scheduleAuthenticationPoll(targetProfile, false, 2);
        setStatus("Confirm the AZAS friend action in your browser.");
      } catch (Exception failure) {
        productionAuth.cancelPending();
        showFailure(failure);
      }
    });
  }

  @FXML
  private void formulaCalculator() {
    var campaign = currentCampaign;
    if (campaign == null || !ready()) return;
    var numericInput = new TextInputDialog("agility=4");
    numericInput.setTitle("Safe formula calculator");
    numericInput.setHeaderText("Enter named whole-number values separated by commas");
    numericInput.setContentText("Values");
    var numbers = numericInput.showAndWait().orElse(null);
    if (numbers == null) return;
    var formulaInput = new TextInputDialog("guard=agility*2+3");
    formulaInput.setTitle("Safe formula calculator");
    formulaInput.setHeaderText("Enter named formulas separated by commas");
    formulaInput.setContentText("Formulas");
    var formulas = formulaInput.showAndWait().orElse(null);
    if (formulas == null) return;
    try {
      var values = parseLongBindings(numbers);
      var templates = parseTextBindings(formulas);
      if (templates.isEmpty()) throw new IllegalArgumentException("At least one formula is required");
      var localGeneration = workspaceGeneration;
      onFxWorkspace(
          workspace.evaluateFormulas(
              profile,
              session,
              campaign.id(),
              new WorkspaceDtos.FormulaEvaluationRequest(values, templates)),
          localGeneration,
          campaign.id(),
          response ->
              showMessage(
                  "Formula results",
                  response.results().entrySet().stream()
                      .map(entry -> entry.getKey() + " = " + entry.getValue())
                      .collect(Collectors.joining("\n"))));
    } catch (IllegalArgumentException exception) {
      showMessage(
          "Invalid formula input",
          "Use unique canonical name=value pairs; numeric values must be whole numbers.");
    }
  }
}
