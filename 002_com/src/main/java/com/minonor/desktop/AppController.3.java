package com.minonor.desktop;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.OfflineSocialStore;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;
import com.minonor.client.core.PresenceState;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.development.auth.DevelopmentAuthTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.CampaignStatus;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final DesktopAudioCuePlayer audioPlayer = new DesktopAudioCuePlayer(platformTransport, codec.mapper(),
            message -> Platform.runLater(() -> setStatus(message)));
    private final DurableTransport durable = platformTransport;
    private final WorkspaceTransport workspace = platformTransport;
    private final OfflineWorkspaceStore offlineWorkspace = new WindowsDpapiWorkspaceStore(codec.mapper());
    private final OfflineSocialStore offlineSocial = new WindowsDpapiSocialStore(codec.mapper());
    private final DevelopmentAuthTransport developmentAuth = platformTransport;
    private final ProductionAuthCoordinator productionAuth = new ProductionAuthCoordinator(
            platformTransport, productionRefreshStore(), ProductionAuth.ClientKind.DESKTOP);
    private final PresenceState presence = new PresenceState();

    private final ObservableList<User> identities = FXCollections.observableArrayList();
    private final ObservableList<Campaign> campaigns = FXCollections.observableArrayList();
    private final ObservableList<CampaignMember> members = FXCollections.observableArrayList();
    private final ObservableList<CampaignCharacter> characters = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectPerson> socialPeople = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.SocialPerson> incomingFriendRequests = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.SocialPerson> outgoingFriendRequests = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectConversation> directConversations = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectMessage> directMessages = FXCollections.observableArrayList();

    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private CampaignCharacter currentCharacter;
    private WorkspaceDtos.CampaignHub currentHub;
    private int workspaceGeneration;
    private boolean productionSession;
    private PauseTransition authenticationPoll;
    private Runnable afterMfa;
    private WorkspaceDtos.SocialSnapshot currentSocialSnapshot = new WorkspaceDtos.SocialSnapshot(
            false, null, true, List.of(), List.of(), List.of());
    private OfflineWorkspaceSnapshot offlineSnapshot;
    private boolean offlineSnapshotActive;
    private boolean realtimeConnected;
    private final PauseTransition draftSaveDelay = new PauseTransition(Duration.seconds(0.5));
    private final PauseTransition notificationPoll = new PauseTransition(Duration.seconds(30));
    private final PauseTransition socialDraftSaveDelay = new PauseTransition(Duration.seconds(0.5));
    private final Set<UUID> deliveredNotificationIds = new HashSet<>();
    private WorkspaceDtos.SocialInbox socialInbox = new WorkspaceDtos.SocialInbox(
            false, null, true, List.of(), List.of(), List.of(), List.of(), 0, 0);
    private WorkspaceDtos.DirectConversation activeDirectConversation;
    private List<WorkspaceDtos.DirectConversation> directConversationCache = List.of();
    private final Map<UUID, List<WorkspaceDtos.DirectMessage>> directMessageCache = new HashMap<>();
    private final Map<UUID, String> directDrafts = new HashMap<>();

    @FXML private PasswordField bootstrapSecret;
    @FXML private ComboBox<User> identityChoice;
    @FXML private Label connectionBadge;
    @FXML private ListView<Campaign> campaignList;
    @FXML private Label socialSummary;
    @FXML private Label friendSummary;
    @FXML private ListView<WorkspaceDtos.CampaignInvitation> campaignInvitationList;
    @FXML private TextField campaignName;
    @FXML private TextField campaignSystemKey;
    @FXML private TextArea campaignDescription;
    @FXML private TextArea campaignSystemData;
    @FXML private TableView<CampaignMember> memberTable;
    @FXML private ComboBox<MemberRole> memberRoleChoice;
    @FXML private ListView<String> presenceList;
    @FXML private Label statusText;

    @FXML
    private void signOut() {
        afterMfa = null;
        if (authenticationPoll != null) {
            authenticationPoll.stop();
        }
        closeAuthReturn();
        // A production session, or an earlier revocation that has not gone through, must be revoked on the server.
        boolean serverSessionExists = productionSession || productionAuth.revocationPending();
        ServerProfile activeProfile = profile == null ? productionProfile() : profile;
        clearLocalWorkspace();
        if (serverSessionExists) {
            retryServerLogout(activeProfile);
        } else {
            productionAuth.cancelPending();
            setStatus("Signed out of the local development workspace.");
        }
    }

    private void clearLocalWorkspace() {
        closeRealtime();
        closeSocialRealtime();
        notificationPoll.stop();
        deliveredNotificationIds.clear();
        audioPlayer.stopAll();
        productionSession = false;
        session = null;
        currentCampaign = null;
        currentHub = null;
        offlineSnapshot = null;
        offlineSnapshotActive = false;
        realtimeConnected = false;
        draftSaveDelay.stop();
        socialDraftSaveDelay.stop();
        try {
            offlineWorkspace.clear();
        } catch (RuntimeException cleanupFailure) {
            setStatus("Signed out, but encrypted offline data could not be cleared.");
        }
        try {
            offlineSocial.clear();
        } catch (RuntimeException cleanupFailure) {
            setStatus("Signed out, but encrypted Social data could not be cleared.");
        }
        currentCharacter = null;
        campaigns.clear();
        currentSocialSnapshot = new WorkspaceDtos.SocialSnapshot(false, null, true, List.of(), List.of(), List.of());
        socialInbox = new WorkspaceDtos.SocialInbox(false, null, true, List.of(), List.of(), List.of(), List.of(), 0, 0);
        socialPeople.clear();
        incomingFriendRequests.clear();
        outgoingFriendRequests.clear();
        directConversationCache = List.of();
        directConversations.clear();
        directMessages.clear();
        directMessageCache.clear();
        directDrafts.clear();
        activeDirectConversation = null;
        hideDirectTyping();
        campaignInvitationList.getItems().clear();
        socialSummary.setText("AZAS friend access needs a secure refresh.");
        friendSummary.setText("No AZAS friends visible yet.");
        members.clear();
        characters.clear();
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of()));
        presenceList.getItems().clear();
        connectionBadge.setText("SIGNED OUT");
        connectionBadge.setAccessibleText("MinoNor connection status: signed out");
        connectionBadge.getStyleClass().remove("online");
        if (!connectionBadge.getStyleClass().contains("offline")) {
            connectionBadge.getStyleClass().add("offline");
        }
        renderWorkspaceState();
    }

    private void retryServerLogout(ServerProfile activeProfile) {
        setStatus("Signed out locally. Revoking the server session…");
        renderWorkspaceState();
        beginOperation();
        productionAuth.logout(activeProfile).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            try {
                if (failure == null) {
                    setStatus("Signed out of MinoNor. The Antimatter Zone browser session is unchanged.");
                } else {
                    Throwable cause = unwrap(failure);
                    setStatus("Signed out locally; server revocation is pending. "
                            + Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName()));
                    statusText.getStyleClass().add("status-warning");
                }
                renderWorkspaceState();
            } finally {
                endOperation();
            }
        }));
    }

    @FXML
    private void discoverIdentities() {
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before using local development tools.");
            statusText.getStyleClass().add("status-warning");
            return;
        }
        try {
            ServerProfile candidate = readProfile();
            setStatus("Discovering development identities…");
            onFx(developmentAuth.listDevelopmentUsers(candidate, bootstrapSecret.getText().toCharArray()), found -> {
                profile = candidate;
                identities.setAll(found);
                if (!found.isEmpty()) {
                    identityChoice.setValue(found.get(0));
                }
                setStatus("Found " + found.size() + " development identities.");
            });
        } catch (RuntimeException exception) {
            showFailure(exception);
        }
    }

    @FXML
    private void connect() {
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before entering local development.");
            statusText.getStyleClass().add("status-warning");
            return;
        }
        User selected = identityChoice.getValue();
        if (selected == null) {
            showMessage("Choose an identity", "Discover and select a development identity first.");
            return;
        }
        try {
            ServerProfile candidate = readProfile();
            setStatus("Requesting an in-memory development session…");
            onFx(developmentAuth.createDevelopmentSession(candidate, selected, bootstrapSecret.getText().toCharArray()), created -> {
                profile = candidate;
                session = created;
                productionSession = false;
                bootstrapSecret.clear();
                connectionBadge.setText("CONNECTED");
                connectionBadge.setAccessibleText("MinoNor connection status: connected");
                connectionBadge.getStyleClass().remove("offline");
                if (!connectionBadge.getStyleClass().contains("online")) {
                    connectionBadge.getStyleClass().add("online");
                }
                renderWorkspaceState();
                setStatus("Signed in as " + created.user().displayName() + ". Tokens remain in memory only.");
                startNotificationPolling();
                loadUiPreferences();
                openSocialRealtime();
                loadCampaigns();
            });
        } catch (RuntimeException exception) {
            showFailure(exception);
        }
    }

    @FXML
    private void createCampaign() {
        if (!ready()) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog("The Glass Meridian");
        dialog.setTitle("New campaign");
        dialog.setHeaderText("Create an original, system-neutral campaign");
        dialog.setContentText("Campaign name");
        dialog.showAndWait().filter(name -> !name.isBlank()).ifPresent(name -> {
            ApiDtos.CreateCampaignRequest request = new ApiDtos.CreateCampaignRequest(
                    name.strip(),
                    "An original expedition across a fractured horizon.",
                    "minonor.freeform",
                    Map.of("tone", "luminous"));
            setStatus("Creating campaign…");
            onFx(durable.createCampaign(profile, session, request), created -> {
                campaigns.add(0, created);
                campaignList.getSelectionModel().select(created);
                setStatus("Campaign created at version 1.");
            });
        });
    }

    @FXML
    private void saveCampaign() {
        if (currentCampaign == null) {
            return;
        }
        try {
            Campaign expected = currentCampaign;
            int generation = workspaceGeneration;
            ApiDtos.PatchCampaignRequest request = new ApiDtos.PatchCampaignRequest(
                    null,
                    campaignName.getText(),
                    campaignDescription.getText(),
                    campaignSystemKey.getText(),
                    parseSystemData(campaignSystemData.getText()));
            onFxWorkspace(durable.updateCampaign(profile, session, expected.id(), expected.version(), request),
                    generation, expected.id(), updated -> {
                        replaceCampaign(updated);
                        setStatus("Campaign saved as v" + updated.version() + ".");
                    });
        } catch (ProtocolException | RuntimeException exception) {
            showFailure(exception);
        }
    }

    @FXML
    private void archiveCampaign() {
        if (currentCampaign == null || currentCampaign.status() == CampaignStatus.ARCHIVED) {
            return;
        }
        if (!confirm("Archive campaign?", "Archived campaigns remain readable but become read-only.")) {
            return;
        }
        Campaign expected = currentCampaign;
        int generation = workspaceGeneration;
        ApiDtos.PatchCampaignRequest request = new ApiDtos.PatchCampaignRequest(ApiDtos.CampaignStatusDto.ARCHIVED, null, null, null, null);
        onFxWorkspace(durable.updateCampaign(profile, session, expected.id(), expected.version(), request), generation, expected.id(), updated -> {
            replaceCampaign(updated);
            setStatus("Campaign archived.");
        });
    }

    @FXML
    private void addMember() {
        if (currentCampaign == null) {
            return;
        }
        if (productionSession) {
            TextInputDialog handlePrompt = new TextInputDialog();
            handlePrompt.setTitle("Invite campaign member");
            handlePrompt.setHeaderText("Enter the exact Antimatter Zone handle");
            handlePrompt.setContentText("Handle");
            handlePrompt.showAndWait().map(value -> value.trim().toLowerCase(java.util.Locale.ROOT))
                    .filter(handle -> !handle.isEmpty())
                    .ifPresent(handle -> {
                        Campaign expected = currentCampaign;
                        MemberRole memberRole = memberRoleChoice.getValue();
                        int generation = workspaceGeneration;
                        boolean friendTarget = currentSocialSnapshot.available()
                                && currentSocialSnapshot.friends().stream().anyMatch(friend -> friend.handle().equals(handle));
                        onFxWorkspace(workspace.createCampaignInvitation(profile, session, expected.id(),
                                        new WorkspaceDtos.CampaignInvitationCreate(friendTarget ? "friend" : "exact_handle", handle,
                                                memberRole.name().toLowerCase(java.util.Locale.ROOT))),
                                generation, expected.id(), invitation -> setStatus("Invitation sent to @"
                                        + invitation.targetHandleSnapshot() + "; membership begins only after acceptance."));
                    });
            return;
        }
        if (identities.isEmpty()) {
            return;
        }
        List<User> candidates = identities.stream()
                .filter(identity -> members.stream().noneMatch(member -> member.userId().equals(identity.id())))
                .toList();
        if (candidates.isEmpty()) {
            showMessage("No identities available", "Every discovered identity is already a member.");
            return;
        }
        ChoiceDialog<User> dialog = new ChoiceDialog<>(candidates.get(0), candidates);
        dialog.setTitle("Add campaign member");
        dialog.setHeaderText("Choose a development identity");
        dialog.showAndWait().ifPresent(selected -> {
            Campaign target = currentCampaign;
            if (target == null) {
                return;
            }
            int generation = workspaceGeneration;
            MemberRole selectedRole = memberRoleChoice.getValue();
            ApiDtos.AddMemberRequest request = new ApiDtos.AddMemberRequest(
                    selected.id(), ApiDtos.MemberRoleDto.valueOf(selectedRole.name()));
            onFxWorkspace(durable.addMember(profile, session, target.id(), request), generation, target.id(), added -> {
                upsertMember(added);
                setStatus(added.displayName() + " joined as " + selectedRole.name().toLowerCase(java.util.Locale.ROOT) + ".");
            });
        });
    }

    @FXML
    private void changeMemberRole() {
        CampaignMember selected = memberTable.getSelectionModel().getSelectedItem();
        MemberRole newRole = memberRoleChoice.getValue();
        Campaign campaign = currentCampaign;
        if (campaign == null || selected == null || newRole == null || selected.role() == MemberRole.OWNER) {
            return;
        }
        int generation = workspaceGeneration;
        ApiDtos.ChangeMemberRoleRequest request = new ApiDtos.ChangeMemberRoleRequest(ApiDtos.MemberRoleDto.valueOf(newRole.name()));
        onFxWorkspace(durable.updateMember(profile, session, campaign.id(), selected.id(), selected.version(), request), generation, campaign.id(), updated -> {
            upsertMember(updated);
            setStatus("Member role updated.");
        });
    }

    @FXML
    private void removeMember() {
        CampaignMember selected = memberTable.getSelectionModel().getSelectedItem();
        Campaign campaign = currentCampaign;
        if (campaign == null || selected == null || selected.role() == MemberRole.OWNER) {
            return;
        }
        if (!confirm("Remove member?", "Their characters will be unassigned, not deleted.")) {
            return;
        }
        int generation = workspaceGeneration;
        onFxWorkspace(durable.removeMember(profile, session, campaign.id(), selected.id(), selected.version()), generation, campaign.id(), ignored -> {
            members.removeIf(member -> member.id().equals(selected.id()));
            refreshCharacters();
            setStatus("Member removed and their live connections closed.");
        });
    }

    @FXML
    private void inviteOwner() {
        CampaignMember selected = memberTable.getSelectionModel().getSelectedItem();
        Campaign campaign = currentCampaign;
        if (!productionSession || campaign == null || selected == null || selected.role() == MemberRole.OWNER) {
            return;
        }
        if (!confirm("Invite equal owner?", "The candidate must accept with recent MFA.")) {
            return;
        }
        requireRecentMfa(() -> onFxWorkspace(platformTransport.inviteOwner(profile, session, campaign.id(), selected.id()),
                workspaceGeneration, campaign.id(), invitation -> setStatus("Owner invitation "
                        + invitation.id() + " created; acceptance with recent MFA is required.")));
    }

    @FXML
    private void acceptOwnerInvitation() {
        Campaign campaign = currentCampaign;
        if (!productionSession || campaign == null) {
            return;
        }
        promptUuid("Accept equal-owner invitation", "Owner invitation ID").ifPresent(invitationId -> requireRecentMfa(() ->
                onFxWorkspace(platformTransport.acceptOwnerInvitation(profile, session, campaign.id(), invitationId),
                        workspaceGeneration, campaign.id(), member -> {
                            upsertMember(member);
                            setStatus("Owner invitation accepted.");
                        })));
    }

    @FXML
    private void selfDemoteOwner() {
        Campaign campaign = currentCampaign;
        if (!productionSession || campaign == null || session == null) {
            return;
        }
        CampaignMember selfOwner = members.stream()
                .filter(member -> member.userId().equals(session.user().id()) && member.role() == MemberRole.OWNER)
                .findFirst().orElse(null);
        MemberRole destination = memberRoleChoice.getValue();
        if (selfOwner == null || destination == null
                || !confirm("Demote yourself?", "Another active owner must remain. This requires recent MFA.")) {
            return;
        }
        requireRecentMfa(() -> onFxWorkspace(platformTransport.selfDemoteOwner(profile, session, campaign.id(),
                        selfOwner.version(), destination), workspaceGeneration, campaign.id(), updated -> {
                    upsertMember(updated);
                    setStatus("Your owner role was changed to " + destination.name().toLowerCase(java.util.Locale.ROOT) + ".");
                }));
    }

    @FXML
    private void requestCampaignDeletion() {
        Campaign campaign = currentCampaign;
        if (!productionSession || campaign == null || campaign.status() != CampaignStatus.ARCHIVED) {
            showMessage("Archive required", "Archive the campaign before requesting deletion.");
            return;
        }
        if (!confirm("Request campaign deletion?",
                "Every active owner must approve before the 30-day delay begins.")) {
            return;
        }
        requireRecentMfa(() -> onFxWorkspace(platformTransport.requestCampaignDeletion(profile, session, campaign.id()),
                workspaceGeneration, campaign.id(), deletion -> setStatus(
                        "Campaign deletion request " + deletion.id() + " is "
                                + deletion.status().name().toLowerCase(java.util.Locale.ROOT)
                                + "; every active owner must approve.")));
    }

    @FXML
    private void approveCampaignDeletion() {
        changeCampaignDeletion(false);
    }

    @FXML
    private void cancelCampaignDeletion() {
        changeCampaignDeletion(true);
    }

    private void changeCampaignDeletion(boolean cancel) {
        Campaign campaign = currentCampaign;
        if (!productionSession || campaign == null) {
            return;
        }
        promptUuid(cancel ? "Cancel campaign deletion" : "Approve campaign deletion",
                "Campaign deletion request ID").ifPresent(deletionId -> requireRecentMfa(() ->
                onFxWorkspace(cancel
                                ? platformTransport.cancelCampaignDeletion(profile, session, campaign.id(), deletionId)
                                : platformTransport.approveCampaignDeletion(profile, session, campaign.id(), deletionId),
                        workspaceGeneration, campaign.id(), deletion -> setStatus("Campaign deletion is "
                                + deletion.status().name().toLowerCase(java.util.Locale.ROOT)
                                + " (" + deletion.receivedApprovals() + "/" + deletion.requiredApprovals()
                                + " approvals)."))));
    }

}
