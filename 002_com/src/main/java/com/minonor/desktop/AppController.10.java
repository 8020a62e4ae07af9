package com.minonor.desktop;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.PresenceState;
import com.minonor.client.core.RealtimeReconciler;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
    private final DesktopAudioCuePlayer audioPlayer = new DesktopAudioCuePlayer(platformTransport, codec.mapper(),
            status -> Platform.runLater(() -> setStatus(status)));
    private final DurableTransport durable = platformTransport;
    private final OfflineWorkspaceStore offlineWorkspace = new WindowsDpapiWorkspaceStore(codec.mapper());
    private final RealtimeTransport realtimeTransport = new JdkRealtimeTransport();
    private final PresenceState presence = new PresenceState();
    private final EventIdDeduplicator eventIds = new EventIdDeduplicator();
    private final ObservableList<CampaignMember> members = FXCollections.observableArrayList();
    private final ObservableList<CampaignCharacter> characters = FXCollections.observableArrayList();
    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private CampaignCharacter currentCharacter;
    private WorkspaceDtos.CampaignHub currentHub;
    private OptimisticState<CampaignCharacter> optimisticCharacter;
    private RealtimeTransport.Connection realtime;
    private int realtimeGeneration;
    private int workspaceGeneration;
    private int campaignFetchGeneration;
    private int memberFetchGeneration;
    private int characterFetchGeneration;
    private int realtimeReconnectAttempt;
    private int reconnectScheduledGeneration = -1;
    private long realtimeHealthySinceNanos;
    private RealtimeReconciler realtimeReconciler = new RealtimeReconciler();
    private boolean realtimeReconciling;
    private List<WorkspaceDtos.WorkspaceResource> workspaceResourceCache = List.of();
    private List<WorkspaceDtos.ChatItem> chatCache = List.of();
    private WorkspaceDtos.StoryTimeline storyTimelineCache = new WorkspaceDtos.StoryTimeline(List.of());
    private List<WorkspaceDtos.InventoryTransaction> inventoryTransactionCache = List.of();
    private OfflineWorkspaceSnapshot offlineSnapshot;
    private boolean offlineSnapshotActive;
    private boolean realtimeConnected;
    private final PauseTransition draftSaveDelay = new PauseTransition(Duration.seconds(0.5));

    @FXML private Label campaignTitle;
    @FXML private Label campaignMeta;

    @FXML private Node dashboardView;
    @FXML private TextField campaignName;
    @FXML private TextField campaignSystemKey;
    @FXML private TextArea campaignDescription;
    @FXML private TextArea campaignSystemData;
    @FXML private ListView<CampaignCharacter> characterList;
    @FXML private TextField characterName;
    @FXML private ComboBox<CampaignMember> characterAssignee;
    @FXML private TextArea characterNotes;
    @FXML private TextArea characterSystemData;
    @FXML private ListView<String> presenceList;
    @FXML private TextArea liveComposer;
    @FXML private ComboBox<String> liveAudienceChoice;

    private static Map<String, Long> parseLongBindings(String bindings) {
        Map<String, Long> parsed = new HashMap<>();
        for (Map.Entry<String, String> binding : parseTextBindings(bindings).entrySet()) {
            parsed.put(binding.getKey(), Long.parseLong(binding.getValue()));
        }
        return parsed;
    }

    private static Map<String, String> parseTextBindings(String bindings) {
        Map<String, String> parsed = new HashMap<>();
        for (String part : bindings.split(",")) {
            String binding = part.strip();
            if (binding.isEmpty()) continue;
            int equals = binding.indexOf('=');
            if (equals <= 0 || equals == binding.length() - 1) throw new IllegalArgumentException("invalid binding");
            String name = binding.substring(0, equals).strip();
            String value = binding.substring(equals + 1).strip();
            if (!name.matches("^[a-z][a-z0-9_.-]{0,63}$") || parsed.putIfAbsent(name, value) != null) {
                throw new IllegalArgumentException("invalid binding key");
            }
        }
        return parsed;
    }

    private void selectCampaign(Campaign campaign) {
        workspaceGeneration++;
        realtimeReconnectAttempt = 0;
        reconnectScheduledGeneration = -1;
        realtimeHealthySinceNanos = 0;
        closeRealtime();
        audioPlayer.stopAll();
        currentCampaign = campaign;
        currentHub = null;
        offlineSnapshot = null;
        offlineSnapshotActive = false;
        realtimeConnected = false;
        chatCache = List.of();
        storyTimelineCache = new WorkspaceDtos.StoryTimeline(List.of());
        workspaceResourceCache = List.of();
        inventoryTransactionCache = List.of();
        currentCharacter = null;
        optimisticCharacter = null;
        presenceList.getItems().clear();
        renderWorkspaceState();
        if (campaign == null) return;
        hideNavigationOverlay(false);
        showHub(dashboardView, "Dashboard");
        populateCampaign(campaign);
        restoreOfflineSnapshot(campaign, workspaceGeneration);
        openRealtime(campaign);
        refreshMembers();
        refreshCharacters();
        refreshCampaignHub(campaign, workspaceGeneration);
    }

    private void scheduleOfflineDraftSave() {
        if (offlineSnapshot == null || currentCampaign == null || session == null) return;
        draftSaveDelay.playFromStart();
    }

    private void persistOfflineSnapshot() {
        Campaign campaign = currentCampaign;
        WorkspaceDtos.CampaignHub hub = currentHub;
        AuthSession savedSession = session;
        if (campaign == null || hub == null || savedSession == null) return;
        int generation = workspaceGeneration;
        OfflineWorkspaceSnapshot snapshot;
        try {
            snapshot = new OfflineWorkspaceSnapshot(
                    1, savedSession.user().id(), campaign.id(),
                    java.time.Instant.now(), campaignDto(campaign),
                    members.stream().map(AppController::memberDto).toList(),
                    characters.stream().map(AppController::characterDto).toList(), hub, chatCache,
                    storyTimelineCache, workspaceResourceCache, inventoryTransactionCache,
                    liveComposer.getText(), liveAudience().kind());
        } catch (RuntimeException ignored) {
            setStatus("Current data could not be prepared for encrypted offline use.");
            return;
        }
        CompletableFuture.runAsync(() -> offlineWorkspace.store(snapshot)).whenComplete((ignored, error) ->
                Platform.runLater(() -> {
                    if (generation != workspaceGeneration) return;
                    if (error == null) {
                        offlineSnapshot = snapshot;
                    } else {
                        setStatus("Workspace is current, but its encrypted offline snapshot could not be saved.");
                    }
                }));
    }

    private void restoreOfflineSnapshot(Campaign selectedCampaign, int generation) {
        AuthSession savedSession = session;
        if (savedSession == null) return;
        CompletableFuture.supplyAsync(() -> offlineWorkspace.load().orElse(null)).whenComplete((snapshot, error) ->
                Platform.runLater(() -> {
                    if (generation != workspaceGeneration || currentCampaign == null
                            || !currentCampaign.id().equals(selectedCampaign.id()) || currentHub != null) return;
                    if (error != null) {
                        try { offlineWorkspace.clear(); } catch (RuntimeException ignored) { }
                        setStatus("Encrypted offline data was invalid and was not displayed.");
                        return;
                    }
                    if (snapshot == null || !snapshot.belongsTo(savedSession.user().id(), selectedCampaign.id(),
                            Instant.now())) {
                        if (snapshot != null) offlineWorkspace.clear();
                        return;
                    }
                    offlineSnapshot = snapshot;
                    offlineSnapshotActive = true;
                    currentCampaign = snapshot.campaign().toDomain();
                    populateCampaign(currentCampaign);
                    members.setAll(snapshot.members().stream().map(ApiDtos.CampaignMemberDto::toDomain).toList());
                    characters.setAll(snapshot.characters().stream().map(ApiDtos.CharacterDto::toDomain).toList());
                    currentHub = snapshot.campaignHub();
                    renderChatItems(snapshot.chatItems());
                    renderStoryTimeline(snapshot.storyTimeline());
                    renderWorkspaceResources(snapshot.resources());
                    renderInventoryTransactions(new WorkspaceDtos.InventoryTransactionList(
                            snapshot.inventoryTransactions(), null));
                    liveAudienceChoice.setValue(snapshot.draftAudience() == WorkspaceDtos.AudienceKind.DM_TEAM
                            ? "DM team" : "Everyone");
                    liveComposer.setText(snapshot.draft());
                    setStatus("Showing an encrypted offline snapshot while current data is checked.");
                }));
    }

    private static ApiDtos.CampaignDto campaignDto(Campaign campaign) {
        return new ApiDtos.CampaignDto(campaign.id(), ApiDtos.CampaignStatusDto.valueOf(campaign.status().name()),
                campaign.name(), campaign.description(), campaign.systemKey(), campaign.systemData(),
                campaign.version(), campaign.creatorId(), campaign.createdAt(), campaign.updatedAt());
    }

    private static ApiDtos.CampaignMemberDto memberDto(CampaignMember member) {
        return new ApiDtos.CampaignMemberDto(member.id(), member.campaignId(), member.userId(), member.displayName(),
                ApiDtos.MemberRoleDto.valueOf(member.role().name()), member.version(), member.joinedAt(),
                member.removedAt());
    }

    private static ApiDtos.CharacterDto characterDto(CampaignCharacter character) {
        return new ApiDtos.CharacterDto(character.id(), character.campaignId(), character.assignedMemberId(),
                character.name(), character.notes(), character.systemData(), character.version(),
                character.createdAt(), character.updatedAt(), character.deletedAt());
    }

    private void populateCampaign(Campaign campaign) {
        campaignTitle.setText(campaign.name());
        campaignMeta.setText(campaign.status().name().toLowerCase(Locale.ROOT)
                + " · version " + campaign.version() + " · " + campaign.systemKey());
        campaignName.setText(campaign.name());
        campaignDescription.setText(campaign.description());
        campaignSystemKey.setText(campaign.systemKey());
        campaignSystemData.setText(pretty(campaign.systemData()));
    }

    private void selectCharacter(CampaignCharacter character) {
        currentCharacter = character;
        optimisticCharacter = character == null ? null : new OptimisticState<>(character);
        if (character != null) populateCharacter(character);
        hideConflict();
    }

    private void populateCharacter(CampaignCharacter character) {
        characterName.setText(character.name());
        characterNotes.setText(character.notes());
        characterSystemData.setText(pretty(character.systemData()));
        characterAssignee.setValue(members.stream()
                .filter(member -> Objects.equals(member.id(), character.assignedMemberId()))
                .findFirst()
                .orElse(null));
    }

    private void refreshMembers() {
        Campaign expected = currentCampaign;
        int generation = ++memberFetchGeneration;
        onFx(durable.listMembers(profile, session, expected.id()), remote -> {
            if (generation != memberFetchGeneration || currentCampaign == null
                    || !currentCampaign.id().equals(expected.id())) return;
            members.setAll(remote);
            if (currentCharacter != null) populateCharacter(currentCharacter);
            persistOfflineSnapshot();
        });
    }

    private void refreshCharacters() {
        Campaign expected = currentCampaign;
        int generation = ++characterFetchGeneration;
        onFx(durable.listCharacters(profile, session, expected.id()), remote -> {
            if (generation != characterFetchGeneration || currentCampaign == null
                    || !currentCampaign.id().equals(expected.id())) return;
            UUID selectedId = currentCharacter == null ? null : currentCharacter.id();
            characters.setAll(remote);
            remote.stream().filter(character -> character.id().equals(selectedId)).findFirst()
                    .ifPresent(character -> characterList.getSelectionModel().select(character));
            persistOfflineSnapshot();
        });
    }

    private void openRealtime(Campaign campaign) {
        int generation = ++realtimeGeneration;
        reconnectScheduledGeneration = -1;
        realtimeReconciler = new RealtimeReconciler();
        realtimeReconciling = true;
        realtimeTransport.connect(profile, session, campaign.id(), new RealtimeTransport.Listener() {
            @Override public void onStateChanged(RealtimeTransport.ConnectionState state, String message) {
                Platform.runLater(() -> {
                    if (generation != realtimeGeneration) return;
                    setStatus(message);
                    if (state == RealtimeTransport.ConnectionState.CONNECTED) {
                        realtimeHealthySinceNanos = System.nanoTime();
                        realtimeConnected = true;
                    }
                    if (state == RealtimeTransport.ConnectionState.DISCONNECTED
                            || state == RealtimeTransport.ConnectionState.FAILED) {
                        realtimeConnected = false;
                        scheduleReconnect(campaign, generation);
                    } else if (state == RealtimeTransport.ConnectionState.ACCESS_REVOKED) {
                        realtimeConnected = false;
                        offlineSnapshot = null;
                        offlineSnapshotActive = false;
                        try { offlineWorkspace.clear(); } catch (RuntimeException ignored) { }
                        currentHub = null;
                        chatCache = List.of();
                        storyTimelineCache = new WorkspaceDtos.StoryTimeline(List.of());
                        workspaceResourceCache = List.of();
                        inventoryTransactionCache = List.of();
                        liveComposer.clear();
                        renderChatItems(List.of());
                        renderStoryTimeline(storyTimelineCache);
                        renderWorkspaceResources(List.of());
                        renderInventoryTransactions(new WorkspaceDtos.InventoryTransactionList(List.of(), null));
                        realtimeReconciler = new RealtimeReconciler();
                        realtimeReconciling = true;
                        reconcileWorkspace(campaign, generation);
                    }
                });
            }
            @Override public void onMessage(RealtimeMessages.ServerMessage message) {
                Platform.runLater(() -> {
                    if (generation == realtimeGeneration) acceptRealtime(message, campaign, generation);
                });
            }
        }).whenComplete((connection, error) -> Platform.runLater(() -> {
            if (generation != realtimeGeneration) {
                if (connection != null) connection.close();
                return;
            }
            if (error != null) {
                realtimeConnected = false;
                showFailure(error);
                if (!terminalHandshake(error)) scheduleReconnect(campaign, generation);
            } else {
                realtime = connection;
            }
        }));
    }

    private void acceptRealtime(RealtimeMessages.ServerMessage message, Campaign campaign, int generation) {
        if (message instanceof RealtimeMessages.SessionReady) {
            reconcileWorkspace(campaign, generation);
        } else if (message instanceof RealtimeMessages.PresenceSnapshot snapshot) {
            presence.accept(snapshot);
        } else if (message instanceof RealtimeMessages.PresenceJoined joined) {
            presence.accept(joined);
        } else if (message instanceof RealtimeMessages.PresenceLeft left) {
            presence.accept(left);
        } else if (message instanceof RealtimeMessages.ResourceInvalidated invalidation) {
            if (!eventIds.firstSeen(invalidation.eventId())) return;
            if (realtimeReconciling) realtimeReconciler.accept(invalidation);
            else acceptInvalidation(invalidation);
        } else if (message instanceof RealtimeMessages.ResyncRequired resync) {
            if (!realtimeReconciling) {
                realtimeReconciler = new RealtimeReconciler();
                realtimeReconciling = true;
                realtimeReconciler.accept(resync);
                reconcileWorkspace(campaign, generation);
            } else {
                realtimeReconciler.accept(resync);
            }
        }
        presenceList.setItems(FXCollections.observableArrayList(presence.connections().stream().map(connection ->
                connection.displayName() + " · " + connection.role().name().toLowerCase(Locale.ROOT)
                        + " · " + connection.connectionId().toString().substring(0, 8)).toList()));
    }

    private void reconcileWorkspace(Campaign campaign, int generation) {
        int campaignId = ++campaignFetchGeneration;
        int memberId = ++memberFetchGeneration;
        int characterId = ++characterFetchGeneration;
        var fetchedCampaign = durable.getCampaign(profile, session, campaign.id());
        var fetchedMembers = durable.listMembers(profile, session, campaign.id());
        var fetchedCharacters = durable.listCharacters(profile, session, campaign.id());
        CompletableFuture.allOf(fetchedCampaign, fetchedMembers, fetchedCharacters).whenComplete((ignored, error) ->
                Platform.runLater(() -> {
                    if (generation != realtimeGeneration || campaignId != campaignFetchGeneration
                            || memberId != memberFetchGeneration || characterId != characterFetchGeneration
                            || currentCampaign == null || !currentCampaign.id().equals(campaign.id())) return;
                    if (error != null) {
                        realtimeReconciling = false;
                        showFailure(error);
                        return;
                    }
                    Campaign remoteCampaign = fetchedCampaign.join();
                    List<CampaignMember> remoteMembers = fetchedMembers.join();
                    List<CampaignCharacter> remoteCharacters = fetchedCharacters.join();
                    UUID selectedId = currentCharacter == null ? null : currentCharacter.id();
                    replaceCampaign(remoteCampaign);
                    members.setAll(remoteMembers);
                    characters.setAll(remoteCharacters);
                    remoteCharacters.stream().filter(character -> character.id().equals(selectedId))
                            .findFirst().ifPresent(character -> characterList.getSelectionModel().select(character));
                    Map<UUID, Long> refetched = new HashMap<>();
                    refetched.put(remoteCampaign.id(), remoteCampaign.version());
                    remoteMembers.forEach(member -> refetched.put(member.id(), member.version()));
                    remoteCharacters.forEach(character -> refetched.put(character.id(), character.version()));
                    realtimeReconciler.reconcile(refetched);
                    realtimeReconciling = false;
                    realtimeReconciler = new RealtimeReconciler();
                    refreshCampaignHub(remoteCampaign, workspaceGeneration);
                }));
    }

    private void acceptInvalidation(RealtimeMessages.ResourceInvalidated invalidation) {
        if (invalidation.resourceType() == RealtimeMessages.ResourceType.CAMPAIGN && currentCampaign != null
                && invalidation.resourceId().equals(currentCampaign.id())
                && invalidation.resourceVersion() > currentCampaign.version()) {
            Campaign expected = currentCampaign;
            int generation = ++campaignFetchGeneration;
            onFx(durable.getCampaign(profile, session, expected.id()), remote -> {
                if (generation == campaignFetchGeneration && currentCampaign != null
                        && currentCampaign.id().equals(expected.id())) replaceCampaign(remote);
            });
        } else if (invalidation.resourceType() == RealtimeMessages.ResourceType.MEMBER) {
            refreshMembers();
        } else if (invalidation.resourceType() == RealtimeMessages.ResourceType.CHARACTER) {
            boolean baseline = currentCharacter == null
                    || !invalidation.resourceId().equals(currentCharacter.id())
                    || invalidation.resourceVersion() > currentCharacter.version();
            if (baseline) refreshCharacters();
        } else if (currentCampaign != null) {
            refreshCampaignHub(currentCampaign, workspaceGeneration);
        }
    }

    private void scheduleReconnect(Campaign campaign, int generation) {
        if (reconnectScheduledGeneration == generation) return;
        // A connection that stayed up for a minute resets the backoff.
        if (realtimeHealthySinceNanos > 0
                && System.nanoTime() - realtimeHealthySinceNanos >= TimeUnit.SECONDS.toNanos(60)) {
            realtimeReconnectAttempt = 0;
        }
        realtimeHealthySinceNanos = 0;
        realtimeReconnectAttempt = Math.min(realtimeReconnectAttempt + 1, 7);
        // Exponential backoff capped at 30 seconds, with a random delay up to that ceiling.
        long ceiling = Math.min(30_000L, 500L << (realtimeReconnectAttempt - 1));
        long delay = ThreadLocalRandom.current().nextLong(ceiling + 1L);
        reconnectScheduledGeneration = generation;
        PauseTransition timer = new PauseTransition(Duration.millis(delay));
        timer.setOnFinished(event -> {
            if (reconnectScheduledGeneration != generation || generation != realtimeGeneration
                    || currentCampaign == null || !currentCampaign.id().equals(campaign.id())) return;
            closeRealtime();
            openRealtime(campaign);
        });
        timer.play();
    }

    private void closeRealtime() {
        realtimeGeneration++;
        realtimeReconciling = false;
        realtimeReconciler = new RealtimeReconciler();
        if (realtime != null) realtime.close();
        realtime = null;
    }

}
