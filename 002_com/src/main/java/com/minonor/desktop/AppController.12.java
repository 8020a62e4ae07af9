package com.minonor.desktop;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ClientActionRegistry;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.WorkspaceDtos;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
  private final DesktopAudioCuePlayer audioPlayer =
      new DesktopAudioCuePlayer(
          platformTransport, codec.mapper(), status -> Platform.runLater(() -> setStatus(status)));
  private final WindowsNativeNotifications nativeNotifications = new WindowsNativeNotifications();
  private final ProductionAuthCoordinator productionAuth =
      new ProductionAuthCoordinator(
          platformTransport, productionRefreshStore(), ProductionAuth.ClientKind.DESKTOP);

  private AuthSession session;
  private Campaign currentCampaign;
  private CampaignCharacter currentCharacter;
  private OptimisticState<CampaignCharacter> optimisticCharacter;
  private int realtimeGeneration;
  private int socialRealtimeGeneration;
  private int workspaceGeneration;
  private int reconnectScheduledGeneration = -1;
  private boolean productionSession;
  private PauseTransition authenticationPoll;
  private Runnable afterMfa;
  private final PauseTransition notificationPoll = new PauseTransition(Duration.seconds(30));
  private final PauseTransition socialDraftSaveDelay = new PauseTransition(Duration.seconds(0.5));
  private WorkspaceDtos.DirectConversation activeDirectConversation;
  private final Map<UUID, String> directDrafts = new HashMap<>();
  private double socialResizeStartX;
  private double socialResizeStartWidth;

  @FXML private BorderPane applicationShell;
  @FXML private ListView<WorkspaceDtos.DirectPerson> socialPeopleList;
  @FXML private ListView<WorkspaceDtos.DirectConversation> directConversationList;
  @FXML private HBox utilityDock;

  private record PublicCommunityChoice(WorkspaceDtos.PublicCommunityEntry entry) {
    @Override
    public String toString() {
      return entry.title()
          + " · "
          + entry.contentType().name().toLowerCase(Locale.ROOT)
          + " · v"
          + entry.version();
    }
  }

  private record CommunityChoice(WorkspaceDtos.CommunityEntry entry) {
    @Override
    public String toString() {
      return entry.title()
          + " · "
          + entry.publicationStatus().name().toLowerCase(Locale.ROOT)
          + " · review "
          + entry.reviewStatus().name().toLowerCase(Locale.ROOT);
    }
  }

  private record CommunityReportChoice(WorkspaceDtos.CommunityReportAdmin report) {
    @Override
    public String toString() {
      return report.category().name().toLowerCase(Locale.ROOT)
          + " · "
          + report.status()
          + " · entry "
          + shortId(report.entryId());
    }
  }

  private record DirectReportChoice(WorkspaceDtos.DirectReport report) {
    @Override
    public String toString() {
      return report.category().name().toLowerCase(Locale.ROOT)
          + " · "
          + report.status().name().toLowerCase(Locale.ROOT)
          + " · "
          + report.createdAt();
    }
  }

  private boolean isCurrentCharacterOperation(
      int workspaceGeneration,
      java.util.UUID campaignId,
      java.util.UUID characterId,
      OptimisticState<CampaignCharacter> operation) {
    return isCurrentWorkspace(workspaceGeneration, campaignId)
        && currentCharacter != null
        && currentCharacter.id().equals(characterId)
        && optimisticCharacter == operation;
  }

  private boolean isCurrentWorkspace(int operationGeneration, java.util.UUID campaignId) {
    return operationGeneration == workspaceGeneration
        && currentCampaign != null
        && currentCampaign.id().equals(campaignId);
  }

  private static Optional<java.util.UUID> promptUuid(String title, String label) {
    TextInputDialog dialog = new TextInputDialog();
    dialog.setTitle(title);
    dialog.setHeaderText(title);
    dialog.setContentText(label);
    return dialog.showAndWait()
        .map(String::trim)
        .filter(value -> !value.isEmpty())
        .flatMap(
            value -> {
              try {
                return Optional.of(java.util.UUID.fromString(value));
              } catch (IllegalArgumentException ignored) {
                showMessage("Invalid identifier", "Enter a valid UUID from MinoNor.");
                return Optional.empty();
              }
            });
  }

  private static boolean confirm(String title, String content) {
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, content, ButtonType.CANCEL, ButtonType.OK);
    alert.setTitle(title);
    alert.setHeaderText(title);
    return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
  }

  @Override
  public void close() {
    afterMfa = null;
    if (authenticationPoll != null) {
      authenticationPoll.stop();
    }
    closeAuthReturn();
    notificationPoll.stop();
    closeRealtime();
    closeSocialRealtime();
    audioPlayer.close();
    nativeNotifications.close();
    productionAuth.close();
  }

  private static void showMessage(String title, String content) {
    Alert alert = new Alert(Alert.AlertType.INFORMATION, content, ButtonType.OK);
    alert.setTitle(title);
    alert.setHeaderText(title);
    alert.showAndWait();
  }

  private void onNotificationPoll(javafx.event.ActionEvent ignored) {
    pollNotifications();
  }

  private void onAuthenticationPollComplete(
      boolean recentDeletion, ServerProfile paused, javafx.event.ActionEvent ignored) {
    var request =
        recentDeletion
            ? productionAuth.pollDeletionCancellation(paused)
            : productionAuth.poll(paused);
    beginOperation();
    request.whenComplete(
        (state, error) ->
            Platform.runLater(
                () -> {
                  try {
                    if (error != null) {
                      showFailure(error);
                      if (recentDeletion ? productionAuth.deletionCancellationPending() : productionAuth.pending()) {
                        scheduleAuthenticationPoll(paused, recentDeletion, 5);
                      } else {
                        afterMfa = null;
                        closeAuthReturn();
                      }
                      return;
                    }
                    if (state == ProductionAuth.PollState.PENDING) {
                      scheduleAuthenticationPoll(paused, recentDeletion, 2);
                      return;
                    }
                    session = productionAuth.session().orElseThrow();
                    closeAuthReturn();
                    productionSession = true;
                    markConnected(session);
                    loadUiPreferences();
                    openSocialRealtime();
                    loadCampaigns();
                    if (recentDeletion) {
                      setStatus("Account deletion was cancelled after recent MFA.");
                      return;
                    }
                    Runnable action = afterMfa;
                    afterMfa = null;
                    if (action != null) action.run();
                  } finally {
                    endOperation();
                  }
                }));
  }

  private void onRealtimeReconnect(int generation, Campaign expected, javafx.event.ActionEvent ignored) {
    if (generation != realtimeGeneration
        || currentCampaign == null
        || !currentCampaign.id().equals(expected.id())
        || session == null) {
      return;
    }
    reconnectScheduledGeneration = -1;
    openRealtime(expected);
  }

  private void onSocialRealtimeReconnect(
      int generation, javafx.event.ActionEvent ignored) {
    if (generation != socialRealtimeGeneration || session == null) return;
    openSocialRealtime();
  }

  private void rejectInventoryTransaction(
      WorkspaceDtos.InventoryTransaction transaction, javafx.event.ActionEvent ignored) {
    decideInventoryTransaction(transaction, false);
  }

  private void approveInventoryTransaction(
      WorkspaceDtos.InventoryTransaction transaction, javafx.event.ActionEvent ignored) {
    decideInventoryTransaction(transaction, true);
  }

  private void onAudioAction(
      WorkspaceDtos.WorkspaceResource resource,
      WorkspaceDtos.PlaybackAction action,
      javafx.event.ActionEvent ignored) {
    updateAudioPlayback(resource, action);
  }

  private void onOpenTacticalMap(
      WorkspaceDtos.WorkspaceResource map, javafx.event.ActionEvent ignored) {
    openTacticalMap(map);
  }

  private void onEditSchemaTemplate(
      WorkspaceDtos.WorkspaceResource current, javafx.event.ActionEvent ignored) {
    editSchemaTemplate(current);
  }

  private void onEditCharacterSheet(
      WorkspaceDtos.WorkspaceResource current, javafx.event.ActionEvent ignored) {
    editCharacterSheet(current);
  }

  private static void onPaletteDialogShown(
      TextField filter, javafx.scene.control.DialogEvent ignored) {
    filter.requestFocus();
  }

  private static void onPaletteEnter(Runnable execute, KeyEvent event) {
    if (event.getCode() == KeyCode.ENTER) execute.run();
  }

  private static void onPaletteDoubleClick(Runnable execute, MouseEvent event) {
    if (event.getClickCount() == 2) execute.run();
  }

  private static void onPaletteQueryChanged(
      javafx.collections.ObservableList<ClientActionRegistry.Action> choices,
      ObservableValue<? extends String> ignored,
      String ignoredOld,
      String query) {
    choices.setAll(ClientActionRegistry.search(query));
  }

  private ListCell<ClientActionRegistry.Action> createPaletteCell(ListView<ClientActionRegistry.Action> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(ClientActionRegistry.Action item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          return;
        }
        String shortcut = item.shortcut().isEmpty() ? "" : "  ·  " + item.shortcut();
        String unavailableLabel =
            commandEnabled(item) ? "" : "  ·  Unavailable in this context";
        setText(item.title() + shortcut + unavailableLabel);
        setAccessibleText(item.title() + unavailableLabel);
      }
    };
  }

  private static void onCustomThemeChanged(
      TextField accent,
      ObservableValue<? extends String> ignored,
      String ignoredOld,
      String theme) {
    accent.setDisable(!"custom".equals(theme));
  }

  private void onShellKeyPressed(KeyEvent event) {
    if (session == null || !applicationShell.isVisible()) return;
    if (event.getCode() == KeyCode.ESCAPE && dismissTopShellLayer()) {
      event.consume();
      return;
    }
    if (event.isControlDown() && event.isShiftDown() && event.getCode() == KeyCode.S) {
      event.consume();
      showSocialDock(false);
      return;
    }
    if (!event.isControlDown()) return;
    if (event.getCode() == KeyCode.K) {
      event.consume();
      showCommandPalette();
      return;
    }
    if (event.getCode() == KeyCode.DIGIT1) {
      event.consume();
      executeAction(findAction("home.open"));
    } else if (event.getCode() == KeyCode.DIGIT2) {
      event.consume();
      executeAction(findAction("live.open"));
    } else if (event.getCode() == KeyCode.DIGIT3) {
      event.consume();
      executeAction(findAction("campaign.overview"));
    } else if (event.getCode() == KeyCode.DIGIT4) {
      event.consume();
      executeAction(findAction("character.open"));
    }
  }

  private void onOverlayMouseDown(MouseEvent ignored) {
    dismissShellOverlays();
  }

  private void onCharacterChanged(
      ObservableValue<? extends CampaignCharacter> ignored,
      CampaignCharacter ignoredOld,
      CampaignCharacter value) {
    selectCharacter(value);
  }

  private void onCampaignChanged(
      ObservableValue<? extends Campaign> ignored, Campaign ignoredOld, Campaign value) {
    selectCampaign(value);
  }

  private static ObservableValue<String> versionCellValue(
      TableColumn.CellDataFeatures<CampaignMember, String> features) {
    return new ReadOnlyStringWrapper("v" + features.getValue().version());
  }

  private static ObservableValue<String> roleCellValue(
      TableColumn.CellDataFeatures<CampaignMember, String> features) {
    return new ReadOnlyStringWrapper(features.getValue().role().name().toLowerCase(Locale.ROOT));
  }

  private static ObservableValue<String> nameCellValue(
      TableColumn.CellDataFeatures<CampaignMember, String> features) {
    return new ReadOnlyStringWrapper(features.getValue().displayName());
  }

  private void onOfflineSnapshotAction(javafx.event.ActionEvent ignored) {
    persistOfflineSnapshot();
  }

  private void onOfflineDraftChanged(
      ObservableValue<? extends String> ignored, String ignoredOld, String ignoredValue) {
    scheduleOfflineDraftSave();
  }

  private void onOfflineNotesChanged(
      ObservableValue<? extends String> ignored, String ignoredOld, String ignoredValue) {
    scheduleOfflineDraftSave();
  }

  private void onSocialResizeDragged(MouseEvent event) {
    // Dragging left widens the dock; the width stays between 400 and 560.
    double proposed = socialResizeStartWidth + socialResizeStartX - event.getScreenX();
    double width = Math.max(400, Math.min(560, proposed));
    utilityDock.setPrefWidth(width);
  }

  private void onSocialResizePressed(MouseEvent event) {
    socialResizeStartX = event.getScreenX();
    socialResizeStartWidth = utilityDock.getWidth();
  }

  private void onDirectTypingHide(javafx.event.ActionEvent ignored) {
    hideDirectTyping();
  }

  private void onSocialSnapshotAction(javafx.event.ActionEvent ignored) {
    persistSocialSnapshot();
  }

  private void onDirectDraftChanged(
      ObservableValue<? extends String> ignored, String ignoredOld, String value) {
    if (activeDirectConversation == null) return;
    directDrafts.put(activeDirectConversation.id(), value);
    socialDraftSaveDelay.playFromStart();
    sendDirectTyping(!value.isBlank());
  }

  private void onSocialListChanged(
      ObservableValue<? extends String> ignored, String ignoredOld, String ignoredValue) {
    renderSocialLists();
  }

  private void onDirectConversationClicked(MouseEvent event) {
    if (event.getClickCount() == 2) {
      openDirectConversation(directConversationList.getSelectionModel().getSelectedItem());
    }
  }

  private void onDirectPersonClicked(MouseEvent event) {
    if (event.getClickCount() == 2) {
      startDirectConversation(socialPeopleList.getSelectionModel().getSelectedItem());
    }
  }

  private ListCell<WorkspaceDtos.DirectMessage> createDirectMessageCell(
      ListView<WorkspaceDtos.DirectMessage> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(WorkspaceDtos.DirectMessage item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
          setText(null);
          return;
        }
        boolean ownMessage =
            session != null && session.user().id().equals(item.authorUserId());
        String author = ownMessage
            ? "You"
            : activeDirectConversation == null ? "Message" : activeDirectConversation.other().displayName();
        String attachments = item.attachments().isEmpty()
            ? ""
            : "\nAttachments: "
                + item.attachments().stream()
                    .map(WorkspaceDtos.DirectAttachment::filename)
                    .collect(java.util.stream.Collectors.joining(", "));
        String body = item.deletedAt() == null ? item.content() : "Message deleted";
        setText(author + "  ·  " + item.createdAt() + "\n" + body + attachments);
        javafx.scene.control.ContextMenu contextMenu = new javafx.scene.control.ContextMenu();
        for (WorkspaceDtos.DirectAttachment attachment : item.attachments()) {
          javafx.scene.control.MenuItem save =
              new javafx.scene.control.MenuItem(
                  "Save attachment · " + attachment.filename());
          save.setOnAction(ignoredAction -> saveDirectAttachment(attachment));
          contextMenu.getItems().add(save);
        }
        if (item.deletedAt() == null) {
          javafx.scene.control.MenuItem reply =
              new javafx.scene.control.MenuItem("Reply");
          reply.setOnAction(ignoredAction -> prepareDirectReply(item));
          javafx.scene.control.MenuItem react =
              new javafx.scene.control.MenuItem("Acknowledge");
          react.setOnAction(ignoredAction -> reactToDirectMessage(item));
          contextMenu.getItems().add(reply);
          contextMenu.getItems().add(react);
          if (ownMessage) {
            javafx.scene.control.MenuItem edit =
                new javafx.scene.control.MenuItem("Edit");
            edit.setOnAction(ignoredAction -> editDirectMessage(item));
            javafx.scene.control.MenuItem delete =
                new javafx.scene.control.MenuItem("Delete for everyone");
            delete.setOnAction(ignoredAction -> deleteDirectMessage(item));
            contextMenu.getItems().add(edit);
            contextMenu.getItems().add(delete);
          }
        }
        setContextMenu(contextMenu.getItems().isEmpty() ? null : contextMenu);
      }
    };
  }

  private ListCell<WorkspaceDtos.DirectConversation> createDirectConversationCell(
      ListView<WorkspaceDtos.DirectConversation> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(WorkspaceDtos.DirectConversation item, boolean empty) {
        super.updateItem(item, empty);
        setText(
            empty || item == null
                ? null
                : item.other().displayName()
                    + (item.unreadCount() == 0
                        ? ""
                        : "  ·  " + item.unreadCount() + " unread"));
        setAccessibleText(
            empty || item == null
                ? null
                : item.other().displayName() + ", " + item.unreadCount() + " unread messages");
      }
    };
  }

  private ListCell<WorkspaceDtos.SocialPerson> createSocialPersonCell(
      ListView<WorkspaceDtos.SocialPerson> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(WorkspaceDtos.SocialPerson item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null ? null : item.displayName() + "  @" + item.handle());
        setAccessibleText(empty || item == null ? null : "Friend request for " + item.displayName());
      }
    };
  }

  private ListCell<WorkspaceDtos.DirectPerson> createDirectPersonCell(
      ListView<WorkspaceDtos.DirectPerson> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(WorkspaceDtos.DirectPerson item, boolean empty) {
        super.updateItem(item, empty);
        setText(
            empty || item == null
                ? null
                : item.displayName()
                    + "  @"
                    + item.handle()
                    + "\n"
                    + item.presence().name().toLowerCase(Locale.ROOT));
        setAccessibleText(
            empty || item == null
                ? null
                : item.displayName() + ", " + item.presence().name().toLowerCase(Locale.ROOT));
      }
    };
  }

  private ListCell<CampaignMember> createMemberCell(ListView<CampaignMember> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(CampaignMember item, boolean empty) {
        super.updateItem(item, empty);
        setText(
            empty || item == null
                ? null
                : item.displayName() + "  ·  " + item.role().name().toLowerCase(java.util.Locale.ROOT));
        setAccessibleText(
            empty || item == null
                ? null
                : item.displayName() + ", " + item.role().name().toLowerCase(java.util.Locale.ROOT));
      }
    };
  }

  private ListCell<WorkspaceDtos.CampaignInvitation> createInvitationCell(
      ListView<WorkspaceDtos.CampaignInvitation> ignored) {
    return new ListCell<>() {
      @Override
      protected void updateItem(WorkspaceDtos.CampaignInvitation item, boolean empty) {
        super.updateItem(item, empty);
        setText(empty || item == null
            ? null
            : item.campaignName() + " · " + item.initialRoleKey());
        setAccessibleText(
            empty || item == null
                ? null
                : "Invitation to " + item.campaignName() + " as " + item.initialRoleKey());
      }
    };
  }

  private record ResourceChoice(WorkspaceDtos.WorkspaceResource resource) {
    @Override public String toString() { return resource.title() + " · " + shortId(resource.id()); }
  }
}
