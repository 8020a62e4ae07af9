package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.WorkspaceDtos;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

public final class AppController implements AutoCloseable {
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final DurableTransport durable = platformTransport;

    private final WorkspaceTransport workspace = platformTransport;
    private final ProductionAuthCoordinator productionAuth =
            new ProductionAuthCoordinator(platformTransport, productionRefreshStore(),
                    ProductionAuth.ClientKind.DESKTOP);
    private final ObservableList<CampaignCharacter> characters =
            FXCollections.observableArrayList();

    private ServerProfile profile;
    private AuthSession session;

    private Campaign currentCampaign;
    private CampaignCharacter currentCharacter;
    private WorkspaceDtos.CampaignHub currentHub;
    private OptimisticState<CampaignCharacter> optimisticCharacter;
    private int workspaceGeneration;
    private boolean productionSession;
    private List<WorkspaceDtos.ChatItem> chatCache = List.of();
    private WorkspaceDtos.StoryTimeline storyTimelineCache =
            new WorkspaceDtos.StoryTimeline(List.of());

    private boolean offlineSnapshotActive;
    private boolean realtimeConnected;

    @FXML private ListView<CampaignCharacter> characterList;
    @FXML private TextField characterName;
    @FXML private ComboBox<CampaignMember> characterAssignee;
    @FXML private TextArea characterNotes;
    @FXML private TextArea characterSystemData;

    @FXML private Label liveFeedStatus;
    @FXML private VBox liveFeedItems;
    @FXML private VBox storyTimelineItems;

    @FXML private TextArea liveComposer;
    @FXML private ComboBox<String> liveAudienceChoice;

    @FXML private Label statusText;

    @FXML
    private void exportAccount() {
        if (!productionSession || session == null || profile == null) {
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export MinoNor account");
        chooser.setInitialFileName("minonor-account-export.json");
        chooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("JSON", "*.json"));
        File file = chooser.showSaveDialog(statusText.getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            OutputStream output = Files.newOutputStream(file.toPath());
            onFx(platformTransport.exportAccount(profile, session, output)
                            .handle((ignored, failure) -> {
                                try {
                                    output.close();
                                } catch (IOException closeFailure) {
                                    if (failure == null) {
                                        throw new CompletionException(closeFailure);
                                    }
                                }
                                if (failure != null) {
                                    throw new CompletionException(failure);
                                }
                                return null;
                            }),
                    ignored -> setStatus("Account export saved."));
        } catch (IOException failure) {
            showFailure(failure);
        }
    }

    @FXML
    private void requestAccountDeletion() {
        if (!productionSession || session == null) {
            return;
        }
        if (!confirm("Request account deletion?",
                "Recent MFA is required, and the server rejects deletion while you remain an owner.")) {
            return;
        }
        requireRecentMfa(() -> onFx(platformTransport.requestAccountDeletion(profile, session), deletion -> {
            productionAuth.clearLocalSession();
            clearLocalWorkspace();
            setStatus("Account deletion is scheduled for " + deletion.purgeAfter() + ".");
        }));
    }

    @FXML
    private void newCharacter() {
        characterList.getSelectionModel().clearSelection();
        currentCharacter = null;
        optimisticCharacter = null;
        characterName.clear();
        characterNotes.clear();
        characterAssignee.setValue(null);
        characterSystemData.setText("{\n  \"calling\": \"wayfinder\"\n}");
        hideConflict();
    }

    @FXML
    private void saveCharacter() {
        if (currentCampaign == null) {
            return;
        }
        try {
            Map<String, Object> systemData = parseSystemData(characterSystemData.getText());
            CampaignMember assigned = characterAssignee.getValue();
            UUID assignedMemberId = assigned == null ? null : assigned.id();

            if (currentCharacter == null) {
                Campaign campaign = currentCampaign;
                int generation = workspaceGeneration;
                ApiDtos.CreateCharacterRequest request = new ApiDtos.CreateCharacterRequest(characterName.getText(),
                        characterNotes.getText(), assignedMemberId, systemData);
                onFxWorkspace(durable.createCharacter(profile, session, campaign.id(), request),
                        generation, campaign.id(), character -> {
                            upsertCharacter(character);
                            characterList.getSelectionModel().select(character);
                            setStatus("Character created as v1.");
                        });
                return;
            }
            saveExistingCharacter(assignedMemberId, systemData);
        } catch (ProtocolException | RuntimeException failure) {
            showFailure(failure);
        }
    }

    // Applies the edit locally first; the server response confirms it or rolls it back.
    private void saveExistingCharacter(UUID assignedMemberId, Map<String, Object> systemData) {
        int generation = workspaceGeneration;
        UUID campaignId = currentCampaign.id();
        CampaignCharacter expected = currentCharacter;
        if (optimisticCharacter == null) {
            optimisticCharacter = new OptimisticState<>(expected);
        }
        OptimisticState<CampaignCharacter> pending = optimisticCharacter;
        UUID operationId = pending.begin(prior -> new CampaignCharacter(
                prior.id(),
                prior.campaignId(),
                assignedMemberId,
                characterName.getText(),
                characterNotes.getText(),
                systemData,
                prior.version(),
                prior.createdAt(),
                prior.updatedAt(),
                prior.deletedAt()));
        replaceCharacter(expected, pending.visible());
        optimisticCharacter = pending;
        ApiDtos.PatchCharacterRequest request = buildCharacterPatch(
                expected, assignedMemberId, characterName.getText(), characterNotes.getText(), systemData);
        durable.updateCharacter(profile, session, campaignId, expected.id(), expected.version(), request)
                .whenComplete((saved, failure) -> Platform.runLater(() -> {
                    if (!isCurrentCharacterOperation(generation, campaignId, expected.id(), pending)) {
                        return;
                    }
                    optimisticCharacter = pending;
                    if (failure == null) {
                        CampaignCharacter rollback = currentCharacter;
                        pending.confirm(operationId, saved);
                        replaceCharacter(rollback, saved);
                        currentCharacter = saved;
                        setStatus("Character saved as v" + saved.version() + ".");
                        hideConflict();
                    } else if (unwrap(failure) instanceof TransportException transport
                            && transport.versionConflict()) {
                        durable.getCharacter(profile, session, campaignId, expected.id())
                                .whenComplete((latest, latestFailure) -> Platform.runLater(() -> {
                                    if (!isCurrentCharacterOperation(generation, campaignId, expected.id(), pending)) {
                                        return;
                                    }
                                    optimisticCharacter = pending;
                                    if (latestFailure != null) {
                                        pending.rejectFailure(operationId);
                                        showFailure(latestFailure);
                                    } else {
                                        CampaignCharacter rollback = currentCharacter;
                                        pending.rejectConflict(operationId, latest,
                                                "Another client saved first. Your draft was rolled back; review the latest version.");
                                        replaceCharacter(rollback, latest);
                                        currentCharacter = latest;
                                        populateCharacter(latest);
                                        showConflict(pending.conflict().message());
                                    }
                                }));
                    } else {
                        CampaignCharacter rollback = currentCharacter;
                        pending.rejectFailure(operationId);
                        replaceCharacter(rollback, pending.visible());
                        currentCharacter = pending.visible();
                        populateCharacter(currentCharacter);
                        showFailure(failure);
                    }
                }));
    }

    static ApiDtos.PatchCharacterRequest buildCharacterPatch(CampaignCharacter expected, UUID assignedMemberId,
                                                    String name, String notes,
                                                    Map<String, Object> systemData) {
        ApiDtos.PatchCharacterRequest.Builder request = new ApiDtos.PatchCharacterRequest.Builder()
                .name(name)
                .notes(notes)
                .systemData(systemData);
        if (!Objects.equals(expected.assignedMemberId(), assignedMemberId)) {
            request.assignedMemberId(assignedMemberId);
        }
        return request.build();
    }

    @FXML
    private void deleteCharacter() {
        if (currentCharacter == null
                || !confirm("Delete character?", "This soft-deletes the character for all clients.")) {
            return;
        }
        Campaign campaign = currentCampaign;
        if (campaign == null) {
            return;
        }
        int generation = workspaceGeneration;
        CampaignCharacter deleted = currentCharacter;
        onFxWorkspace(durable.deleteCharacter(profile, session, campaign.id(), deleted.id(), deleted.version()),
                generation,
                campaign.id(), ignored -> {
                    characters.removeIf(candidate -> candidate.id().equals(deleted.id()));
                    newCharacter();
                    setStatus("Character deleted.");
                });
    }

    @FXML
    private void startLiveSession() {
        TextInputDialog dialog = new TextInputDialog("New session");
        dialog.setTitle("Start session");
        dialog.setHeaderText("Create a durable session boundary");
        dialog.setContentText("Session title");
        dialog.showAndWait()
                .map(String::strip)
                .filter(title -> !title.isEmpty())
                .ifPresent(title -> executeLiveCommand("/start " + title));
    }

    @FXML
    private void prepareLiveRoll() {
        liveComposer.setText("/roll 1d20");
        liveComposer.requestFocus();
        liveComposer.positionCaret(liveComposer.getLength());
    }

    @FXML
    private void prepareLiveSound() {
        if (currentCampaign == null || !ready()) {
            return;
        }
        WorkspaceDtos.WorkspaceResource cue = chooseResource("Play synchronized audio cue",
                WorkspaceDtos.ResourceKind.AUDIO_CUE, false);
        if (cue == null) {
            return;
        }
        updateAudioPlayback(cue, WorkspaceDtos.PlaybackAction.PLAY);
    }

    @FXML
    private void sendLiveMessage() {
        Campaign campaign = currentCampaign;
        if (campaign == null || currentHub == null || !ready()) {
            return;
        }
        String text = liveComposer.getText().strip();
        if (text.isEmpty()) {
            showMessage("Message required", "Enter a campaign message or slash command.");
            return;
        }
        if (!realtimeConnected) {
            persistOfflineSnapshot();
            showMessage("Reconnect required",
                    "The message remains an encrypted draft. Reconnect before sending it.");
            return;
        }
        if (text.startsWith("/")) {
            executeLiveCommand(text);
            return;
        }
        WorkspaceDtos.Audience audience = liveAudience();
        WorkspaceDtos.ChatItemCreate item = new WorkspaceDtos.ChatItemCreate(
                currentHub.campaignChannelId(), WorkspaceDtos.SemanticKind.IN_CHARACTER,
                text, audience, null, List.of());
        int generation = workspaceGeneration;
        onFxWorkspace(workspace.postChatItem(profile, session, campaign.id(),
                        "desktop-" + UUID.randomUUID(), item),
                generation, campaign.id(), this::showPostedChatItem);
    }

    private void executeLiveCommand(String command) {
        Campaign campaign = currentCampaign;
        if (campaign == null || !ready()) {
            return;
        }
        int generation = workspaceGeneration;
        onFxWorkspace(workspace.executeChatCommand(profile, session, campaign.id(),
                        "desktop-" + UUID.randomUUID(),
                        new WorkspaceDtos.ChatCommand(command, liveAudience())),
                generation, campaign.id(), item -> {
                    showPostedChatItem(item);
                    refreshCampaignHub(campaign, generation);
                });
    }

    private WorkspaceDtos.Audience liveAudience() {
        WorkspaceDtos.AudienceKind kind = "DM team".equals(liveAudienceChoice.getValue())
                ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE;
        return new WorkspaceDtos.Audience(kind, List.of(), List.of());
    }

    private void showPostedChatItem(WorkspaceDtos.ChatItem item) {
        liveComposer.clear();
        liveFeedStatus.setText(item.semanticKind().name().replace('_', ' ') + " · "
                + item.content());
        liveFeedStatus.setAccessibleText("Latest live item: " + item.content());
        appendChatItem(item);
        liveFeedStatus.requestFocus();
    }

    private void refreshCampaignHub(Campaign campaign, int generation) {
        onFxWorkspace(workspace.getCampaignHub(profile, session, campaign.id()),
                generation, campaign.id(), hub -> {
                    currentHub = hub;
                    offlineSnapshotActive = false;
                    liveFeedStatus.setText(hub.activeSession() == null
                            ? "No active session · use Start session or /start"
                            : "Active session · " + hub.activeSession().title());
                    liveFeedStatus.setAccessibleText(liveFeedStatus.getText());
                    persistOfflineSnapshot();
                    onFxWorkspace(workspace.listChatItems(profile, session, campaign.id(),
                                    hub.campaignChannelId(), 50),
                            generation, campaign.id(), chat -> renderChatItems(chat.items()));
                    onFxWorkspace(workspace.getStoryTimeline(profile, session, campaign.id(), 50),
                            generation, campaign.id(), this::renderStoryTimeline);
                    onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100),
                            generation, campaign.id(), resources -> renderWorkspaceResources(resources.items()));
                    onFxWorkspace(workspace.listInventoryTransactions(profile, session, campaign.id(),
                                    null, 100),
                            generation, campaign.id(), this::renderInventoryTransactions);
                });
    }

    private void renderChatItems(List<WorkspaceDtos.ChatItem> items) {
        chatCache = List.copyOf(items);
        liveFeedItems.getChildren().clear();
        if (items.isEmpty()) {
            Label empty = new Label("No visible chat items yet.");
            empty.getStyleClass().add("workspace-meta");
            liveFeedItems.getChildren().add(empty);
            persistOfflineSnapshot();
            return;
        }
        items.forEach(this::appendChatItem);
        persistOfflineSnapshot();
    }

    private void appendChatItem(WorkspaceDtos.ChatItem item) {
        VBox card = new VBox(4);
        card.getStyleClass().addAll("feed-item", "feed-" + item.semanticKind().name().toLowerCase());
        Label kind = new Label(chatSemanticLabel(item));
        kind.getStyleClass().add("field-label");
        Label content = new Label(item.content());
        content.setWrapText(true);
        Label audience = new Label(chatAudienceLabel(item.audience().kind()) + " · version " + item.version());
        audience.getStyleClass().add("workspace-meta");
        card.setAccessibleText(chatSemanticLabel(item) + ". " + item.content() + ". " + audience.getText());
        card.getChildren().addAll(kind, content, audience);
        liveFeedItems.getChildren().add(card);
        if (liveFeedItems.getChildren().size() > 50) {
            liveFeedItems.getChildren().remove(0);
        }
        List<WorkspaceDtos.ChatItem> updated = new ArrayList<>(chatCache);
        updated.removeIf(existing -> existing.id().equals(item.id()));
        updated.add(item);
        if (updated.size() > 50) {
            updated = new ArrayList<>(updated.subList(updated.size() - 50, updated.size()));
        }
        chatCache = List.copyOf(updated);
        persistOfflineSnapshot();
    }

    private void renderStoryTimeline(WorkspaceDtos.StoryTimeline timeline) {
        storyTimelineCache = timeline;
        storyTimelineItems.getChildren().clear();
        if (timeline.items().isEmpty()) {
            Label title = new Label("No sessions yet");
            title.getStyleClass().add("empty-title");
            Label body = new Label("Use /start in Live to open a session and its first scene.");
            body.setWrapText(true);
            body.getStyleClass().add("empty-body");
            storyTimelineItems.getChildren().addAll(title, body);
            persistOfflineSnapshot();
            return;
        }
        for (WorkspaceDtos.StoryTimelineItem entry : timeline.items()) {
            VBox section = new VBox(6);
            section.getStyleClass().add("feed-item");
            Label session = new Label(entry.session().title());
            session.getStyleClass().add("section-title");
            String state = entry.session().endedAt() == null ? "Active session" : "Ended session";
            Label sessionMeta = new Label(state + " · version " + entry.session().version());
            sessionMeta.getStyleClass().add("workspace-meta");
            section.getChildren().addAll(session, sessionMeta);
            if (entry.scenes().isEmpty()) {
                Label empty = new Label("No visible scenes");
                empty.getStyleClass().add("workspace-meta");
                section.getChildren().add(empty);
            } else {
                for (WorkspaceDtos.SceneSummary scene : entry.scenes()) {
                    String scenePhase = scene.endedAt() == null ? "active" : "ended";
                    Label sceneLabel = new Label("Scene " + (scene.position() + 1) + " · "
                            + scene.title() + " · " + scenePhase);
                    sceneLabel.setWrapText(true);
                    sceneLabel.getStyleClass().add("workspace-meta");
                    section.getChildren().add(sceneLabel);
                }
            }
            section.setAccessibleText(state + ". " + entry.session().title() + ". "
                    + entry.scenes().size() + " scenes.");
            storyTimelineItems.getChildren().add(section);
        }
        persistOfflineSnapshot();
    }

}
