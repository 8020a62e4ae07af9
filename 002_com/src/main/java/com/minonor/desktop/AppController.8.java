package com.minonor.desktop;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineSocialStore;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
    private final WorkspaceTransport workspace = platformTransport;
    private final OfflineSocialStore offlineSocial = new WindowsDpapiSocialStore(codec.mapper());
    private final RealtimeTransport realtimeTransport = new JdkRealtimeTransport();
    private final EventIdDeduplicator socialEventIds = new EventIdDeduplicator();
    private final ObservableList<WorkspaceDtos.DirectPerson> socialPeople = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.SocialPerson> incomingFriendRequests = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.SocialPerson> outgoingFriendRequests = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectConversation> directConversations = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectMessage> directMessages = FXCollections.observableArrayList();
    private ServerProfile profile;
    private AuthSession session;
    private RealtimeTransport.Connection socialRealtime;
    private int socialRealtimeGeneration;
    private int socialRealtimeReconnectAttempt;
    private final PauseTransition directTypingExpiry = new PauseTransition(Duration.seconds(8));
    private PauseTransition socialRealtimeReconnect;
    private Scene scene;
    private WorkspaceDtos.SocialInbox socialInbox = new WorkspaceDtos.SocialInbox(false, null, true, List.of(), List.of(), List.of(), List.of(), 0, 0);
    private WorkspaceDtos.DirectConversation activeDirectConversation;
    private String directMessageNextCursor;
    private List<WorkspaceDtos.DirectConversation> directConversationCache = List.of();
    private final Map<UUID, List<WorkspaceDtos.DirectMessage>> directMessageCache = new HashMap<>();
    private final Map<UUID, String> directDrafts = new HashMap<>();
    private long lastDirectTypingSentNanos;
    private UUID lastDirectTypingConversation;
    @FXML private Button navigationButton;
    @FXML private Label socialSummary;
    @FXML private Label friendSummary;
    @FXML private ListView<WorkspaceDtos.CampaignInvitation> campaignInvitationList;
    @FXML private VBox navigationOverlay;
    @FXML private Button navHomeButton;
    @FXML private HBox utilityDock;
    @FXML private Button socialButton;
    @FXML private ToggleButton socialPeopleTab;
    @FXML private ToggleButton socialMessagesTab;
    @FXML private ToggleButton socialRequestsTab;
    @FXML private TextField socialSearch;
    @FXML private VBox socialPeoplePane;
    @FXML private VBox socialMessagesPane;
    @FXML private VBox socialRequestsPane;
    @FXML private ListView<WorkspaceDtos.DirectConversation> directConversationList;
    @FXML private ListView<WorkspaceDtos.DirectMessage> directMessageList;
    @FXML private Button directLoadOlder;
    @FXML private Button directBackButton;
    @FXML private Label directConversationTitle;
    @FXML private Label directTypingIndicator;
    @FXML private MenuButton directConversationActions;
    @FXML private MenuItem muteConversationItem;
    @FXML private MenuItem blockConversationItem;
    @FXML private HBox directComposer;
    @FXML private TextArea directMessageComposer;
    private final Region shellScrim = new Region();

    private void showSocialDock(boolean focus) {
        if (session == null) return;
        if (navigationOverlay.isVisible() && !allowsDualOverlays()) hideNavigationOverlay(false);
        utilityDock.setManaged(true);
        utilityDock.setVisible(true);
        utilityDock.toFront();
        socialButton.setAccessibleText("Close Social dock");
        updateShellScrim();
        socialDockTitleFocus();
        refreshGlobalSocial();
    }

    private void hideSocialDock(boolean restoreFocus) {
        closeDirectConversation();
        utilityDock.setManaged(false);
        utilityDock.setVisible(false);
        socialButton.setAccessibleText("Open Social dock");
        updateShellScrim();
        if (restoreFocus && socialButton.isVisible()) socialButton.requestFocus();
    }

    private void socialDockTitleFocus() {
        socialSearch.requestFocus();
    }

    @FXML private void showSocialPeople() { showSocialTab(WorkspaceDtos.SocialDrawerTab.PEOPLE, true); }
    @FXML private void showSocialMessages() { showSocialTab(WorkspaceDtos.SocialDrawerTab.MESSAGES, true); }
    @FXML private void showSocialRequests() { showSocialTab(WorkspaceDtos.SocialDrawerTab.REQUESTS, true); }

    private void showSocialTab(WorkspaceDtos.SocialDrawerTab tab, boolean focus) {
        boolean people = tab == WorkspaceDtos.SocialDrawerTab.PEOPLE;
        boolean messages = tab == WorkspaceDtos.SocialDrawerTab.MESSAGES;
        boolean requests = tab == WorkspaceDtos.SocialDrawerTab.REQUESTS;
        setNavigationVisibility(socialPeoplePane, people);
        setNavigationVisibility(socialMessagesPane, messages);
        setNavigationVisibility(socialRequestsPane, requests);
        socialPeopleTab.setSelected(people);
        socialMessagesTab.setSelected(messages);
        socialRequestsTab.setSelected(requests);
    }

    @FXML private void toggleNavigationRail() {
        if (navigationOverlay.isVisible()) hideNavigationOverlay(true);
        else showNavigationOverlay();
    }

    private void showNavigationOverlay() {
        if (session == null) return;
        if (utilityDock.isVisible() && !allowsDualOverlays()) hideSocialDock(false);
        navigationOverlay.setManaged(true);
        navigationOverlay.setVisible(true);
        navigationOverlay.toFront();
        updateShellScrim();
        navHomeButton.requestFocus();
    }

    private void hideNavigationOverlay(boolean restoreFocus) {
        navigationOverlay.setManaged(false);
        navigationOverlay.setVisible(false);
        updateShellScrim();
        if (restoreFocus && navigationButton.isVisible()) navigationButton.requestFocus();
    }

    private boolean dismissTopShellLayer() {
        if (utilityDock.isVisible() && activeDirectConversation != null) {
            closeDirectConversation();
            return true;
        }
        if (utilityDock.isVisible()) {
            hideSocialDock(true);
            return true;
        }
        if (navigationOverlay.isVisible()) {
            hideNavigationOverlay(true);
            return true;
        }
        return false;
    }

    private void dismissShellOverlays() {
        hideSocialDock(false);
        hideNavigationOverlay(false);
    }

    // Both overlays may stay open only when the scene leaves enough room for the content between them.
    private boolean allowsDualOverlays() {
        return scene != null
                && scene.getWidth() >= 1600.0
                && scene.getWidth() - navigationOverlay.getPrefWidth() - utilityDock.getPrefWidth() >= 800.0;
    }

    private void updateShellScrim() {
        boolean visible = session != null && (navigationOverlay.isVisible() || utilityDock.isVisible());
        shellScrim.setManaged(visible);
        shellScrim.setVisible(visible);
        if (visible) shellScrim.toFront();
        if (navigationOverlay.isVisible()) navigationOverlay.toFront();
        if (utilityDock.isVisible()) utilityDock.toFront();
    }

    private void openSocialRealtime() {
        if (profile == null || session == null || socialRealtime != null) return;
        // Callbacks from an older connection are ignored once the generation has moved on.
        int generation = ++socialRealtimeGeneration;
        realtimeTransport.connectSocial(profile, session, new RealtimeTransport.Listener() {
            @Override
            public void onStateChanged(RealtimeTransport.ConnectionState state, String reason) {
                Platform.runLater(() -> {
                    if (generation != socialRealtimeGeneration) return;
                    if (state == RealtimeTransport.ConnectionState.DISCONNECTED
                            || state == RealtimeTransport.ConnectionState.FAILED) {
                        socialRealtime = null;
                        scheduleSocialRealtimeReconnect(generation);
                    } else if (state == RealtimeTransport.ConnectionState.ACCESS_REVOKED) {
                        closeSocialRealtime();
                        socialInbox = new WorkspaceDtos.SocialInbox(
                                false, null, true, List.of(), List.of(), List.of(), List.of(), 0, 0);
                        directConversationCache = List.of();
                        directMessages.clear();
                        renderSocialInbox(socialInbox);
                    }
                });
            }

            @Override
            public void onMessage(RealtimeMessages.ServerMessage message) {
                Platform.runLater(() -> {
                    if (generation != socialRealtimeGeneration) return;
                    acceptSocialRealtime(message);
                });
            }
        }).whenComplete((connection, error) -> Platform.runLater(() -> {
            if (generation != socialRealtimeGeneration) {
                if (connection != null) connection.close();
                return;
            }
            if (error != null) {
                socialRealtime = null;
                scheduleSocialRealtimeReconnect(generation);
            } else {
                socialRealtime = connection;
            }
        }));
    }

    private void acceptSocialRealtime(RealtimeMessages.ServerMessage message) {
        if (message instanceof RealtimeMessages.SocialReady) {
            socialRealtimeReconnectAttempt = 0;
            return;
        }
        if (message instanceof RealtimeMessages.DirectChangeEvent event) {
            if (!socialEventIds.firstSeen(event.eventId())) return;
            WorkspaceDtos.DirectConversation active = activeDirectConversation;
            refreshGlobalSocial();
            if (active != null && (event.conversationId() == null
                    || active.id().equals(event.conversationId())
                    || event instanceof RealtimeMessages.DirectRelationshipChanged)) {
                openDirectConversation(active);
            }
            return;
        }
        if (message instanceof RealtimeMessages.DirectTypingEvent typing) {
            WorkspaceDtos.DirectConversation active = activeDirectConversation;
            if (active == null
                    || !active.id().equals(typing.conversationId())
                    || !active.other().userId().equals(typing.userId())) return;
            if (!typing.active()) {
                hideDirectTyping();
                return;
            }
            directTypingIndicator.setText(active.other().displayName() + " is typing…");
            setNavigationVisibility(directTypingIndicator, true);
            long millis = Math.max(0, java.time.Duration.between(Instant.now(), typing.expiresAt()).toMillis());
            directTypingExpiry.setDuration(Duration.millis(Math.min(8_000, millis)));
            directTypingExpiry.playFromStart();
        }
    }

    private void sendDirectTyping(boolean active) {
        WorkspaceDtos.DirectConversation conversation = activeDirectConversation;
        RealtimeTransport.Connection connection = socialRealtime;
        if (conversation == null || connection == null
                || connection.state() != RealtimeTransport.ConnectionState.CONNECTED) return;
        long now = System.nanoTime();
        // Repeated "typing" signals for the same conversation are throttled to one every three seconds.
        if (active && conversation.id().equals(lastDirectTypingConversation)
                && now - lastDirectTypingSentNanos < TimeUnit.SECONDS.toNanos(3)) return;
        lastDirectTypingConversation = active ? conversation.id() : null;
        lastDirectTypingSentNanos = active ? now : 0;
        connection.send(new RealtimeMessages.DirectTyping(
                UuidV7.next(), conversation.id(), active));
    }

    private void hideDirectTyping() {
        directTypingExpiry.stop();
        directTypingIndicator.setText("");
        setNavigationVisibility(directTypingIndicator, false);
    }

    private void scheduleSocialRealtimeReconnect(int generation) {
        if (generation != socialRealtimeGeneration || session == null || profile == null) return;
        // Exponential backoff with a random delay up to the current bound, capped at 30 seconds.
        socialRealtimeReconnectAttempt = Math.min(7, socialRealtimeReconnectAttempt + 1);
        long upperBound = Math.min(30_000L, 500L << (socialRealtimeReconnectAttempt - 1));
        long delay = ThreadLocalRandom.current().nextLong(upperBound + 1);
        if (socialRealtimeReconnect != null) socialRealtimeReconnect.stop();
        socialRealtimeReconnect = new PauseTransition(Duration.millis(delay));
        socialRealtimeReconnect.setOnFinished(event -> {
            if (generation != socialRealtimeGeneration) return;
            socialRealtimeReconnect = null;
            openSocialRealtime();
        });
        socialRealtimeReconnect.play();
    }

    private void closeSocialRealtime() {
        socialRealtimeGeneration++;
        if (socialRealtimeReconnect != null) socialRealtimeReconnect.stop();
        socialRealtimeReconnect = null;
        socialRealtimeReconnectAttempt = 0;
        lastDirectTypingConversation = null;
        lastDirectTypingSentNanos = 0;
        hideDirectTyping();
        if (socialRealtime != null) socialRealtime.close();
        socialRealtime = null;
    }

    private void refreshGlobalSocial() {
        if (profile == null || session == null) return;
        onFx(workspace.getSocialInbox(profile, session), this::renderSocialInbox);
        onFx(workspace.listDirectConversations(profile, session, 100), page -> {
            directConversationCache = page.items();
            WorkspaceDtos.DirectConversation active = activeDirectConversation;
            if (active != null) {
                UUID activeId = active.id();
                WorkspaceDtos.DirectConversation refreshed = page.items().stream()
                        .filter(conversation -> conversation.id().equals(activeId)).findFirst().orElse(null);
                if (refreshed == null) closeDirectConversation();
                else {
                    activeDirectConversation = refreshed;
                    directMessageComposer.setDisable(!refreshed.eligibleToSend() || refreshed.blocked());
                    muteConversationItem.setText(refreshed.muted() ? "Unmute" : "Mute");
                    blockConversationItem.setText(refreshed.blocked() ? "Unblock" : "Block");
                }
            }
            renderSocialLists();
        });
    }

    private void renderSocialInbox(WorkspaceDtos.SocialInbox inbox) {
        socialInbox = inbox;
        campaignInvitationList.getItems().setAll(inbox.campaignInvitations());
        incomingFriendRequests.setAll(inbox.incoming());
        outgoingFriendRequests.setAll(inbox.outgoing());
        int total = inbox.unreadMessages() + inbox.pendingRequests();
        socialButton.setText(total == 0 ? "Social" : "Social · " + total);
        socialButton.setAccessibleText("Social, " + inbox.unreadMessages() + " unread messages and "
                + inbox.pendingRequests() + " pending requests");
        socialSummary.setText(inbox.available()
                ? inbox.people().size() + " eligible people · " + inbox.unreadMessages() + " unread"
                : "AZAS friend access needs a secure refresh.");
        friendSummary.setText(inbox.incoming().size() + " incoming friend requests · "
                + inbox.outgoing().size() + " outgoing · " + inbox.campaignInvitations().size()
                + " campaign invitations");
        renderSocialLists();
        persistSocialSnapshot();
    }

    private void persistSocialSnapshot() {
        AuthSession storedSession = session;
        if (storedSession == null) return;
        List<OfflineSocialSnapshot.Conversation> conversations = directConversationCache.stream()
                .limit(100)
                .map(conversation -> new OfflineSocialSnapshot.Conversation(conversation,
                        directMessageCache.getOrDefault(conversation.id(), List.of()),
                        directDrafts.getOrDefault(conversation.id(), "")))
                .toList();
        OfflineSocialSnapshot snapshot;
        try {
            snapshot = new OfflineSocialSnapshot(1, storedSession.user().id(), Instant.now(),
                    socialInbox, conversations);
        } catch (RuntimeException invalidSnapshot) {
            return;
        }
        CompletableFuture.runAsync(() -> offlineSocial.store(snapshot)).whenComplete((ignored, error) -> {
            if (error != null) Platform.runLater(() -> setStatus(
                    "Social is current, but its encrypted offline copy could not be saved."));
        });
    }

    private void restoreSocialSnapshot() {
        AuthSession requestedSession = session;
        if (requestedSession == null) return;
        CompletableFuture.supplyAsync(offlineSocial::load).whenComplete((loaded, error) -> Platform.runLater(() -> {
            if (error != null || loaded == null || loaded.isEmpty() || session != requestedSession) return;
            OfflineSocialSnapshot snapshot = loaded.get();
            if (!snapshot.belongsTo(requestedSession.user().id(), Instant.now())) return;
            socialInbox = snapshot.inbox();
            directConversationCache = snapshot.conversations().stream()
                    .map(OfflineSocialSnapshot.Conversation::conversation).toList();
            directMessageCache.clear();
            directDrafts.clear();
            for (var cached : snapshot.conversations()) {
                directMessageCache.put(cached.conversation().id(), cached.messages());
                if (!cached.draft().isEmpty()) directDrafts.put(cached.conversation().id(), cached.draft());
            }
            renderSocialInbox(snapshot.inbox());
            setStatus("Showing encrypted recent Social data while the server is checked.");
        }));
    }

    private void renderSocialLists() {
        String needle = socialSearch.getText() == null ? "" : socialSearch.getText().strip().toLowerCase(Locale.ROOT);
        socialPeople.setAll(socialInbox.people().stream()
                .filter(person -> needle.isEmpty()
                        || person.displayName().toLowerCase(Locale.ROOT).contains(needle)
                        || person.handle().toLowerCase(Locale.ROOT).contains(needle)).toList());
        directConversations.setAll(directConversationCache.stream()
                .filter(conversation -> needle.isEmpty()
                        || conversation.other().displayName().toLowerCase(Locale.ROOT).contains(needle)
                        || conversation.other().handle().toLowerCase(Locale.ROOT).contains(needle)
                        || (conversation.lastMessage() != null
                        && conversation.lastMessage().content().toLowerCase(Locale.ROOT).contains(needle)))
                .toList());
        if (activeDirectConversation != null) {
            directMessageList.setItems(directMessages.filtered(message -> needle.isEmpty()
                    || message.content().toLowerCase(Locale.ROOT).contains(needle)));
        } else {
            directMessageList.setItems(directMessages);
        }
    }

    private void startDirectConversation(WorkspaceDtos.DirectPerson person) {
        if (person == null || session == null || profile == null) return;
        onFx(workspace.createDirectConversation(profile, session, "desktop-conversation-" + UuidV7.next(),
                new WorkspaceDtos.DirectConversationCreate(person.userId())),
                conversation -> {
                    upsertDirectConversation(conversation);
                    showSocialTab(WorkspaceDtos.SocialDrawerTab.MESSAGES, true);
                    openDirectConversation(conversation);
                });
    }

    private void openDirectConversation(WorkspaceDtos.DirectConversation conversation) {
        if (conversation == null || session == null || profile == null) return;
        activeDirectConversation = conversation;
        directConversationTitle.setText(conversation.other().displayName());
        muteConversationItem.setText(conversation.muted() ? "Unmute" : "Mute");
        blockConversationItem.setText(conversation.blocked() ? "Unblock" : "Block");
        setNavigationVisibility(directConversationList, false);
        setNavigationVisibility(directMessageList, true);
        setNavigationVisibility(directBackButton, true);
        setNavigationVisibility(directConversationActions, true);
        setNavigationVisibility(directComposer, true);
        directMessageComposer.setDisable(!conversation.eligibleToSend() || conversation.blocked());
        directMessageComposer.setPromptText(conversation.eligibleToSend()
                ? "Message…"
                : "History is read-only until you share an eligible relationship again.");
        directMessageComposer.setText(directDrafts.getOrDefault(conversation.id(), ""));
        directMessages.setAll(directMessageCache.getOrDefault(conversation.id(), List.of()));
        renderSocialLists();
        onFx(workspace.listDirectMessages(profile, session, conversation.id(), 100), page -> {
            directMessages.setAll(page.items());
            directMessageNextCursor = page.nextCursor();
            setNavigationVisibility(directLoadOlder, page.nextCursor() != null);
            directMessageCache.put(conversation.id(), page.items());
            renderSocialLists();
            persistSocialSnapshot();
            if (!page.items().isEmpty()) {
                WorkspaceDtos.DirectMessage latest = page.items().get(page.items().size() - 1);
                onFx(workspace.updateDirectReadState(profile, session, conversation.id(),
                        new WorkspaceDtos.DirectReadPut(latest.id())), this::upsertDirectConversation);
            }
        });
    }

}
