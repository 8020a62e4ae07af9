/*
 * Drives the JavaFX desktop client. The FXML controls, handlers and cell factories here share one
 * HTTP transport, one realtime transport and two encrypted offline stores. Sign-in runs either a
 * browser handoff, polled until a session exists, or a development-identity flow. Both end the
 * same way: load preferences, open the Social socket, then load campaigns. Selecting a campaign
 * bumps workspaceGeneration, resets the caches, restores any offline snapshot and opens the
 * campaign socket, whose invalidations trigger targeted refetches. Async results come back through
 * onFx or onFxWorkspace on the FX thread, where generation counters drop results that belong to an
 * earlier campaign, connection or fetch.
 */
package com.minonor.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ClientActionRegistry;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineSocialStore;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.PresenceState;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.RealtimeReconciler;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.SecureStorageException;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.client.core.UuidV7;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.development.auth.DevelopmentAuthTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.CampaignStatus;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos.AudioCueBody;
import com.minonor.protocol.WorkspaceDtos.AudioPlaybackCommand;
import com.minonor.protocol.WorkspaceDtos.CampaignHub;
import com.minonor.protocol.WorkspaceDtos.CharacterSheetBody;
import com.minonor.protocol.WorkspaceDtos.InventoryAction;
import com.minonor.protocol.WorkspaceDtos.InventoryStatus;
import com.minonor.protocol.WorkspaceDtos.InventoryTransaction;
import com.minonor.protocol.WorkspaceDtos.InventoryTransactionCreate;
import com.minonor.protocol.WorkspaceDtos.InventoryTransactionList;
import com.minonor.protocol.WorkspaceDtos.MapBody;
import com.minonor.protocol.WorkspaceDtos.PlaybackAction;
import com.minonor.protocol.WorkspaceDtos.ResourceKind;
import com.minonor.protocol.WorkspaceDtos.SchemaTemplateBody;
import com.minonor.protocol.WorkspaceDtos.WorkspaceResource;
import com.minonor.protocol.WorkspaceDtos.WorkspaceResourcePatch;
import com.minonor.protocol.WorkspaceDtos;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.util.Callback;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
    /**
     * One transport object serves durable, workspace and development-auth calls, plus downloads,
     * owner invitations and notifications. The durable, workspace and developmentAuth fields below
     * are this same instance seen through narrower interfaces.
     */
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final ProtocolCodec codec = new ProtocolCodec();
    /**
     * The status callback moves to the FX thread with Platform.runLater, so the player can report
     * from its own threads while setStatus only touches controls on the FX thread.
     */
    private final DesktopAudioCuePlayer audioPlayer = new DesktopAudioCuePlayer(platformTransport, codec.mapper(),
            status -> Platform.runLater(() -> setStatus(status)));
    private final DurableTransport durable = platformTransport;
    private final WorkspaceTransport workspace = platformTransport;
    /**
     * Encrypted store holding one campaign workspace snapshot. persistOfflineSnapshot writes it
     * off the FX thread and restoreOfflineSnapshot reads it. Sign-out and access revocation clear
     * it.
     */
    private final OfflineWorkspaceStore offlineWorkspace = new WindowsDpapiWorkspaceStore(codec.mapper());
    /**
     * Encrypted store for the Social inbox, recent conversations and drafts. persistSocialSnapshot
     * writes it, restoreSocialSnapshot reads it, and sign-out clears it.
     */
    private final OfflineSocialStore offlineSocial = new WindowsDpapiSocialStore(codec.mapper());
    private final WindowsNativeNotifications nativeNotifications = new WindowsNativeNotifications();
    private final DevelopmentAuthTransport developmentAuth = platformTransport;
    /**
     * Coordinates production browser sign-in, polling, refresh-token restore and server logout.
     * Its refresh store comes from productionRefreshStore, which returns a throwing store when
     * secure storage cannot be created, so every production call then fails with one clear
     * message.
     */
    private final ProductionAuthCoordinator productionAuth = new ProductionAuthCoordinator(
            platformTransport,
            productionRefreshStore(),
            com.minonor.client.core.ProductionAuth.ClientKind.DESKTOP);
    /**
     * Opens both the campaign socket (openRealtime) and the Social socket (openSocialRealtime).
     * Each connection keeps its own generation counter below, so closing one never invalidates the
     * other.
     */
    private final RealtimeTransport realtimeTransport = new JdkRealtimeTransport();
    /**
     * Presence is built up from snapshot, joined and left messages. acceptRealtime rebuilds
     * presenceList from it after every campaign message.
     */
    private final PresenceState presence = new PresenceState();
    /**
     * Campaign invalidations and Social change events are deduplicated separately, so an event id
     * seen on one socket cannot suppress an event on the other.
     */
    private final EventIdDeduplicator eventIds = new EventIdDeduplicator();
    private final EventIdDeduplicator socialEventIds = new EventIdDeduplicator();

    /**
     * These observable lists are bound to controls in initialize. Changing one redraws its views,
     * so they are only changed on the FX thread. members alone feeds the member table, the
     * assignee box and the Social campaign-people list.
     */
    private final ObservableList<User> identities = FXCollections.observableArrayList();
    private final ObservableList<Campaign> campaigns = FXCollections.observableArrayList();
    private final ObservableList<CampaignMember> members = FXCollections.observableArrayList();
    private final ObservableList<CampaignCharacter> characters = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectPerson> socialPeople = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.SocialPerson> incomingFriendRequests = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.SocialPerson> outgoingFriendRequests = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectConversation> directConversations = FXCollections.observableArrayList();
    private final ObservableList<WorkspaceDtos.DirectMessage> directMessages = FXCollections.observableArrayList();

    /**
     * Endpoint and session for every request. Both are null while signed out, which ready() and
     * most handlers check before calling the transport.
     */
    private ServerProfile profile;
    private AuthSession session;
    /**
     * The campaign whose workspace is shown. replaceCampaign updates it with newer versions, and
     * restoreOfflineSnapshot can replace it with the snapshot's copy.
     */
    private Campaign currentCampaign;
    /**
     * Set while campaigns is replaced in place. The selection events that replacement causes then
     * do not close and reopen the workspace in onCampaignChanged.
     */
    private boolean replacingCampaigns;
    private CampaignCharacter currentCharacter;
    /**
     * Server hub for the open campaign: built-in role, member id, channel and active session. It
     * stays null until refreshCampaignHub answers or an offline snapshot supplies one.
     * commandEnabled, currentUserIsDm and chooseResource all depend on it.
     */
    private WorkspaceDtos.CampaignHub currentHub;
    /**
     * Tracks a character edit that is applied locally but not yet confirmed. saveExistingCharacter
     * compares this instance with the one it started from, so a newer save or a new selection
     * makes older responses stale.
     */
    private OptimisticState<CampaignCharacter> optimisticCharacter;
    /**
     * Open campaign and Social connections. Each is null before its connect future completes and
     * after it is closed.
     */
    private RealtimeTransport.Connection realtime;
    private RealtimeTransport.Connection socialRealtime;
    /**
     * Each counter is incremented when its connection or fetch starts, and the callbacks capture
     * that value. A callback whose value no longer matches belongs to an older connection or fetch
     * and returns without touching state.
     */
    private int realtimeGeneration;
    private int socialRealtimeGeneration;
    private int socialRealtimeReconnectAttempt;
    /**
     * Bumped by selectCampaign. onFxWorkspace and isCurrentWorkspace use it to drop results for a
     * campaign that is no longer open, even if the same campaign was closed and reopened.
     */
    private int workspaceGeneration;
    /**
     * Fetch counters let a newer campaign, member or character fetch, or a full
     * reconcileWorkspace, win over an older fetch that happens to answer later.
     */
    private int campaignFetchGeneration;
    private int memberFetchGeneration;
    private int characterFetchGeneration;
    /**
     * Backoff step for the campaign socket, 1 to 7 once a reconnect is scheduled. selectCampaign
     * resets it, and so does a connection that stayed healthy for a minute.
     */
    private int realtimeReconnectAttempt;
    /**
     * Generation for which a reconnect timer is already pending, or -1 for none. It stops two
     * failure reports for the same connection from starting two timers.
     */
    private int reconnectScheduledGeneration = -1;
    /**
     * System.nanoTime of the last CONNECTED state, or 0 when none. scheduleReconnect reads it to
     * decide whether to reset the backoff.
     */
    private long realtimeHealthySinceNanos;
    /**
     * While realtimeReconciling is true, invalidations and resync requests go into this reconciler
     * instead of being applied. reconcileWorkspace then settles them against the versions it
     * refetched.
     */
    private RealtimeReconciler realtimeReconciler = new RealtimeReconciler();
    private boolean realtimeReconciling;
    private boolean productionSession;
    /**
     * Timer for the next sign-in poll. scheduleAuthenticationPoll stops and replaces it rather
     * than restarting it.
     */
    private PauseTransition authenticationPoll;
    /**
     * Local server that the browser returns to after sign-in. A hit on it starts the poll
     * immediately instead of waiting for the timer.
     */
    private DesktopAuthReturnServer authReturnServer;
    /**
     * Action to run once an MFA sign-in completes. It is set by requireRecentMfa through
     * beginProductionAuthentication, and cleared on sign-out, on failure or when used.
     */
    private Runnable afterMfa;
    /**
     * Futures for the latest Social restore, workspace restore and campaign-socket settling.
     * onAuthenticationPollComplete waits on them so the post-MFA status appears after their status
     * messages.
     */
    private CompletableFuture<?> socialRestore = CompletableFuture.completedFuture(null);
    private CompletableFuture<?> offlineRestore = CompletableFuture.completedFuture(null);
    private CompletableFuture<Void> realtimeSettled = CompletableFuture.completedFuture(null);
    /**
     * Starts as an unavailable snapshot with empty lists. addMember reads its friends to decide
     * whether an invitation targets a friend.
     */
    private WorkspaceDtos.SocialSnapshot currentSocialSnapshot = new WorkspaceDtos.SocialSnapshot(
            false, null, true, java.util.List.of(), java.util.List.of(), java.util.List.of());
    /**
     * Copies of the last rendered workspace data. persistOfflineSnapshot writes them, and
     * chooseResource, inventoryVersions and audio or map updates read the resource cache.
     */
    private java.util.List<WorkspaceDtos.WorkspaceResource> workspaceResourceCache = java.util.List.of();
    private java.util.List<WorkspaceDtos.ChatItem> chatCache = java.util.List.of();
    private WorkspaceDtos.StoryTimeline storyTimelineCache = new WorkspaceDtos.StoryTimeline(java.util.List.of());
    private java.util.List<WorkspaceDtos.InventoryTransaction> inventoryTransactionCache = java.util.List.of();
    /**
     * Last snapshot known to be stored or restored. scheduleOfflineDraftSave only debounces draft
     * saves once one exists for the open campaign.
     */
    private OfflineWorkspaceSnapshot offlineSnapshot;
    /**
     * True while the shown data comes from the offline snapshot and no server hub has replaced it.
     * durableWorkspaceReady refuses mutations in this state.
     */
    private boolean offlineSnapshotActive;
    /**
     * True from a CONNECTED campaign socket state until the next disconnect, failure or
     * revocation. Live sends and durable mutations require it.
     */
    private boolean realtimeConnected;
    /**
     * Debounces composer and audience edits. Each edit restarts the half-second timer, so a burst
     * of typing writes one snapshot.
     */
    private final PauseTransition draftSaveDelay = new PauseTransition(Duration.seconds(0.5));
    /**
     * Thirty-second pause between notification polls. It is restarted after each poll completes,
     * so polls never overlap.
     */
    private final javafx.animation.PauseTransition notificationPoll =
            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(30));
    /**
     * Debounces direct-message draft saves to the encrypted Social store by half a second per
     * keystroke.
     */
    private final javafx.animation.PauseTransition socialDraftSaveDelay =
            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(0.5));
    /**
     * Hides the typing indicator when no fresh typing event arrives in time. Each event resets its
     * duration, up to eight seconds.
     */
    private final javafx.animation.PauseTransition directTypingExpiry =
            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(8));
    private javafx.animation.PauseTransition socialRealtimeReconnect;
    /**
     * Ids already shown as native notifications, so a notification still in the inbox at the next
     * poll is not shown again. Trimmed once it holds more than 500 ids.
     */
    private final java.util.Set<java.util.UUID> deliveredNotificationIds = new java.util.HashSet<>();
    private DesktopAppearanceManager appearanceManager;
    private javafx.scene.Scene scene;
    /**
     * Last preferences accepted from the server or the appearance manager. Their version goes with
     * every update so stale saves can be detected.
     */
    private WorkspaceDtos.UiPreferences uiPreferences = WorkspaceDtos.UiPreferences.defaults();
    private boolean applyingUiPreferences;
    /**
     * Starts as an unavailable inbox with empty lists and zero counts. renderSocialInbox replaces
     * it on each refresh.
     */
    private WorkspaceDtos.SocialInbox socialInbox = new WorkspaceDtos.SocialInbox(
            false, null, true, java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.List.of(), 0, 0);
    /**
     * Conversation open in the Social dock, or null while the conversation list is shown. Most
     * direct-message actions return early without it.
     */
    private WorkspaceDtos.DirectConversation activeDirectConversation;
    /**
     * Message the next send replies to. Cleared on send and when the conversation closes.
     */
    private java.util.UUID directReplyToId;
    /**
     * Cursor for the next older page of the open conversation. Null when there is no older page.
     */
    private String directMessageNextCursor;
    /**
     * Ready attachments waiting for the next direct message, at most four. Cleared on send and on
     * close.
     */
    private final java.util.List<WorkspaceDtos.DirectAttachment> pendingDirectAttachments =
            new java.util.ArrayList<>();
    /**
     * Conversations, per-conversation message pages and drafts. They survive opening and closing
     * conversations, and persistSocialSnapshot saves them.
     */
    private java.util.List<WorkspaceDtos.DirectConversation> directConversationCache = java.util.List.of();
    private final java.util.Map<java.util.UUID, java.util.List<WorkspaceDtos.DirectMessage>> directMessageCache =
            new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, String> directDrafts = new java.util.HashMap<>();
    /**
     * Screen x and dock width captured when a resize drag starts.
     */
    private double socialResizeStartX;
    private double socialResizeStartWidth;
    /**
     * Throttle state for outgoing typing signals; sendDirectTyping reads and updates it.
     */
    private long lastDirectTypingSentNanos;
    private java.util.UUID lastDirectTypingConversation;
    /**
     * Whether the previous renderWorkspaceState saw a session. The first render after sign-in uses
     * it to reset the Social dock exactly once.
     */
    private boolean shellWasAuthenticated;

    @FXML private TextField serverUrl;
    @FXML private Label serverUrlLabel;
    @FXML private PasswordField bootstrapSecret;
    @FXML private Label bootstrapSecretLabel;
    @FXML private ComboBox<User> identityChoice;
    @FXML private Label connectionBadge;
    @FXML private StackPane rootStack;
    @FXML private VBox authenticationGate;
    @FXML private BorderPane applicationShell;
    @FXML private Label authGateHeading;
    @FXML private Label authGateStatus;
    @FXML private Label authGateFailure;
    @FXML private ProgressIndicator authGateProgress;
    @FXML private javafx.scene.control.TitledPane developmentTools;
    @FXML private Button signInAmzButton;
    @FXML private Button cancelDeletionButton;
    @FXML private Button signOutButton;
    @FXML private Button navigationButton;
    @FXML private Button shellContextButton;
    @FXML private Button newCampaignButton;
    @FXML private Button exportAccountButton;
    @FXML private Button deleteAccountButton;
    @FXML private Button emptySignInButton;
    @FXML private Button emptyCreateCampaignButton;
    @FXML private Button communityAdminButton;
    @FXML private VBox emptyWorkspace;
    @FXML private Label emptyStateTitle;
    @FXML private Label emptyStateBody;
    @FXML private ListView<Campaign> campaignList;
    @FXML private Label socialSummary;
    @FXML private Label friendSummary;
    @FXML private ListView<WorkspaceDtos.CampaignInvitation> campaignInvitationList;
    @FXML private Label campaignTitle;
    @FXML private Label campaignMeta;
    @FXML private Label conflictBanner;
    @FXML private HBox contextActionBar;
    @FXML private Label contextActionTitle;
    @FXML private StackPane workspaceContentHost;
    @FXML private Node dashboardView;
    @FXML private Node liveView;
    @FXML private Node storyView;
    @FXML private Node worldView;
    @FXML private Node rosterView;
    @FXML private Node studioView;
    @FXML private VBox navigationRail;
    @FXML private VBox navigationOverlay;
    @FXML private VBox campaignRail;
    @FXML private Button navHomeButton;
    @FXML private Button navCampaignsButton;
    @FXML private Button navCharactersButton;
    @FXML private Button navCommunityButton;
    @FXML private Button navDashboardButton;
    @FXML private Button navLiveButton;
    @FXML private Button navStoryButton;
    @FXML private Button navWorldButton;
    @FXML private Button navStudioButton;
    @FXML private Button collapseNavigationButton;
    @FXML private HBox utilityDock;
    @FXML private Separator socialResizeHandle;
    @FXML private Button socialButton;
    @FXML private ToggleButton socialPeopleTab;
    @FXML private ToggleButton socialMessagesTab;
    @FXML private ToggleButton socialRequestsTab;
    @FXML private TextField socialSearch;
    @FXML private VBox socialPeoplePane;
    @FXML private VBox socialMessagesPane;
    @FXML private VBox socialRequestsPane;
    @FXML private ListView<WorkspaceDtos.DirectPerson> socialPeopleList;
    @FXML private Label socialCampaignPeopleHeading;
    @FXML private ListView<CampaignMember> socialCampaignPeopleList;
    @FXML private Button manageCampaignPeopleButton;
    @FXML private ListView<WorkspaceDtos.SocialPerson> incomingFriendRequestList;
    @FXML private ListView<WorkspaceDtos.SocialPerson> outgoingFriendRequestList;
    @FXML private ListView<WorkspaceDtos.DirectConversation> directConversationList;
    @FXML private ListView<WorkspaceDtos.DirectMessage> directMessageList;
    @FXML private Button directLoadOlder;
    @FXML private Button directBackButton;
    @FXML private Label directConversationTitle;
    @FXML private Label directTypingIndicator;
    @FXML private javafx.scene.control.MenuButton directConversationActions;
    @FXML private javafx.scene.control.MenuItem muteConversationItem;
    @FXML private javafx.scene.control.MenuItem blockConversationItem;
    @FXML private HBox directComposer;
    @FXML private TextArea directMessageComposer;
    @FXML private TextField campaignName;
    @FXML private TextField campaignSystemKey;
    @FXML private TextArea campaignDescription;
    @FXML private TextArea campaignSystemData;
    @FXML private TableView<CampaignMember> memberTable;
    @FXML private TableColumn<CampaignMember, String> memberNameColumn;
    @FXML private TableColumn<CampaignMember, String> memberRoleColumn;
    @FXML private TableColumn<CampaignMember, String> memberVersionColumn;
    @FXML private ComboBox<MemberRole> memberRoleChoice;
    @FXML private ListView<CampaignCharacter> characterList;
    @FXML private TextField characterName;
    @FXML private ComboBox<CampaignMember> characterAssignee;
    @FXML private TextArea characterNotes;
    @FXML private TextArea characterSystemData;
    @FXML private ListView<String> presenceList;
    @FXML private Label liveFeedStatus;
    @FXML private VBox liveFeedItems;
    @FXML private VBox storyTimelineItems;
    @FXML private VBox worldResourceItems;
    @FXML private VBox inventoryTransactionItems;
    @FXML private TextArea liveComposer;
    @FXML private ComboBox<String> liveAudienceChoice;
    @FXML private Label statusText;
    @FXML private Label buildVersionLabel;
    @FXML private ProgressIndicator activityIndicator;
    /**
     * Number of operations begun with beginOperation and not yet ended. It drives both the shell
     * and sign-in gate progress indicators.
     */
    private int pendingOperations;
    /**
     * Translucent layer behind the open overlays. Clicking it closes both overlays.
     */
    private final Region shellScrim = new Region();

    @FXML
    private void initialize() {
        // Runs first because it moves the navigation overlay and utility dock out of the border
        // pane into rootStack, where later calls expect them.
        installOverlayShell();
        installShellIcons();
        // Boolean.getBoolean is true only when the named system property is "true", ignoring case.
        // Otherwise the development tools pane is hidden and takes no layout space.
        var developmentToolsEnabled = Boolean.getBoolean("minonor.developmentTools");
        developmentTools.setManaged(developmentToolsEnabled);
        developmentTools.setVisible(developmentToolsEnabled);
        // Labels are tied to their fields so mnemonics and assistive technology reach the inputs.
        serverUrlLabel.setLabelFor(serverUrl);
        bootstrapSecretLabel.setLabelFor(bootstrapSecret);
        identityChoice.setItems(identities);
        campaignList.setItems(campaigns);
        campaignInvitationList.setCellFactory(this::createInvitationCell);
        memberTable.setItems(members);
        characterList.setItems(characters);
        // The assignee box and the Social campaign-people list share the members list with the
        // table, so one setAll updates all three.
        characterAssignee.setItems(members);
        socialPeopleList.setItems(socialPeople);
        socialCampaignPeopleList.setItems(members);
        socialCampaignPeopleList.setCellFactory(this::createMemberCell);
        incomingFriendRequestList.setItems(incomingFriendRequests);
        outgoingFriendRequestList.setItems(outgoingFriendRequests);
        directConversationList.setItems(directConversations);
        directMessageList.setItems(directMessages);
        socialPeopleList.setCellFactory(this::createDirectPersonCell);
        // Incoming and outgoing friend requests share one cell factory.
        Callback<ListView<WorkspaceDtos.SocialPerson>, javafx.scene.control.ListCell<WorkspaceDtos.SocialPerson>>
                person = this::createSocialPersonCell;
        incomingFriendRequestList.setCellFactory(person);
        outgoingFriendRequestList.setCellFactory(person);
        directConversationList.setCellFactory(this::createDirectConversationCell);
        directMessageList.setCellFactory(this::createDirectMessageCell);
        // Double clicks start or open conversations; see onDirectPersonClicked and
        // onDirectConversationClicked.
        socialPeopleList.setOnMouseClicked(this::onDirectPersonClicked);
        directConversationList.setOnMouseClicked(this::onDirectConversationClicked);
        // Every search keystroke refilters people, conversations and open messages through
        // renderSocialLists.
        socialSearch.textProperty().addListener(this::onSocialListChanged);
        directMessageComposer.textProperty().addListener((o, oldValue, newValue) ->
                onDirectDraftChanged(o, oldValue, newValue));
        socialDraftSaveDelay.setOnFinished(this::onSocialSnapshotAction);
        directTypingExpiry.setOnFinished(this::onDirectTypingHide);
        socialResizeHandle.setOnMousePressed(this::onSocialResizePressed);
        socialResizeHandle.setOnMouseDragged(this::onSocialResizeDragged);
        // OWNER is not offered. Owners change only through the owner invitation, acceptance and
        // self-demotion flows.
        memberRoleChoice.setItems(FXCollections.observableArrayList(
                MemberRole.GM, MemberRole.PLAYER, MemberRole.SCRIBE, MemberRole.SPECTATOR));
        memberRoleChoice.setValue(MemberRole.PLAYER);
        // The audience box offers only the two labels that liveAudience maps. Any other value
        // would be sent as EVERYONE.
        liveAudienceChoice.setItems(FXCollections.observableArrayList("Everyone", "DM team"));
        liveAudienceChoice.setValue("Everyone");
        buildVersionLabel.setText("MinoNor " + ClientBuildInfo.VERSION
                + " · Protocol v2 · server authoritative");
        // Both composer text and audience changes schedule a debounced offline snapshot, so the
        // draft survives restarts.
        liveComposer.textProperty().addListener(this::onOfflineDraftChanged);
        liveAudienceChoice.valueProperty().addListener(this::onOfflineNotesChanged);
        draftSaveDelay.setOnFinished(this::onOfflineSnapshotAction);
        memberNameColumn.setCellValueFactory(AppController::nameCellValue);
        memberRoleColumn.setCellValueFactory(AppController::roleCellValue);
        memberVersionColumn.setCellValueFactory(AppController::versionCellValue);
        // Campaign and character selection drive the workspace. onCampaignChanged filters out
        // selection changes caused by replacing list entries.
        campaignList.getSelectionModel().selectedItemProperty().addListener((observable, old, campaign) ->
                onCampaignChanged(observable, old, campaign));
        characterList.getSelectionModel().selectedItemProperty().addListener((observable, old, character) ->
                onCharacterChanged(observable, old, character));
        // With no session yet, this shows the sign-in gate. showHub(null) then hides every hub
        // until a campaign is chosen.
        renderWorkspaceState();
        showHub(null, "Home");
        setStatus(developmentToolsEnabled
                ? "Signed out. Continue with Antimatter Zone or open local development tools."
                : "Signed out. Continue securely with Antimatter Zone.");
    }

    private void installOverlayShell() {
        // Clearing the border pane's sides takes the rail and dock out of its layout. They are
        // added to rootStack after the content, hidden and unmanaged, so they float above it once
        // shown.
        applicationShell.setLeft(null);
        applicationShell.setRight(null);
        shellScrim.getStyleClass().add("shell-scrim");
        shellScrim.setVisible(false);
        shellScrim.setManaged(false);
        shellScrim.setFocusTraversable(false);
        // A click on the scrim closes both overlays through dismissShellOverlays.
        shellScrim.setOnMouseClicked(this::onOverlayMouseDown);
        navigationOverlay.setVisible(false);
        navigationOverlay.setManaged(false);
        utilityDock.setVisible(false);
        utilityDock.setManaged(false);
        StackPane.setAlignment(navigationOverlay, Pos.CENTER_LEFT);
        StackPane.setAlignment(utilityDock, Pos.CENTER_RIGHT);
        // Both overlays are inset 76 px from the top, 52 px from the bottom and 12 px from each
        // side.
        StackPane.setMargin(navigationOverlay, new Insets(76, 12, 52, 12));
        StackPane.setMargin(utilityDock, new Insets(76, 12, 52, 12));
        rootStack.getChildren().addAll(shellScrim, navigationOverlay, utilityDock);
    }

    private void attachShellOverlays() {
        // Re-adds only nodes that were detached, so repeated calls leave a single copy of each.
        // Added last, they sit above the shell.
        if (shellScrim.getParent() == null) rootStack.getChildren().add(shellScrim);
        if (navigationOverlay.getParent() == null) rootStack.getChildren().add(navigationOverlay);
        if (utilityDock.getParent() == null) rootStack.getChildren().add(utilityDock);
    }

    private void detachShellOverlays() {
        // Called while signed out so no overlay can cover the sign-in gate.
        rootStack.getChildren().removeAll(shellScrim, navigationOverlay, utilityDock);
    }

    private void installShellIcons() {
        // Each button gets an SVG icon. The campaigns and story buttons share one path, as do
        // community and world.
        setShellIcon(navigationButton, "M3 5 H21 M3 12 H21 M3 19 H21");
        setShellIcon(socialButton, "M8 11 A4 4 0 1 0 8 3 A4 4 0 1 0 8 11 "
                + "M2 21 C2 16 5 13 8 13 C11 13 14 16 14 21 "
                + "M17 11 A3 3 0 1 0 17 5 A3 3 0 1 0 17 11 M15 14 C19 13 22 16 22 20");
        setShellIcon(navHomeButton, "M3 11 L12 3 L21 11 V21 H15 V14 H9 V21 H3 Z");
        setShellIcon(navCampaignsButton, "M3 4 H10 C11 4 12 5 12 6 V21 C12 19 10 18 8 18 H3 Z "
                + "M21 4 H14 C13 4 12 5 12 6 V21 C12 19 14 18 16 18 H21 Z");
        setShellIcon(navCharactersButton, "M12 11 A4 4 0 1 0 12 3 A4 4 0 1 0 12 11 "
                + "M4 21 C4 16 7 13 12 13 C17 13 20 16 20 21");
        setShellIcon(navCommunityButton, "M12 22 A10 10 0 1 0 12 2 A10 10 0 1 0 12 22 "
                + "M2 12 H22 M12 2 C8 6 8 18 12 22 M12 2 C16 6 16 18 12 22");
        setShellIcon(navDashboardButton, "M3 3 H10 V10 H3 Z M14 3 H21 V10 H14 Z "
                + "M3 14 H10 V21 H3 Z M14 14 H21 V21 H14 Z");
        setShellIcon(navLiveButton, "M2 13 H6 L9 5 L13 20 L16 11 L18 13 H22");
        setShellIcon(navStoryButton, "M3 4 H10 C11 4 12 5 12 6 V21 C12 19 10 18 8 18 H3 Z "
                + "M21 4 H14 C13 4 12 5 12 6 V21 C12 19 14 18 16 18 H21 Z");
        setShellIcon(navWorldButton, "M12 22 A10 10 0 1 0 12 2 A10 10 0 1 0 12 22 "
                + "M2 12 H22 M12 2 C8 6 8 18 12 22 M12 2 C16 6 16 18 12 22");
        setShellIcon(navStudioButton, "M4 20 L10 14 M14 10 L20 4 M7 4 L20 17 L17 20 L4 7 Z");
    }

    private static void setShellIcon(Button button, String path) {
        var svg = new SVGPath();
        svg.setContent(path);
        svg.getStyleClass().add("shell-icon");
        button.setGraphic(svg);
        // The icon carries the shell-icon style class so CSS can style it, with a 10 px gap to the
        // text.
        button.setGraphicTextGap(10);
    }

    /** Starts protected sign-in once the update gate has passed. */
    void startAfterUpdateGate() {
        authGateStatus.setText("MinoNor is up to date. Secure sign-in is ready.");
        // storedSessionAvailable can throw, for example from the throwing store built by
        // productionRefreshStore. The gate then asks for a fresh sign-in instead of failing.
        try {
            if (productionAuth.storedSessionAvailable()) {
                authGateHeading.setText("Restoring your session");
                authGateStatus.setText("Checking your protected refresh session…");
            }
        } catch (RuntimeException unreadableSession) {
            authGateHeading.setText("Welcome to MinoNor");
            authGateStatus.setText("The protected session could not be read. Sign in again to replace it.");
        }
        // Deferred with runLater so focus moves after the current event handling finishes.
        Platform.runLater(signInAmzButton::requestFocus);
        // Called even after a read failure; restoreProductionSession has its own catch and status
        // message.
        restoreProductionSession();
    }

    @FXML
    private void openPrivacy() {
        openExternalPage("https://app-portal.example/privacy");
    }

    @FXML
    private void openSupport() {
        openExternalPage("https://app-portal.example/support");
    }

    private void openExternalPage(final String url) {
        // Browser support is checked on the FX thread, so a missing browser is reported at once.
        // The browse itself runs in browseOffFx, and its failures also reach showFailure.
        try {
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                throw new IllegalStateException("No system browser is available");
            }
            browseOffFx(java.net.URI.create(url), this::showFailure);
        } catch (Exception failure) {
            showFailure(failure);
        }
    }

    /** Desktop.browse needs GTK's lock, which the JavaFX thread holds on Linux: it runs on its own thread. */
    private static void browseOffFx(final URI address, final Consumer<Exception> failed) {
        // One virtual thread per launch. Failures are posted back to the FX thread before the
        // handler runs, so handlers may touch controls.
        Thread.ofVirtual().start(() -> {
            try {
                Desktop.getDesktop().browse(address);
            } catch (Exception failure) {
                Platform.runLater(() -> failed.accept(failure));
            }
        });
    }

    /** A browser that could not be opened ends the handoff it was opened for, and its polling. */
    private void browserFailed(final Exception failure) {
        // Stopping the poll and cancelling the pending handoff mean an abandoned browser sign-in
        // cannot complete later on its own.
        if (authenticationPoll != null) {
            authenticationPoll.stop();
        }
        productionAuth.cancelPending();
        showFailure(failure);
    }

    void attachAppearance(final Scene scene, final DesktopAppearanceManager appearanceManager) {
        // Called once the scene exists. It starts from the manager's current preferences and
        // applies them. The key filter then handles Escape and Ctrl shortcuts before focused
        // controls see the keys.
        this.scene = Objects.requireNonNull(scene, "scene");
        this.appearanceManager = Objects.requireNonNull(appearanceManager, "appearanceManager");
        uiPreferences = appearanceManager.current();
        appearanceManager.apply(scene);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onShellKeyPressed);
    }

    private void loadUiPreferences() {
        // Skipped while signed out. The server result goes through acceptUiPreferences like every
        // other preference change.
        if (profile == null || session == null) {
            return;
        }
        onFx(workspace.getUiPreferences(profile, session), this::acceptUiPreferences);
    }

    private void saveUiPreferences(final WorkspaceDtos.UiPreferencesUpdate update) {
        if (profile == null || session == null) {
            setStatus("Sign in before changing account-bound appearance.");
            return;
        }
        // The current version travels with the update, so a save based on stale preferences can be
        // refused. The answer replaces uiPreferences.
        onFx(workspace.updateUiPreferences(
                        profile, session, uiPreferences.version(), update),
                this::acceptUiPreferences);
    }

    private void acceptUiPreferences(final WorkspaceDtos.UiPreferences preferences) {
        uiPreferences = preferences;
        if (appearanceManager != null && scene != null && session != null) {
            try {
                // The encrypted cache is keyed by the signed-in user's id, so a session is
                // required. A cache write failure only changes the status; the synchronized
                // preferences are still applied to the scene.
                appearanceManager.acceptAuthorized(session.user().id(), preferences);
            } catch (RuntimeException cacheFailure) {
                setStatus("Appearance is synchronized, but its encrypted local cache could not be updated.");
            }
            appearanceManager.apply(scene);
        }
        // persist is false, so a layout received from the server is shown but not sent straight
        // back.
        applyDesktopLayout(preferences.desktopLayout().mode(), false);
    }

    @FXML
    private void showAppearanceManager() {
        // The dialog is built from uiPreferences each time. Save, Reset and Cancel are told apart
        // by their button data, with Reset marked LEFT.
        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("Appearance & accessibility");
        dialog.setHeaderText("Account-bound across MinoNor for Android and Windows");
        if (scene != null) {
            dialog.initOwner(scene.getWindow());
        }
        dialog.getDialogPane().getButtonTypes().addAll(
                new ButtonType("Save", ButtonBar.ButtonData.OK_DONE),
                new ButtonType("Reset", ButtonBar.ButtonData.LEFT),
                ButtonType.CANCEL);

        final ComboBox<WorkspaceDtos.ThemeMode> themeMode = new ComboBox<>(FXCollections.observableArrayList(
                WorkspaceDtos.ThemeMode.SYSTEM, WorkspaceDtos.ThemeMode.LIGHT, WorkspaceDtos.ThemeMode.DARK));
        themeMode.setValue(uiPreferences.themeMode());

        final ComboBox<String> accentMode = new ComboBox<>(FXCollections.observableArrayList(
                "sea-glass", "antique-gold", "violet", "azure", "emerald", "coral", "rose", "slate", "custom"));
        // A custom accent stores its colour in value, while presets store a key that matches an
        // entry in the accent list.
        final boolean isCustomAccent = uiPreferences.accent().kind() == WorkspaceDtos.AccentKind.CUSTOM;
        accentMode.setValue(isCustomAccent ? "custom" : uiPreferences.accent().value());

        // The custom field starts with the stored colour or a default. onCustomThemeChanged
        // enables it only while the accent choice is "custom".
        final TextField customAccent = new TextField(isCustomAccent
                ? uiPreferences.accent().value() : "#087D73");
        customAccent.setPromptText("#087D73");
        customAccent.setDisable(!isCustomAccent);
        accentMode.valueProperty().addListener((observable, oldValue, newValue) ->
                onCustomThemeChanged(customAccent, observable, oldValue, newValue));

        final ComboBox<WorkspaceDtos.DensityMode> density = new ComboBox<>(FXCollections.observableArrayList(
                WorkspaceDtos.DensityMode.COMFORTABLE, WorkspaceDtos.DensityMode.COMPACT));
        density.setValue(uiPreferences.density());

        final ComboBox<Integer> textScale = new ComboBox<>(FXCollections.observableArrayList(
                100, 110, 125, 150, 175, 200));
        textScale.setValue(uiPreferences.textScale());

        final ComboBox<WorkspaceDtos.ContrastMode> contrast = new ComboBox<>(FXCollections.observableArrayList(
                WorkspaceDtos.ContrastMode.STANDARD, WorkspaceDtos.ContrastMode.INCREASED));
        contrast.setValue(uiPreferences.contrast());

        final ComboBox<WorkspaceDtos.MotionMode> motion = new ComboBox<>(FXCollections.observableArrayList(
                WorkspaceDtos.MotionMode.SYSTEM, WorkspaceDtos.MotionMode.FULL, WorkspaceDtos.MotionMode.REDUCED));
        motion.setValue(uiPreferences.motion());

        final CheckBox appearOffline = new CheckBox("Appear offline in Social");
        appearOffline.setSelected(uiPreferences.appearOffline());
        appearOffline.setAccessibleHelp(
                "Hides global Online and Away presence without changing campaign permissions.");

        final Label preview = new Label("A clear workspace, your way\n"
                + "Narration, controls, and status remain distinct without relying on color.");
        preview.setWrapText(true);
        preview.getStyleClass().add("appearance-preview");

        final GridPane form = new GridPane();
        form.setHgap(12);
        form.setVgap(10);
        form.addRow(0, new Label("Theme"), themeMode);
        form.addRow(1, new Label("Accent"), accentMode);
        form.addRow(2, new Label("Custom accent"), customAccent);
        form.addRow(3, new Label("Layout density"), density);
        form.addRow(4, new Label("Text scale"), textScale);
        form.addRow(5, new Label("Contrast"), contrast);
        form.addRow(6, new Label("Motion"), motion);
        form.add(appearOffline, 1, 7);
        form.add(preview, 0, 8, 2, 1);
        GridPane.setHgrow(themeMode, Priority.ALWAYS);
        dialog.getDialogPane().setContent(form);

        // showAndWait blocks until the dialog closes. Each server call below goes through onFx,
        // and its result through acceptUiPreferences.
        dialog.showAndWait().ifPresent(response -> {
            if (response.getButtonData() == ButtonBar.ButtonData.LEFT) {
                // Reset sends only the current version, and the preferences that come back become
                // the new ones.
                onFx(workspace.resetUiPreferences(profile, session, uiPreferences.version()), this::acceptUiPreferences);
                return;
            }
            if (response.getButtonData() != ButtonBar.ButtonData.OK_DONE) {
                return;
            }
            try {
                // Custom colours are stripped and upper-cased, so " #087d73" becomes "#087D73".
                // Values the accent or update rejects surface as IllegalArgumentException and are
                // caught below.
                final WorkspaceDtos.UiAccent accent = "custom".equals(accentMode.getValue())
                        ? new WorkspaceDtos.UiAccent(
                                WorkspaceDtos.AccentKind.CUSTOM,
                                customAccent.getText().strip().toUpperCase(Locale.ROOT))
                        : new WorkspaceDtos.UiAccent(WorkspaceDtos.AccentKind.PRESET, accentMode.getValue());
                // Appearance fields come from the form, while ribbon, layout and appear-offline
                // keep or take their values. Navigation collapse and the Social drawer mode, tab
                // and width are sent as the fixed values written here.
                saveUiPreferences(new WorkspaceDtos.UiPreferencesUpdate(
                        themeMode.getValue(), accent, density.getValue(), textScale.getValue(),
                        contrast.getValue(), motion.getValue(), uiPreferences.ribbonCollapsed(),
                        uiPreferences.desktopLayout(), false, WorkspaceDtos.SocialDrawerMode.CLOSED,
                        WorkspaceDtos.SocialDrawerTab.PEOPLE, WorkspaceDtos.SocialDrawerWidth.STANDARD,
                        appearOffline.isSelected()));
            } catch (IllegalArgumentException rejected) {
                showMessage("Accent is not accessible",
                        "Use a six-digit RGB color that remains distinguishable in both light and dark themes.");
            }
        });
    }

    @FXML
    private void showCommandPalette() {
        // Only offered inside the signed-in shell. Ctrl+K reaches this through onShellKeyPressed.
        if (session == null || !applicationShell.isVisible()) {
            return;
        }
        // Every registered action is listed, disabled ones included; createPaletteCell marks those
        // as unavailable.
        final ObservableList<ClientActionRegistry.Action> actions =
                FXCollections.observableArrayList(ClientActionRegistry.all());
        final TextField filter = new TextField();
        filter.setPromptText("Search commands, destinations, maps, rolls, or settings");
        final ListView<ClientActionRegistry.Action> results = new ListView<>(actions);
        results.setPrefHeight(430);
        results.setPrefWidth(620);
        results.setAccessibleText("Available MinoNor commands");
        results.setCellFactory(this::createPaletteCell);

        // Each filter change replaces the list contents with ClientActionRegistry.search for the
        // new query.
        filter.textProperty().addListener(
                (observable, previousFilter, query) ->
                        onPaletteQueryChanged(actions, observable, previousFilter, query));

        final VBox palette = new VBox(
                10,
                new Label("Commands are filtered by your current role and session context."),
                filter,
                results);
        final Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("MinoNor command palette");
        dialog.setHeaderText("Go anywhere without leaving the keyboard");
        if (scene != null) {
            dialog.initOwner(scene.getWindow());
        }
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.getDialogPane().setContent(palette);
        dialog.getDialogPane().setPrefWidth(680);
        // Shared by double click and Enter. The availability check is repeated because the list
        // also shows unavailable actions.
        final Runnable executeSelection = () -> {
            final ClientActionRegistry.Action action = results.getSelectionModel().getSelectedItem();
            if (action == null) {
                return;
            }
            if (!commandEnabled(action)) {
                setStatus("That action is unavailable in your current role or session context.");
                return;
            }
            dialog.close();
            executeAction(action);
        };
        results.setOnMouseClicked(event -> onPaletteDoubleClick(executeSelection, event));
        results.setOnKeyPressed(event -> onPaletteEnter(executeSelection, event));
        dialog.setOnShown(event -> onPaletteDialogShown(filter, event));
        // show, not showAndWait. The dialog closes itself before running the chosen action.
        dialog.show();
    }

    private static ClientActionRegistry.Action findAction(final String id) {
        // Looks an action up by id. orElseThrow raises NoSuchElementException for an unregistered
        // id, so every id passed in from this class must exist in the registry.
        return ClientActionRegistry.all().stream()
                .filter(action -> action.id().equals(id))
                .findFirst()
                .orElseThrow();
    }

    private boolean commandEnabled(final ClientActionRegistry.Action action) {
        // Maps the hub's built-in role key to MemberRole, for example "gm" to GM. With no hub, or
        // an unknown key such as a custom role, the role is null.
        final MemberRole role = currentHub == null ? null : switch (currentHub.builtInRole()) {
            case "owner" -> MemberRole.OWNER;
            case "gm" -> MemberRole.GM;
            case "player" -> MemberRole.PLAYER;
            case "scribe" -> MemberRole.SCRIBE;
            case "spectator" -> MemberRole.SPECTATOR;
            default -> null;
        };
        // The registry decides from the role, whether a campaign is open and whether the hub
        // reports an active session.
        return action.enabled(
                role,
                currentCampaign != null,
                currentHub != null && currentHub.activeSession() != null);
    }

    private void executeAction(final ClientActionRegistry.Action action) {
        if (action == null || !commandEnabled(action)) {
            setStatus("That action is unavailable in your current role or session context.");
            return;
        }
        // Every command closes the navigation overlay first, without moving focus back to its
        // button.
        hideNavigationOverlay(false);
        switch (action.id()) {
            case "home.open" -> {
                campaignList.getSelectionModel().clearSelection();
                selectNavigationButton(navHomeButton);
            }
            case "live.open" -> showHub(liveView, "Live");
            case "campaign.overview" -> showHub(dashboardView, "Dashboard");
            case "campaign.story" -> showHub(storyView, "Story");
            // Several ids share a destination: map.reveal opens World, and character.open opens
            // Studio.
            case "campaign.world", "map.reveal" -> showHub(worldView, "World");
            case "campaign.access.manage" -> showHub(rosterView, "Campaign access");
            case "campaign.studio", "character.open" -> showHub(studioView, "Studio");
            case "appearance.open" -> showAppearanceManager();
            case "social.open" -> { showSocialTab(WorkspaceDtos.SocialDrawerTab.PEOPLE, false); showSocialDock(false); }
            case "community.browse" -> browseCommunity();
            // Composer commands open Live and seed a slash prefix for the user to finish; see
            // focusComposer.
            case "chat.post" -> focusComposer("");
            case "session.start" -> focusComposer("/start ");
            case "session.end" -> focusComposer("/end");
            case "roll.request" -> focusComposer("/roll ");
            case "sound.play" -> focusComposer("/sound ");
            // An id that the registry offers but this switch lacks fails here with
            // IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unsupported client action");
        }
    }

    private void focusComposer(final String seedText) {
        showHub(liveView, "Live");
        // An empty seed leaves the current composer text alone. Otherwise the seed replaces it and
        // the caret goes to its end, for example position 6 after "/roll ".
        if (!seedText.isEmpty()) {
            liveComposer.setText(seedText);
            liveComposer.positionCaret(seedText.length());
        }
        liveComposer.requestFocus();
    }

    @FXML
    private void openHome() {
        executeAction(findAction("home.open"));
    }

    @FXML
    private void openCampaigns() {
        hideNavigationOverlay(false);
        // Clearing the selection fires onCampaignChanged with null, which closes the open campaign
        // and returns to the library.
        campaignList.getSelectionModel().clearSelection();
        selectNavigationButton(navCampaignsButton);
        campaignList.requestFocus();
        contextActionTitle.setText("Campaigns");
    }

    @FXML
    private void openCharacters() {
        hideNavigationOverlay(false);
        if (currentCampaign != null) {
            showHub(studioView, "Studio");
            return;
        }
        if (campaigns.isEmpty()) {
            showMessage("No campaigns", "Create or join a campaign before opening its characters.");
            return;
        }
        // With no campaign open, the user picks one; the dialog starts on the first campaign in
        // the list.
        final ChoiceDialog<Campaign> dialog = new ChoiceDialog<>(campaigns.get(0), campaigns);
        dialog.setTitle("Open Characters");
        dialog.setHeaderText("Choose a campaign");
        dialog.showAndWait().ifPresent(selected -> {
            // Selecting runs selectCampaign, which shows Dashboard. Studio is therefore shown in a
            // later runLater so it replaces that view.
            campaignList.getSelectionModel().select(selected);
            Platform.runLater(() -> showHub(studioView, "Studio"));
        });
    }

    /**
     * Hub buttons go through executeAction so they pass the same availability checks as the
     * palette and shortcuts.
     */
    @FXML private void openLiveHub() { executeAction(findAction("live.open")); }

    @FXML private void openOverviewHub() { executeAction(findAction("campaign.overview")); }

    @FXML private void openStoryHub() { executeAction(findAction("campaign.story")); }

    @FXML private void openWorldHub() { executeAction(findAction("campaign.world")); }

    @FXML private void openPeopleHub() { executeAction(findAction("campaign.access.manage")); }

    @FXML private void openStudioHub() { executeAction(findAction("campaign.studio")); }

    @FXML
    private void usePrepareLayout() {
        applyDesktopLayout(WorkspaceDtos.DesktopLayoutMode.PREPARE, true);
    }

    @FXML
    private void useRunSessionLayout() {
        applyDesktopLayout(WorkspaceDtos.DesktopLayoutMode.RUN_SESSION, true);
    }

    @FXML
    private void useReviewLayout() {
        applyDesktopLayout(WorkspaceDtos.DesktopLayoutMode.REVIEW, true);
    }

    private void applyDesktopLayout(final WorkspaceDtos.DesktopLayoutMode mode, final boolean persist) {
        // Without an open campaign only the saved mode changes. CUSTOM opens Studio like PREPARE.
        if (currentCampaign != null) {
            switch (mode) {
                case PREPARE, CUSTOM -> showHub(studioView, "Studio");
                case RUN_SESSION -> showHub(liveView, "Live");
                case REVIEW -> showHub(storyView, "Story");
                default -> { }
            }
        }
        // The update is rebuilt from uiPreferences with only the layout replaced, using an empty
        // panel list.
        if (persist) {
            saveUiPreferences(new WorkspaceDtos.UiPreferencesUpdate(
                    uiPreferences.themeMode(), uiPreferences.accent(), uiPreferences.density(),
                    uiPreferences.textScale(), uiPreferences.contrast(), uiPreferences.motion(),
                    uiPreferences.ribbonCollapsed(), new WorkspaceDtos.DesktopLayout(mode, List.of()),
                    uiPreferences.navigationCollapsed(), uiPreferences.socialDrawerMode(),
                    uiPreferences.socialDrawerTab(), uiPreferences.socialDrawerWidth(),
                    uiPreferences.appearOffline()));
        }
    }

    private void showHub(final Node target, final String title) {
        // Exactly one hub ends up visible and managed. A null target, as at startup, hides all
        // six.
        for (final Node hub : List.of(dashboardView, liveView, storyView, worldView, rosterView, studioView)) {
            final boolean visible = hub == target;
            hub.setManaged(visible);
            hub.setVisible(visible);
        }
        // Roster has no rail button, so opening it leaves no button selected. The title still goes
        // to the context bar.
        selectNavigationButton(target == dashboardView ? navDashboardButton
                : target == liveView ? navLiveButton : target == storyView ? navStoryButton
                : target == worldView ? navWorldButton : target == studioView ? navStudioButton : null);
        if (contextActionTitle != null) {
            contextActionTitle.setText(title);
        }
    }

    private void selectNavigationButton(final Button selected) {
        for (final Button button : List.of(navHomeButton, navCampaignsButton, navCharactersButton,
                navCommunityButton, navDashboardButton, navLiveButton, navStoryButton,
                navWorldButton, navStudioButton)) {
            // Removes the selected style from every rail button and sets accessible help only on
            // the chosen one. A null choice leaves none selected.
            button.getStyleClass().remove("selected");
            button.setAccessibleHelp(button == selected ? "Selected destination" : "");
        }
        if (selected != null) {
            selected.getStyleClass().add("selected");
        }
    }

    /** Starts browser sign-in unless a server sign-out is still pending. */
    @FXML
    private void signInWithAmz() {
        // A pending server revocation blocks new sign-in until retryServerLogout succeeds.
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before starting a new session.");
            // The warning style is added after setStatus, because setStatus removes status-warning
            // and status-error.
            statusText.getStyleClass().add("status-warning");
            renderWorkspaceState();
            return;
        }
        // Baseline assurance with no follow-up action. MFA-gated actions go through
        // requireRecentMfa instead.
        beginProductionAuthentication(ProductionAuth.Assurance.BASELINE, null);
    }

    @FXML
    private void cancelPendingAccountDeletion() {
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before cancelling account deletion.");
            statusText.getStyleClass().add("status-warning");
            renderWorkspaceState();
            return;
        }
        // Deletion cancellation always targets the production profile, which becomes the active
        // profile here.
        final ServerProfile authentication = productionProfile();
        this.profile = authentication;
        // If a cancellation handoff is already running, it is polled at once instead of opening a
        // second browser flow.
        if (productionAuth.deletionCancellationPending()) {
            scheduleAuthenticationPoll(authentication, true, 0);
            return;
        }
        setStatus("Opening Antimatter Zone for recent MFA and account-deletion cancellation…");
        // The local return server is opened first so its address can go into the request. If
        // starting the challenge fails, the whenComplete below closes it.
        final ProductionAuth.DesktopReturnContext returnContext = prepareAuthReturn(authentication, true);
        final var challenge = productionAuth.beginDeletionCancellation(authentication, returnContext);
        challenge.whenComplete((launch, failure) -> {
            if (failure != null) {
                closeAuthReturn();
            }
        });
        // On success the browser opens off the FX thread and polling starts after two seconds. A
        // browser failure stops the poll and cancels the handoff.
        onFx(challenge, launch -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IllegalStateException("No system browser is available");
                }
                browseOffFx(launch.authorizationUrl(), this::browserFailed);
                scheduleAuthenticationPoll(authentication, true, 2);
                setStatus("Complete recent MFA in your browser to cancel account deletion.");
            } catch (Exception failure) {
                browserFailed(failure);
            }
        });
    }

    @FXML
    private void signOut() {
        // Any MFA follow-up is dropped so it cannot run after sign-out.
        afterMfa = null;
        if (authenticationPoll != null) {
            authenticationPoll.stop();
        }
        closeAuthReturn();
        // A production session, or an earlier revocation that has not gone through, must be revoked on the server.
        boolean serverSessionExists = productionSession || productionAuth.revocationPending();
        // Falls back to the production profile when none is set.
        ServerProfile activeProfile = profile == null ? productionProfile() : profile;
        // serverSessionExists and activeProfile are read before this call, because clearing resets
        // productionSession.
        clearLocalWorkspace();
        if (serverSessionExists) {
            retryServerLogout(activeProfile);
        } else {
            // Development sessions are only cleared locally, and any half-finished browser handoff
            // is cancelled.
            productionAuth.cancelPending();
            setStatus("Signed out of the local development workspace.");
        }
    }

    private void clearLocalWorkspace() {
        // Sockets close first; their generation bumps stop late callbacks from refilling the lists
        // cleared below.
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
        // Each store is cleared on its own, so one failure does not skip the other. A failure only
        // changes the status text.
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
        // Social state returns to the same unavailable defaults the fields start with.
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
        // An empty presence snapshot resets presence state before the visible list is cleared.
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of()));
        presenceList.getItems().clear();
        connectionBadge.setText("SIGNED OUT");
        connectionBadge.setAccessibleText("MinoNor connection status: signed out");
        connectionBadge.getStyleClass().remove("online");
        if (!connectionBadge.getStyleClass().contains("offline")) {
            connectionBadge.getStyleClass().add("offline");
        }
        // With the session gone, this swaps the shell for the sign-in gate and detaches the
        // overlays.
        renderWorkspaceState();
    }

    private void retryServerLogout(ServerProfile activeProfile) {
        // Reached from sign-out and at startup when an earlier revocation is still pending.
        // renderWorkspaceState reads revocationPending afterwards, so a revocation still pending
        // leaves a Retry sign out button.
        setStatus("Signed out locally. Revoking the server session…");
        renderWorkspaceState();
        // Matched by endOperation in the finally below, so the spinner stops even if rendering
        // throws.
        beginOperation();
        productionAuth.logout(activeProfile).whenComplete((ignored, failure) -> Platform.runLater(() -> {
            try {
                if (failure == null) {
                    setStatus("Signed out of MinoNor. The Antimatter Zone browser session is unchanged.");
                } else {
                    Throwable cause = unwrap(failure);
                    // Shows the cause's message, or its class name when it has none.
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
            // readProfile throws IllegalArgumentException for a malformed URL, caught below. The
            // profile is kept only after the server answers.
            ServerProfile candidate = readProfile();
            setStatus("Discovering development identities…");
            // The bootstrap secret is passed as a char array copied from the field.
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
            // Same profile handling as discovery. On success the secret field is cleared and
            // productionSession stays false, so production-only buttons remain disabled.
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
                // Startup order after sign-in: show the shell, poll notifications, load
                // preferences, open the Social socket, then load campaigns.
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
        // ready() shows a message while signed out.
        if (!ready()) {
            return;
        }
        TextInputDialog dialog = new TextInputDialog("The Glass Meridian");
        dialog.setTitle("New campaign");
        dialog.setHeaderText("Create an original, system-neutral campaign");
        dialog.setContentText("Campaign name");
        // Blank names are dropped. The request uses a fixed description, the freeform system key
        // and a tone setting.
        dialog.showAndWait().filter(name -> !name.isBlank()).ifPresent(name -> {
            ApiDtos.CreateCampaignRequest request = new ApiDtos.CreateCampaignRequest(
                    name.strip(),
                    "An original expedition across a fractured horizon.",
                    "minonor.freeform",
                    Map.of("tone", "luminous"));
            setStatus("Creating campaign…");
            onFx(durable.createCampaign(profile, session, request), created -> {
                // The new campaign goes to the top and is selected, which opens its workspace
                // through onCampaignChanged.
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
            // The expected version goes with the patch for a concurrency check. The captured
            // generation lets onFxWorkspace drop the result if another campaign is opened
            // meanwhile.
            Campaign expected = currentCampaign;
            int generation = workspaceGeneration;
            // Status is null here; archiveCampaign sends only the status. parseSystemData throws
            // ProtocolException for text it cannot read, which is caught below.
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
        // Already archived campaigns are skipped. The confirm dialog blocks until answered.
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
        // Production members join by invitation to an exact handle. The development branch below
        // adds discovered identities directly.
        if (productionSession) {
            TextInputDialog handlePrompt = new TextInputDialog();
            handlePrompt.setTitle("Invite campaign member");
            handlePrompt.setHeaderText("Enter the exact Antimatter Zone handle");
            handlePrompt.setContentText("Handle");
            // Handles are trimmed and lower-cased, so "  Wren " becomes "wren". Empty input is
            // dropped.
            handlePrompt.showAndWait().map(value -> value.trim().toLowerCase(java.util.Locale.ROOT))
                    .filter(handle -> !handle.isEmpty())
                    .ifPresent(handle -> {
                        Campaign expected = currentCampaign;
                        MemberRole memberRole = memberRoleChoice.getValue();
                        int generation = workspaceGeneration;
                        // If the handle matches a friend in an available social snapshot, the
                        // invitation kind is "friend", otherwise "exact_handle". The role key is
                        // the lower-case enum name, such as "player".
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
        // Only discovered identities that are not yet members are offered.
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
            // The campaign is read again after the dialog closes, since it could have changed
            // while the dialog was open.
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
        // Owners cannot be changed here. The selected member's version goes with the request.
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
            // Characters are refetched because removal unassigns the member's characters.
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
        // requireRecentMfa runs the action only once an MFA sign-in completes. workspaceGeneration
        // is read at that moment, not at the click, so the result is checked against the campaign
        // open then.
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
        // The id must parse as a UUID; promptUuid shows a message and yields empty otherwise.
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
        // Finds the caller's own owner membership. Nothing happens if the caller is not an owner
        // or no destination role is chosen.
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
        // Only archived campaigns in a production session can request deletion. The same message
        // appears for each failed condition.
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
        // Approve and cancel share the prompt and MFA flow and differ only in the transport call.
        // The status shows received over required approvals, for example "1/2 approvals".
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
        // Cancelling the save dialog returns null, and nothing is exported.
        File file = chooser.showSaveDialog(statusText.getScene().getWindow());
        if (file == null) {
            return;
        }
        try {
            // The file stream is opened here and handed to the transport. handle closes it
            // whatever the outcome.
            OutputStream output = Files.newOutputStream(file.toPath());
            onFx(platformTransport.exportAccount(profile, session, output)
                            .handle((ignored, failure) -> {
                                // A close failure is reported only when the export succeeded.
                                // Otherwise the export's own failure is rethrown so it is the one
                                // shown.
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
        // Once the server schedules deletion, the local refresh session and workspace are cleared,
        // which returns the UI to the sign-in gate.
        requireRecentMfa(() -> onFx(platformTransport.requestAccountDeletion(profile, session), deletion -> {
            productionAuth.clearLocalSession();
            clearLocalWorkspace();
            setStatus("Account deletion is scheduled for " + deletion.purgeAfter() + ".");
        }));
    }

    @FXML
    private void newCharacter() {
        // Clearing the selection fires onCharacterChanged with null. The fields and optimistic
        // state are also reset here, so the next save creates a new character.
        characterList.getSelectionModel().clearSelection();
        currentCharacter = null;
        optimisticCharacter = null;
        characterName.clear();
        characterNotes.clear();
        characterAssignee.setValue(null);
        // Seeds the system-data editor with a small JSON example.
        characterSystemData.setText("{\n  \"calling\": \"wayfinder\"\n}");
        hideConflict();
    }

    @FXML
    private void saveCharacter() {
        if (currentCampaign == null) {
            return;
        }
        try {
            // System data is parsed before branching, so unreadable JSON stops both create and
            // update.
            Map<String, Object> systemData = parseSystemData(characterSystemData.getText());
            CampaignMember assigned = characterAssignee.getValue();
            UUID assignedMemberId = assigned == null ? null : assigned.id();

            // No current character means create. The new one is selected, which goes through
            // selectCharacter.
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
        // Captures generation, campaign and the expected character so late responses can be
        // matched to this save.
        int generation = workspaceGeneration;
        UUID campaignId = currentCampaign.id();
        CampaignCharacter expected = currentCharacter;
        // Reuses the selected character's optimistic state, so a second save before the first
        // answers builds on the first edit.
        if (optimisticCharacter == null) {
            optimisticCharacter = new OptimisticState<>(expected);
        }
        OptimisticState<CampaignCharacter> pending = optimisticCharacter;
        // The optimistic copy keeps the prior id, version and timestamps; only assignee, name,
        // notes and system data change. begin returns the id later used to confirm or reject this
        // edit.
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
        // The edited copy replaces the list entry at once. replaceCharacter accepts it because its
        // version equals the stored one, for example v3 replacing v3.
        replaceCharacter(expected, pending.visible());
        optimisticCharacter = pending;
        // The patch is built against the captured version; see buildCharacterPatch.
        ApiDtos.PatchCharacterRequest request = buildCharacterPatch(
                expected, assignedMemberId, characterName.getText(), characterNotes.getText(), systemData);
        durable.updateCharacter(profile, session, campaignId, expected.id(), expected.version(), request)
                .whenComplete((saved, failure) -> Platform.runLater(() -> {
                    // Dropped when another campaign, another character or a fresh optimistic state
                    // has taken over since the save began.
                    if (!isCurrentCharacterOperation(generation, campaignId, expected.id(), pending)) {
                        return;
                    }
                    optimisticCharacter = pending;
                    if (failure == null) {
                        // On success the server copy, for example v4, replaces the optimistic v3
                        // copy in the list and becomes the current character.
                        CampaignCharacter rollback = currentCharacter;
                        pending.confirm(operationId, saved);
                        replaceCharacter(rollback, saved);
                        currentCharacter = saved;
                        setStatus("Character saved as v" + saved.version() + ".");
                        hideConflict();
                    } else if (unwrap(failure) instanceof TransportException transport
                            && transport.versionConflict()) {
                        // On a version conflict the latest copy is fetched. It becomes the current
                        // character and fills the form, and the banner says the draft was rolled
                        // back.
                        durable.getCharacter(profile, session, campaignId, expected.id())
                                .whenComplete((latest, latestFailure) -> Platform.runLater(() -> {
                                    if (!isCurrentCharacterOperation(generation, campaignId, expected.id(), pending)) {
                                        return;
                                    }
                                    optimisticCharacter = pending;
                                    // If the refetch also fails, the edit is rejected as a failure
                                    // and the error is shown.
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
                        // Any other failure rolls back to what the optimistic state now shows and
                        // repopulates the form from it.
                        CampaignCharacter rollback = currentCharacter;
                        pending.rejectFailure(operationId);
                        replaceCharacter(rollback, pending.visible());
                        currentCharacter = pending.visible();
                        populateCharacter(currentCharacter);
                        showFailure(failure);
                    }
                }));
    }

    /**
     * Name, notes and system data are always set. assignedMemberId is set only when it differs
     * from the expected character, so an unchanged assignment, null to null included, is left out
     * of the patch.
     */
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
        // The confirm dialog blocks before the campaign is read. The character's version goes with
        // the delete.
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
                    // On success the form is reset through newCharacter.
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
        // Blank titles are dropped. A title becomes a /start command, so "Harbor" is sent as
        // "/start Harbor".
        dialog.showAndWait()
                .map(String::strip)
                .filter(title -> !title.isEmpty())
                .ifPresent(title -> executeLiveCommand("/start " + title));
    }

    @FXML
    private void prepareLiveRoll() {
        // Seeds a d20 roll with the caret after it for editing.
        liveComposer.setText("/roll 1d20");
        liveComposer.requestFocus();
        liveComposer.positionCaret(liveComposer.getLength());
    }

    @FXML
    private void prepareLiveSound() {
        if (currentCampaign == null || !ready()) {
            return;
        }
        // Any visible audio cue may be chosen, not only the caller's own. Cancelling leaves
        // playback unchanged.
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
        // Needs an open campaign and a loaded hub, whose channel id the message is posted to.
        if (campaign == null || currentHub == null || !ready()) {
            return;
        }
        String text = liveComposer.getText().strip();
        if (text.isEmpty()) {
            showMessage("Message required", "Enter a campaign message or slash command.");
            return;
        }
        // Without a live socket the text is kept in the encrypted snapshot; it is not sent or
        // queued.
        if (!realtimeConnected) {
            persistOfflineSnapshot();
            showMessage("Reconnect required",
                    "The message remains an encrypted draft. Reconnect before sending it.");
            return;
        }
        // Slash text goes to the command endpoint; everything else is posted as in-character chat.
        if (text.startsWith("/")) {
            executeLiveCommand(text);
            return;
        }
        WorkspaceDtos.Audience audience = liveAudience();
        WorkspaceDtos.ChatItemCreate item = new WorkspaceDtos.ChatItemCreate(
                currentHub.campaignChannelId(), WorkspaceDtos.SemanticKind.IN_CHARACTER,
                text, audience, null, List.of());
        int generation = workspaceGeneration;
        // Each send carries a fresh random request key prefixed with desktop-.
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
        // After a command the hub is refreshed, because commands such as /start and /end change
        // the active session.
        onFxWorkspace(workspace.executeChatCommand(profile, session, campaign.id(),
                        "desktop-" + UUID.randomUUID(),
                        new WorkspaceDtos.ChatCommand(command, liveAudience())),
                generation, campaign.id(), item -> {
                    showPostedChatItem(item);
                    refreshCampaignHub(campaign, generation);
                });
    }

    private WorkspaceDtos.Audience liveAudience() {
        // Only EVERYONE and DM_TEAM are produced; the role and member lists stay empty.
        WorkspaceDtos.AudienceKind kind = "DM team".equals(liveAudienceChoice.getValue())
                ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE;
        return new WorkspaceDtos.Audience(kind, List.of(), List.of());
    }

    private void showPostedChatItem(WorkspaceDtos.ChatItem item) {
        // Clears the composer and shows the kind and text in the status label, with IN_CHARACTER
        // shown as "IN CHARACTER". The card is then appended and focus moves to the label.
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
                    // The server hub replaces any offline one, ending offline mode so durable
                    // actions can run once the socket is connected.
                    currentHub = hub;
                    offlineSnapshotActive = false;
                    liveFeedStatus.setText(hub.activeSession() == null
                            ? "No active session · use Start session or /start"
                            : "Active session · " + hub.activeSession().title());
                    liveFeedStatus.setAccessibleText(liveFeedStatus.getText());
                    // The hub is saved before the four feeds load, and each feed render saves
                    // again.
                    persistOfflineSnapshot();
                    // Chat, story, resources and inventory load in parallel with limits of 50, 50,
                    // 100 and 100. Each result is dropped if the campaign changed.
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
        // The cache takes the full page. appendChatItem then adds each item, keeping at most the
        // newest 50.
        chatCache = List.copyOf(items);
        liveFeedItems.getChildren().clear();
        // An empty page shows a placeholder and still writes the snapshot.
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
        // The style class follows the kind, for example feed-roll for ROLL, so each kind can be
        // styled on its own.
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
        // At most 50 cards stay on screen; the 51st append removes the oldest card.
        if (liveFeedItems.getChildren().size() > 50) {
            liveFeedItems.getChildren().remove(0);
        }
        // Any earlier copy with the same id is removed before appending, so an updated item moves
        // to the end. Only the last 50 are kept.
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
            // An empty timeline shows guidance for starting a session instead.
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
            // A session or scene with no end time counts as active.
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
                    // Positions are zero-based, so position 0 is shown as Scene 1.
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

    /**
     * Wraps a resource for choice dialogs, which display toString. The title plus the first eight
     * id characters keeps same-named resources apart.
     */
    private record ResourceChoice(WorkspaceResource resource) {
        @Override
        public String toString() {
            return resource.title() + " · " + shortId(resource.id());
        }
    }

    private void renderWorkspaceResources(List<WorkspaceResource> resources) {
        // The audio player is synchronized with the new list before the cards are rebuilt, so
        // playback follows the latest cue state.
        workspaceResourceCache = List.copyOf(resources);
        if (profile != null && session != null && currentCampaign != null) {
            audioPlayer.synchronize(profile, session, currentCampaign.id(), resources);
        }
        worldResourceItems.getChildren().clear();
        if (resources.isEmpty()) {
            Label empty = new Label("No visible campaign resources yet.");
            empty.getStyleClass().add("workspace-meta");
            worldResourceItems.getChildren().add(empty);
            persistOfflineSnapshot();
            return;
        }
        for (WorkspaceResource resource : resources) {
            VBox item = new VBox(4);
            item.getStyleClass().add("feed-item");
            Label type = new Label(resourceKindLabel(resource.kind()));
            type.getStyleClass().add("field-label");
            Label title = new Label(resource.title());
            title.setWrapText(true);
            Label meta = new Label(chatAudienceLabel(resource.audience().kind()) + " · version " + resource.version());
            meta.getStyleClass().add("workspace-meta");
            item.getChildren().addAll(type, title, meta);
            // Each kind adds its own summary and controls under the shared type, title and
            // audience rows.
            if (resource.kind() == ResourceKind.CHARACTER_SHEET) {
                CharacterSheetBody sheet = characterSheetBody(resource.body());
                // Numeric, text and boolean values are counted together as fields. A body that
                // does not convert shows a refresh hint instead.
                Label fields = new Label(sheet == null ? "Sheet data needs to be refreshed"
                        : (sheet.values().size() + sheet.textValues().size() + sheet.booleanValues().size())
                                + " fields · " + sheet.formulas().size() + " quick formulas · "
                                + sheet.currencies().size() + " currencies");
                fields.getStyleClass().add("workspace-meta");
                item.getChildren().add(fields);
                // A sheet can be edited by its owner member, or by an owner or GM.
                if (currentHub != null
                        && (resource.ownerMemberId().equals(currentHub.memberId()) || currentUserIsDm())) {
                    Button editSheet = new Button("Edit sheet");
                    editSheet.getStyleClass().add("secondary-button");
                    editSheet.setOnAction(event -> onEditCharacterSheet(resource, event));
                    item.getChildren().add(editSheet);
                }
            } else if (resource.kind() == ResourceKind.SCHEMA_TEMPLATE) {
                SchemaTemplateBody template = schemaTemplateBody(resource.body());
                Label fields = new Label(template == null ? "Template data needs to be refreshed"
                        : template.fields().size() + " typed fields");
                fields.getStyleClass().add("workspace-meta");
                item.getChildren().add(fields);
                // Only owners and GMs can edit templates.
                if (currentUserIsDm()) {
                    Button editTemplate = new Button("Edit template");
                    editTemplate.getStyleClass().add("secondary-button");
                    editTemplate.setOnAction(event -> onEditSchemaTemplate(resource, event));
                    item.getChildren().add(editTemplate);
                }
            } else if (resource.kind() == ResourceKind.MAP) {
                MapBody map = tacticalMapBody(resource);
                Label minimap = new Label(map == null ? "Map data needs to be refreshed"
                        : map.layers().size() + " layers · " + map.objects().size() + " objects · "
                                + map.initiative().size() + " in initiative");
                minimap.getStyleClass().add("workspace-meta");
                // Anyone may open a map; the dialog is told whether the caller is DM. The button
                // is disabled when the body does not convert.
                Button open = new Button(currentUserIsDm() ? "Open tactical map" : "View tactical map");
                open.getStyleClass().add("secondary-button");
                open.setMinHeight(48);
                open.setDisable(map == null);
                open.setAccessibleText(open.getText() + " " + resource.title());
                open.setOnAction(event -> openTacticalMap(resource));
                item.getChildren().addAll(minimap, open);
            } else if (resource.kind() == ResourceKind.AUDIO_CUE) {
                AudioCueBody cue = audioCueBody(resource);
                // No playback record counts as stopped. Volume and loop appear only when the body
                // converts.
                String playback = cue == null || cue.playback() == null ? "Stopped"
                        : switch (cue.playback().action()) {
                            case PLAY -> "Playing";
                            case PAUSE -> "Paused";
                            case STOP -> "Stopped";
                        };
                Label details = new Label(playback + (cue == null ? "" :
                        " · volume " + cue.volume() + "%" + (cue.loop() ? " · looping" : "")));
                details.getStyleClass().add("workspace-meta");
                item.getChildren().add(details);
                // Playback controls are offered to owners and GMs only.
                if (currentUserIsDm()) {
                    HBox controls = new HBox(8);
                    controls.getChildren().addAll(
                            audioButton("Play", resource, PlaybackAction.PLAY),
                            audioButton("Pause", resource, PlaybackAction.PAUSE),
                            audioButton("Stop", resource, PlaybackAction.STOP));
                    item.getChildren().add(controls);
                }
            }
            item.setAccessibleText(type.getText() + ". " + title.getText() + ". " + meta.getText());
            worldResourceItems.getChildren().add(item);
        }
        persistOfflineSnapshot();
    }

    private Button audioButton(String text, WorkspaceResource resource, PlaybackAction action) {
        Button button = new Button(text);
        button.getStyleClass().add(action == PlaybackAction.PLAY ? "primary-button" : "secondary-button");
        // Buttons are at least 48 by 48 px.
        button.setMinSize(48, 48);
        button.setAccessibleText(text + " synchronized audio cue " + resource.title());
        button.setOnAction(event -> updateAudioPlayback(resource, action));
        return button;
    }

    private void updateAudioPlayback(WorkspaceResource resource, PlaybackAction action) {
        Campaign campaign = currentCampaign;
        if (campaign == null || !ready()) return;
        AudioCueBody cue = audioCueBody(resource);
        if (cue == null) {
            showMessage("Invalid audio cue", "This cue cannot be controlled until its data is refreshed.");
            return;
        }
        // Position in milliseconds. PAUSE sends the current synchronized position, PLAY after a
        // pause resumes from the stored position, and every other case sends 0. A cue paused at
        // 42000 therefore resumes at 42000.
        int position = 0;
        if (cue.playback() != null) {
            if (action == PlaybackAction.PAUSE) {
                position = DesktopAudioCuePlayer.synchronizedPosition(cue.playback(), Instant.now());
            } else if (action == PlaybackAction.PLAY
                    && cue.playback().action() == PlaybackAction.PAUSE) {
                position = cue.playback().positionMs();
            }
        }
        // Positions are capped at one day.
        position = Math.min(86_400_000, position);
        final int expectedGeneration = workspaceGeneration;
        // The resource version goes with the command. On success only that resource is swapped in
        // the cached list, which is re-rendered.
        onFxWorkspace(workspace.updateAudioPlayback(profile, session, campaign.id(), resource.id(),
                "desktop-audio-" + UUID.randomUUID(), resource.version(),
                new AudioPlaybackCommand(action, position)), expectedGeneration, campaign.id(), updated -> {
                    renderWorkspaceResources(workspaceResourceCache.stream()
                            .map(item -> item.id().equals(updated.id()) ? updated : item)
                            .toList());
                    setStatus("Audio cue " + action.name().toLowerCase(java.util.Locale.ROOT) + ": "
                            + updated.title());
                });
    }

    private AudioCueBody audioCueBody(WorkspaceResource resource) {
        try {
            // Converts the untyped body. Jackson reports a mismatch as IllegalArgumentException,
            // and null tells callers the cue needs refreshing.
            return codec.mapper().convertValue(resource.body(), AudioCueBody.class);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private MapBody tacticalMapBody(WorkspaceResource resource) {
        try {
            // Same conversion rule as audioCueBody: null means the map body could not be read.
            return codec.mapper().convertValue(resource.body(), MapBody.class);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private void openTacticalMap(WorkspaceResource resource) {
        MapBody map = tacticalMapBody(resource);
        if (map == null) {
            showMessage("Invalid tactical map", "Refresh this map before opening it.");
            return;
        }
        // Maps without an upload open at once, with no background.
        if (map.uploadId() == null) {
            showTacticalMapDialog(resource, map, null);
            return;
        }
        Campaign campaign = currentCampaign;
        if (campaign == null || profile == null || session == null) return;
        Path download;
        try {
            // The background is downloaded to a temporary file. If none can be created, the map
            // still opens without it.
            download = Files.createTempFile("minonor-map-", ".image");
        } catch (IOException exception) {
            showMessage("Map background unavailable", "The map can still be opened without its background.");
            showTacticalMapDialog(resource, map, null);
            return;
        }
        final int expectedGeneration = workspaceGeneration;
        setStatus("Loading the protected map background…");
        // Downloads are capped at 100 MiB, that is 104,857,600 bytes.
        platformTransport.downloadImage(profile, session, campaign.id(), map.uploadId(), download, 100L * 1024L * 1024L)
                .whenComplete((downloadResource, error) -> Platform.runLater(() -> {
                    Image background = null;
                    try {
                        if (error == null) {
                            try (var input = Files.newInputStream(downloadResource.file())) {
                                // Decoded scaled to fit within 4096 by 4096, keeping the aspect
                                // ratio, with smoothing.
                                background = new Image(input, 4096, 4096, true, true);
                            }
                            // An image that failed, is empty, or exceeds 16,000,000 pixels is
                            // discarded, and the map opens without it. A full 4096 by 4096 result
                            // is 16,777,216 pixels and is therefore dropped.
                            if (background.isError() || background.getWidth() < 1
                                    || background.getHeight() < 1
                                    || background.getWidth() * background.getHeight() > 16_000_000) {
                                background = null;
                            }
                        }
                    } catch (IOException | IllegalArgumentException ignored) {
                        background = null;
                    } finally {
                        // The temporary file is deleted in every case, before the workspace check,
                        // so a stale result leaves no file behind.
                        try { Files.deleteIfExists(download); } catch (IOException ignored) { }
                    }
                    // The dialog opens only if the same campaign is still open.
                    if (!isCurrentWorkspace(expectedGeneration, campaign.id())) return;
                    if (background == null) {
                        setStatus("The protected map background could not be displayed; map tools remain available.");
                    } else {
                        setStatus("Map background loaded. Use Pan or the zoom controls to inspect it.");
                    }
                    showTacticalMapDialog(resource, map, background);
                }));
    }

    private void showTacticalMapDialog(WorkspaceResource resource, MapBody map, Image background) {
        // Passes a copy of the member list and a save callback that routes edits through
        // saveTacticalMap.
        new TacticalMapDialog(resource.title(), map, background, List.copyOf(members), currentUserIsDm(),
                updated -> saveTacticalMap(resource, updated)).show();
    }

    private void saveTacticalMap(WorkspaceResource resource, MapBody map) {
        Campaign campaign = currentCampaign;
        // Only owners and GMs can save, and only with a live workspace that is not offline.
        if (campaign == null || !currentUserIsDm() || !ready()) return;
        if (!durableWorkspaceReady("Map changes")) return;
        // The typed map body is turned back into a plain map for the patch.
        Map<String, Object> body = codec.mapper().convertValue(map, new TypeReference<Map<String, Object>>() {});
        final int expectedGeneration = workspaceGeneration;
        onFxWorkspace(workspace.updateResource(profile, session, campaign.id(), resource.id(),
                resource.version(), new WorkspaceResourcePatch(null, body, null)),
                expectedGeneration, campaign.id(), updated -> {
                    renderWorkspaceResources(workspaceResourceCache.stream()
                            .map(item -> item.id().equals(updated.id()) ? updated : item)
                            .toList());
                    setStatus("Tactical map synchronized at version " + updated.version() + ".");
                });
    }

    private void renderInventoryTransactions(InventoryTransactionList transactions) {
        inventoryTransactionCache = List.copyOf(transactions.items());
        inventoryTransactionItems.getChildren().clear();
        if (transactions.items().isEmpty()) {
            Label empty = new Label("No visible inventory requests yet.");
            empty.getStyleClass().add("workspace-meta");
            inventoryTransactionItems.getChildren().add(empty);
            persistOfflineSnapshot();
            return;
        }
        for (InventoryTransaction transaction : transactions.items()) {
            VBox item = new VBox(4);
            item.getStyleClass().add("feed-item");
            Label action = new Label(inventoryActionLabel(transaction.action()));
            action.getStyleClass().add("field-label");
            Label quantity = new Label("Quantity " + transaction.quantity() + " · "
                    + transaction.status().name().toLowerCase(java.util.Locale.ROOT));
            quantity.setWrapText(true);
            // Item and sheet are identified by the first eight id characters.
            Label resources = new Label("Item " + shortId(transaction.itemResourceId())
                    + " · sheet " + shortId(transaction.targetSheetId()));
            resources.getStyleClass().add("workspace-meta");
            item.getChildren().addAll(action, quantity, resources);
            if (transaction.decisionReason() != null) {
                Label reason = new Label("Decision: " + transaction.decisionReason());
                reason.setWrapText(true);
                reason.getStyleClass().add("workspace-meta");
                item.getChildren().add(reason);
            }
            // Pending requests show approve and reject buttons to owners and GMs only.
            if (transaction.status() == InventoryStatus.PENDING && currentUserIsDm()) {
                HBox actions = new HBox(8);
                Button approve = new Button("Approve");
                approve.getStyleClass().add("primary-button");
                approve.setOnAction(event -> decideInventoryTransaction(transaction, true));
                Button reject = new Button("Reject");
                reject.getStyleClass().add("secondary-button");
                reject.setOnAction(event -> decideInventoryTransaction(transaction, false));
                actions.getChildren().addAll(approve, reject);
                item.getChildren().add(actions);
            }
            item.setAccessibleText(inventoryActionLabel(transaction.action()) + ". Quantity "
                    + transaction.quantity() + ". Status "
                    + transaction.status().name().toLowerCase(java.util.Locale.ROOT) + ".");
            inventoryTransactionItems.getChildren().add(item);
        }
        persistOfflineSnapshot();
    }

    @FXML
    private void requestInventoryTransaction() {
        Campaign campaign = currentCampaign;
        // Nothing is queued; the request is refused while offline or disconnected.
        if (campaign == null || currentHub == null || !ready()) return;
        if (!durableWorkspaceReady("Inventory requests")) return;
        ChoiceDialog<InventoryAction> actionDialog = new ChoiceDialog<>(
                InventoryAction.PURCHASE, InventoryAction.values());
        actionDialog.setTitle("Inventory request");
        actionDialog.setHeaderText("Choose a server-audited inventory action");
        actionDialog.setContentText("Action");
        InventoryAction action = actionDialog.showAndWait().orElse(null);
        if (action == null) return;

        // Any visible item can be chosen. Target and source sheets are limited to the caller's own
        // sheets unless the caller is DM.
        WorkspaceResource item = chooseResource("Choose item", ResourceKind.ITEM, false);
        if (item == null) return;
        WorkspaceResource target = chooseResource("Choose target sheet", ResourceKind.CHARACTER_SHEET,
                !currentUserIsDm());
        if (target == null) return;
        WorkspaceResource source = null;
        // A source sheet is requested only for transfers, and a shop and currency only for
        // purchases. Other actions send null for them.
        if (action == InventoryAction.TRANSFER) {
            source = chooseResource("Choose source sheet", ResourceKind.CHARACTER_SHEET,
                    !currentUserIsDm());
            if (source == null) return;
        }
        WorkspaceResource shop = null;
        String currency = null;
        if (action == InventoryAction.PURCHASE) {
            shop = chooseResource("Choose shop", ResourceKind.SHOP, false);
            if (shop == null) return;
            TextInputDialog currencyDialog = new TextInputDialog("credits");
            currencyDialog.setTitle("Purchase currency");
            currencyDialog.setHeaderText("Enter the campaign-defined currency key");
            currencyDialog.setContentText("Currency");
            // A cancelled or blank currency aborts the request; the suggested key is credits.
            currency = currencyDialog.showAndWait().map(String::trim).orElse("");
            if (currency.isEmpty()) return;
        }
        TextInputDialog quantityDialog = new TextInputDialog("1");
        quantityDialog.setTitle("Inventory quantity");
        quantityDialog.setHeaderText("Enter a quantity from 1 to 1,000,000");
        quantityDialog.setContentText("Quantity");
        long quantity;
        try {
            // A cancelled dialog gives an empty string, which fails parsing and shows the same
            // invalid-quantity message.
            quantity = Long.parseLong(quantityDialog.showAndWait().orElse(""));
        } catch (NumberFormatException ignored) {
            showMessage("Invalid quantity", "Enter a whole number from 1 to 1,000,000.");
            return;
        }
        final InventoryTransactionCreate request;
        // The request constructor checks the combination, and its IllegalArgumentException message
        // is shown unchanged.
        try {
            request = new InventoryTransactionCreate(action, item.id(),
                    source == null ? null : source.id(), target.id(),
                    shop == null ? null : shop.id(), quantity, currency);
        } catch (IllegalArgumentException exception) {
            showMessage("Invalid inventory request", exception.getMessage());
            return;
        }
        final int expectedGeneration = workspaceGeneration;
        onFxWorkspace(workspace.requestInventoryTransaction(profile, session, campaign.id(),
                "desktop-inventory-" + UUID.randomUUID(), request), expectedGeneration, campaign.id(), created -> {
                    setStatus(inventoryActionLabel(created.action()) + " request is pending.");
                    // Only the inventory list is refreshed after a request.
                    refreshInventoryTransactions(campaign, expectedGeneration);
                });
    }

    private WorkspaceResource chooseResource(String title, ResourceKind kind, boolean ownOnly) {
        // Choices come from the cached resources of one kind; ownOnly keeps those owned by the
        // hub's member id. An empty result shows a message and returns null, and so does
        // cancelling.
        List<ResourceChoice> options = workspaceResourceCache.stream()
                .filter(resource -> resource.kind() == kind)
                .filter(resource -> !ownOnly || resource.ownerMemberId().equals(currentHub.memberId()))
                .map(ResourceChoice::new)
                .toList();
        if (options.isEmpty()) {
            showMessage("No eligible " + resourceKindLabel(kind).toLowerCase(java.util.Locale.ROOT),
                    "Create or reveal an eligible resource before making this request.");
            return null;
        }
        ChoiceDialog<ResourceChoice> dialog = new ChoiceDialog<>(options.get(0), options);
        dialog.setTitle(title);
        dialog.setHeaderText(title);
        dialog.setContentText("Resource");
        return dialog.showAndWait().map(ResourceChoice::resource).orElse(null);
    }

    private void decideInventoryTransaction(InventoryTransaction transaction, boolean approve) {
        Campaign campaign = currentCampaign;
        if (campaign == null || !currentUserIsDm()) return;
        if (!durableWorkspaceReady("Inventory decisions")) return;
        TextInputDialog reason = new TextInputDialog(approve
                ? "Reviewed against current campaign state." : "Request cannot be applied.");
        reason.setTitle(approve ? "Approve inventory request" : "Reject inventory request");
        reason.setHeaderText("Record an auditable decision reason");
        reason.setContentText("Reason");
        String value = reason.showAndWait().map(String::trim).orElse("");
        if (value.length() < 3) return;
        // Approval sends the cached version of every affected resource; rejection sends an empty
        // map.
        Map expectedVersions = approve ? inventoryVersions(transaction) : Map.of();
        // A resource missing from the cache makes inventoryVersions return null, and approval
        // waits for a refresh.
        if (approve && expectedVersions == null) {
            showMessage("Refresh required", "One or more affected resources are not visible in the current workspace. Refresh or reject safely.");
            return;
        }
        final int expectedGeneration = workspaceGeneration;
        WorkspaceDtos.InventoryTransactionDecision decision = new WorkspaceDtos.InventoryTransactionDecision(
                approve ? WorkspaceDtos.InventoryDecisionKind.APPROVE : WorkspaceDtos.InventoryDecisionKind.REJECT,
                value, expectedVersions == null ? Map.of() : expectedVersions);
        onFxWorkspace(workspace.decideInventoryTransaction(profile, session, campaign.id(),
                transaction.id(), decision), expectedGeneration, campaign.id(), decided -> {
                    setStatus("Inventory request " + decided.status().name().toLowerCase(java.util.Locale.ROOT) + ".");
                    // The whole hub is refreshed after a decision, since approval can change
                    // sheets and items as well as the request.
                    refreshCampaignHub(campaign, expectedGeneration);
                });
    }

    private Map<UUID, Long> inventoryVersions(WorkspaceDtos.InventoryTransaction entry) {
        // A LinkedHashSet lists an id once even if, say, source and target are the same sheet.
        // Source and shop are optional.
        Set<UUID> ids = new LinkedHashSet<>();
        ids.add(entry.itemResourceId());
        ids.add(entry.targetSheetId());
        if (entry.sourceSheetId() != null) ids.add(entry.sourceSheetId());
        if (entry.shopResourceId() != null) ids.add(entry.shopResourceId());
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (UUID id : ids) {
            var resource = workspaceResourceCache.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
            // One missing id makes the whole result null rather than a partial map.
            if (resource == null) return null;
            out.put(id, resource.version());
        }
        return Map.copyOf(out);
    }

    private void refreshInventoryTransactions(Campaign campaign, int generation) {
        onFxWorkspace(workspace.listInventoryTransactions(profile, session, campaign.id(), null, 100),
            generation, campaign.id(), this::renderInventoryTransactions);
    }

    private boolean currentUserIsDm() {
        // Owners and GMs count as DM. This depends on the loaded hub, so it is false until one
        // exists.
        return currentHub != null && ("owner".equals(currentHub.builtInRole()) || "gm".equals(currentHub.builtInRole()));
    }

    private static String inventoryActionLabel(WorkspaceDtos.InventoryAction action) {
        return switch (action) {
            case PURCHASE -> "Purchase";
            case AWARD -> "Award";
            case TRANSFER -> "Transfer";
            case EQUIP -> "Equip";
            case UNEQUIP -> "Unequip";
        };
    }

    private static String shortId(UUID id) {
        // First eight characters of the UUID text, which is its first hex group.
        return id.toString().substring(0, 8);
    }

    private static String resourceKindLabel(WorkspaceDtos.ResourceKind kind) {
        return switch (kind) {
            case CHAPTER -> "Chapter";
            case NOTE -> "Note";
            case HANDOUT -> "Handout";
            case SCHEMA_TEMPLATE -> "Sheet template";
            case CHARACTER_SHEET -> "Character sheet";
            case ITEM -> "Item";
            case SHOP -> "Shop";
            case LOOT_TABLE -> "Loot table";
            case MAP -> "Map";
            case ENCOUNTER -> "Encounter";
            case AUDIO_CUE -> "Audio cue";
        };
    }

    @FXML private void createWorkspaceResource() {
        Campaign campaign = currentCampaign; if (campaign == null || !ready()) return;
        if (!durableWorkspaceReady("Resource creation")) return;
        // Every kind is offered, with NOTE preselected.
        ChoiceDialog<WorkspaceDtos.ResourceKind> kinds = new ChoiceDialog<>(WorkspaceDtos.ResourceKind.NOTE, List.of(WorkspaceDtos.ResourceKind.values()));
        kinds.setTitle("Create campaign resource"); kinds.setHeaderText("Choose a system-neutral resource type"); kinds.setContentText("Type");
        WorkspaceDtos.ResourceKind kind = kinds.showAndWait().orElse(null); if (kind == null) return;
        // Audio cues are created only through uploads, because their body must name an upload.
        if (kind == WorkspaceDtos.ResourceKind.AUDIO_CUE) { showMessage("Upload audio first", "Audio cues must reference a validated campaign audio upload. Use Upload media."); return; }
        TextInputDialog title = new TextInputDialog(); title.setTitle("Create " + resourceKindLabel(kind)); title.setHeaderText("Name this campaign resource"); title.setContentText("Title");
        String resourceTitle = title.showAndWait().map(String::strip).orElse(""); if (resourceTitle.isEmpty()) { showMessage("Title required", "Enter a title before creating a resource."); return; }
        // Maps start from the default map body without a background; most other kinds start with
        // an empty body.
        Map<String, Object> body = kind == WorkspaceDtos.ResourceKind.MAP ? mapBody(null) : Map.of();
        if (kind == WorkspaceDtos.ResourceKind.CHARACTER_SHEET) {
            // Sheets and templates are built in their editors first, and cancelling either aborts
            // creation.
            var sheet = CharacterSheetEditorDialog.edit(resourceTitle, new WorkspaceDtos.CharacterSheetBody(null, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of(), List.of(), Map.of())).orElse(null);
            if (sheet == null) return;
            body = codec.mapper().convertValue(sheet, new TypeReference<>() {});
        } else if (kind == WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE) {
            // Templates start with one numeric core field as an example.
            var starter = new WorkspaceDtos.SheetFieldDefinition("agility", "Agility", "Core", 0, WorkspaceDtos.SheetFieldKind.NUMBER, 0L, null, null, null, true, true);
            var template = SchemaTemplateBuilderDialog.edit(resourceTitle, new WorkspaceDtos.SchemaTemplateBody(List.of(starter), Map.of())).orElse(null);
            if (template == null) return;
            body = codec.mapper().convertValue(template, new TypeReference<>() {});
        }
        ChoiceDialog<String> audience = new ChoiceDialog<>("Everyone", List.of("Everyone", "DM team")); audience.setTitle("Resource audience"); audience.setHeaderText("Choose who can discover this resource"); audience.setContentText("Audience");
        String selected = audience.showAndWait().orElse(null); if (selected == null) return;
        WorkspaceDtos.AudienceKind kindAudience = "DM team".equals(selected) ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE;
        WorkspaceDtos.WorkspaceResourceCreate create = new WorkspaceDtos.WorkspaceResourceCreate(kind, resourceTitle, body, new WorkspaceDtos.Audience(kindAudience, List.of(), List.of()));
        int generation = workspaceGeneration;
        onFxWorkspace(workspace.createResource(profile, session, campaign.id(), "desktop-resource-" + UUID.randomUUID(), create), generation, campaign.id(), created -> {
            // After creation the resource list is reloaded rather than the returned resource
            // inserted.
            onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100), generation, campaign.id(), loaded -> renderWorkspaceResources(loaded.items()));
            setStatus(resourceKindLabel(created.kind()) + " created."); });
    }

    private void editCharacterSheet(WorkspaceDtos.WorkspaceResource resource) {
        var sheet = characterSheetBody(resource.body());
        // A body that does not convert is never opened for editing.
        if (sheet == null) { showMessage("Sheet unavailable", "This sheet uses unsupported data and cannot be edited safely."); return; }
        CharacterSheetEditorDialog.edit(resource.title(), sheet).ifPresent(updated -> updateResourceBody(resource, updated, "Character sheet saved."));
    }

    private void editSchemaTemplate(WorkspaceDtos.WorkspaceResource resource) {
        var template = schemaTemplateBody(resource.body());
        if (template == null) { showMessage("Template unavailable", "This template uses unsupported data and cannot be edited safely."); return; }
        SchemaTemplateBuilderDialog.edit(resource.title(), template).ifPresent(updated -> updateResourceBody(resource, updated, "Sheet template saved."));
    }

    private void updateResourceBody(WorkspaceDtos.WorkspaceResource resource, Object body, String message) {
        Campaign campaign = currentCampaign; if (campaign == null) return;
        if (!durableWorkspaceReady("Resource edits")) return;
        // The typed body becomes a plain map and is sent with the resource's version. Only the
        // body is patched.
        Map<String, Object> value = codec.mapper().convertValue(body, new TypeReference<>() {});
        int generation = workspaceGeneration;
        onFxWorkspace(workspace.updateResource(profile, session, campaign.id(), resource.id(), resource.version(), new WorkspaceDtos.WorkspaceResourcePatch(null, value, null)), generation, campaign.id(), ignored -> {
            setStatus(message);
            onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100), generation, campaign.id(), loaded -> renderWorkspaceResources(loaded.items()));
        });
    }

    private WorkspaceDtos.CharacterSheetBody characterSheetBody(Map<String, Object> value) {
        // Null marks a body that does not convert, which callers treat as needing a refresh.
        try { return codec.mapper().convertValue(value, WorkspaceDtos.CharacterSheetBody.class); } catch (IllegalArgumentException ignored) { return null; }
    }

    private WorkspaceDtos.SchemaTemplateBody schemaTemplateBody(Map<String, Object> value) {
        try { return codec.mapper().convertValue(value, WorkspaceDtos.SchemaTemplateBody.class); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static Map<String, Object> uploadedResourceBody(WorkspaceDtos.ResourceKind kind, WorkspaceDtos.UploadSession uploaded) {
        // Maps get the default map body with the upload as background; audio cues get full volume
        // and no loop. Other kinds record upload id, file name, content type and declared size.
        if (kind == WorkspaceDtos.ResourceKind.MAP) return mapBody(uploaded.id());
        if (kind == WorkspaceDtos.ResourceKind.AUDIO_CUE) return Map.of("uploadId", uploaded.id().toString(), "volume", 100, "loop", false, "systemData", Map.of());
        return Map.of("uploadId", uploaded.id().toString(), "filename", uploaded.filename(), "contentType", uploaded.declaredContentType().wireValue(), "size", uploaded.declaredSize());
    }

    private static Map<String, Object> mapBody(UUID upload) {
        // A LinkedHashMap because uploadId may be null, which Map.of rejects. The result is made
        // unmodifiable.
        Map<String, Object> body = new LinkedHashMap<>();
        // Defaults are 1600 by 900 with a square grid of 64 px per cell and one unit per cell.
        body.put("uploadId", upload == null ? null : upload.toString()); body.put("width", 1600); body.put("height", 900);
        body.put("grid", Map.of("kind", "square", "sizePx", 64, "unitLabel", "units", "unitsPerCell", 1));
        // Five layers in order. The base layer is locked only when it shows an uploaded
        // background, and the GM notes layer is hidden from players.
        body.put("layers", List.of(mapLayer("Table view", "base", 0, true, upload != null), mapLayer("Tokens", "tokens", 1, true, false), mapLayer("Annotations", "annotations", 2, true, false), mapLayer("Fog of war", "fog", 3, true, false), mapLayer("GM notes", "gm", 4, false, false)));
        body.put("objects", List.of()); body.put("initiative", List.of()); body.put("systemData", Map.of()); return Collections.unmodifiableMap(body);
    }

    private static Map<String, Object> mapLayer(String name, String kind, int position, boolean players, boolean locked) {
        // Each call gives the layer a fresh time-ordered id.
        return Map.of("id", UuidV7.next().toString(), "name", name, "kind", kind, "position", position, "visibleToPlayers", players, "locked", locked);
    }

    private static Map<String, Long> sheetValues(Map<String, Object> body) {
        Map<String, Long> values = new LinkedHashMap<>();
        if (body.get("values") instanceof Map<?, ?> raw) raw.forEach((key, value) -> { if (key instanceof String label && value instanceof Number number) values.put(label, number.longValue()); });
        return values;
    }

    private static Map<String, String> sheetFormulas(Map<String, Object> body) {
        Map<String, String> formulas = new LinkedHashMap<>();
        if (body.get("formulas") instanceof Map<?, ?> raw) raw.forEach((key, value) -> { if (key instanceof String label && value instanceof String formula) formulas.put(label, formula); });
        return formulas;
    }

    private static String formatBindings(Map<String, ?> bindings) {
        return bindings.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(","));
    }

    /** Shows the upload file chooser; tests on headless toolkits, which have none, pick the file here. */
    static java.util.function.BiFunction<FileChooser, javafx.stage.Window, File> uploadChooser = FileChooser::showOpenDialog;

    @FXML private void uploadWorkspaceFile() {
        Campaign campaign = currentCampaign; if (campaign == null || !ready()) return;
        FileChooser chooser = new FileChooser(); chooser.setTitle("Upload safe campaign media");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("MinoNor media", "*.png", "*.jpg", "*.jpeg", "*.webp", "*.mp3", "*.ogg", "*.wav", "*.pdf", "*.txt", "*.md", "*.markdown"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        // The chooser goes through uploadChooser so it can be replaced where no native dialog
        // exists.
        File selected = uploadChooser.apply(chooser, statusText.getScene().getWindow()); if (selected == null) return;
        Path path = selected.toPath(); WorkspaceDtos.UploadContentType type; long size;
        // The type comes from the extension alone. The "All files" filter still lets other names
        // through, and uploadContentType rejects them.
        try { type = uploadContentType(selected.getName()); size = Files.size(path); }
        catch (IllegalArgumentException rejected) { showMessage("Upload type rejected", rejected.getMessage()); return; }
        catch (IOException rejected) { showMessage("Upload unavailable", "MinoNor could not read that file."); return; }
        // Size must be between 1 and 104,857,600 bytes (100 MiB).
        if (size < 1 || size > 100L * 1024 * 1024) { showMessage("Upload size rejected", "Choose a non-empty file no larger than 100 MiB."); return; }

        ChoiceDialog<String> audience = new ChoiceDialog<>("Everyone", List.of("Everyone", "DM team"));
        audience.setTitle("Upload audience"); audience.setHeaderText("Choose who may discover and download this file"); audience.setContentText("Audience");
        String selectedAudience = audience.showAndWait().orElse(null); if (selectedAudience == null) return;
        WorkspaceDtos.Audience destination = new WorkspaceDtos.Audience(
                "DM team".equals(selectedAudience) ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE, List.of(), List.of());
        // Audio becomes an audio cue and other documents a handout. Images ask whether they are a
        // handout or a map.
        WorkspaceDtos.ResourceKind resourceKind = resourceKindForUpload(type);
        if (type == WorkspaceDtos.UploadContentType.IMAGE_PNG || type == WorkspaceDtos.UploadContentType.IMAGE_JPEG || type == WorkspaceDtos.UploadContentType.IMAGE_WEBP) {
            ChoiceDialog<WorkspaceDtos.ResourceKind> purpose = new ChoiceDialog<>(WorkspaceDtos.ResourceKind.HANDOUT, List.of(WorkspaceDtos.ResourceKind.HANDOUT, WorkspaceDtos.ResourceKind.MAP));
            purpose.setTitle("Image purpose"); purpose.setHeaderText("Add this image as a handout or map"); purpose.setContentText("Purpose");
            resourceKind = purpose.showAndWait().orElse(null); if (resourceKind == null) return;
        }
        int generation = workspaceGeneration; WorkspaceDtos.ResourceKind selectedKind = resourceKind;
        // The pipeline hashes the file off the FX thread, initiates the upload with name, type,
        // size, digest and audience, transfers the bytes and creates the resource. A failure at
        // any step fails the whole future. The content supplier opens a new stream, so the file is
        // read again for the transfer.
        CompletableFuture<WorkspaceDtos.WorkspaceResource> work = CompletableFuture.supplyAsync(() -> digestSha256(path))
                .thenCompose(digest -> workspace.initiateUpload(profile, session, campaign.id(), "desktop-upload-" + UUID.randomUUID(),
                    new WorkspaceDtos.UploadInitiate(selected.getName(), type, size, digest, destination)))
                .thenCompose(uploaded -> workspace.transferUpload(profile, session, campaign.id(), uploaded.id(),
                    new WorkspaceTransport.UploadContent(size, () -> Files.newInputStream(path))))
                .thenCompose(uploaded -> {
                    // An upload the server did not mark ready fails with its rejection code, or
                    // with its status when there is none.
                    if (uploaded.status() != WorkspaceDtos.UploadStatus.READY) {
                        String reason = uploaded.rejectionCode() == null ? uploaded.status().name().toLowerCase(Locale.ROOT) : uploaded.rejectionCode().name().toLowerCase(Locale.ROOT);
                        return CompletableFuture.failedFuture(new IllegalStateException("Upload was not accepted: " + reason));
                    }
                    Map<String, Object> body = uploadedResourceBody(selectedKind, uploaded);
                    return workspace.createResource(profile, session, campaign.id(), "desktop-upload-resource-" + UUID.randomUUID(),
                            new WorkspaceDtos.WorkspaceResourceCreate(selectedKind, uploaded.filename(), body, destination));
                });
        setStatus("Validating and uploading " + selected.getName() + "\u2026");
        onFxWorkspace(work, generation, campaign.id(), resource -> {
            onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100), generation, campaign.id(), loaded -> renderWorkspaceResources(loaded.items()));
            setStatus(resourceKindLabel(resource.kind()) + " uploaded and ready.");
        });
    }

    private static WorkspaceDtos.UploadContentType uploadContentType(String filename) {
        // Matches the lower-cased file name, so "MAP.PNG" is PNG. Any other extension is rejected
        // with the list of accepted types.
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return WorkspaceDtos.UploadContentType.IMAGE_PNG;
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return WorkspaceDtos.UploadContentType.IMAGE_JPEG;
        if (lower.endsWith(".webp")) return WorkspaceDtos.UploadContentType.IMAGE_WEBP;
        if (lower.endsWith(".mp3")) return WorkspaceDtos.UploadContentType.AUDIO_MPEG;
        if (lower.endsWith(".ogg")) return WorkspaceDtos.UploadContentType.AUDIO_OGG;
        if (lower.endsWith(".wav")) return WorkspaceDtos.UploadContentType.AUDIO_WAV;
        if (lower.endsWith(".pdf")) return WorkspaceDtos.UploadContentType.APPLICATION_PDF;
        if (lower.endsWith(".md") || lower.endsWith(".markdown")) return WorkspaceDtos.UploadContentType.TEXT_MARKDOWN;
        if (lower.endsWith(".txt")) return WorkspaceDtos.UploadContentType.TEXT_PLAIN;
        throw new IllegalArgumentException("MinoNor accepts PNG, JPEG, WebP, MP3, OGG, WAV, PDF, plain text, and Markdown.");
    }

    private static WorkspaceDtos.ResourceKind resourceKindForUpload(WorkspaceDtos.UploadContentType type) {
        return switch (type) {
            // The default, HANDOUT, covers images, PDF and text.
            case AUDIO_MPEG, AUDIO_OGG, AUDIO_WAV -> WorkspaceDtos.ResourceKind.AUDIO_CUE;
            default -> WorkspaceDtos.ResourceKind.HANDOUT;
        };
    }

    private static String digestSha256(Path path) {
        // Reads in 64 KiB chunks and returns the SHA-256 digest as lower-case hex. Checked
        // exceptions are wrapped in CompletionException so the async pipeline fails with them.
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException error) { throw new CompletionException(error); }
    }

    private static String chatSemanticLabel(WorkspaceDtos.ChatItem item) {
        String base = switch (item.semanticKind()) {
            case NARRATION -> "Narration"; case IN_CHARACTER -> "In character"; case OOC -> "Out of character";
            // Rolls with a provenance kind are labelled as verified server rolls, and deleted
            // items get a suffix.
            case ROLL -> item.provenance().kind() == null ? "Roll" : "Verified server roll";
            case WHISPER -> "Whisper"; case LOOT -> "Loot"; case NOTE -> "Note"; case SYSTEM -> "System event"; case ACTION -> "Action";
        };
        return item.deletedAt() == null ? base : base + " · deleted";
    }

    private static String chatAudienceLabel(WorkspaceDtos.AudienceKind kind) {
        return switch (kind) { case EVERYONE -> "Everyone"; case DM_TEAM -> "DM team"; case ROLES -> "Selected roles"; case MEMBERS -> "Selected members"; case PERSONAL -> "Personal"; };
    }

    private CompletableFuture<?> loadCampaigns() {
        CompletableFuture<?> listed = onFx(durable.listCampaigns(profile, session), loaded -> {
            // Position of the open campaign in the new list, or -1.
            int open = currentCampaign == null ? -1 : loaded.stream().map(Campaign::id).toList().indexOf(currentCampaign.id());
            // While the open campaign is still listed, selection events from setAll are ignored
            // and its workspace stays. If it vanished, they go through and close it.
            replacingCampaigns = open >= 0;
            campaigns.setAll(loaded);
            replacingCampaigns = false;
            renderWorkspaceState();
            // Reselects the open campaign at its new index, or the first campaign when none was
            // open.
            if (!loaded.isEmpty()) campaignList.getSelectionModel().select(Math.max(open, 0));
            applyDesktopLayout(uiPreferences.desktopLayout().mode(), false);
            setStatus(loaded.isEmpty() ? "No campaigns yet." : "Campaigns synchronized.");
        });
        // The social snapshot, inbox and community admin status load in parallel with the campaign
        // list.
        onFx(workspace.getSocialSnapshot(profile, session), this::renderSocialSnapshot);
        refreshGlobalSocial();
        onFx(workspace.getAdvancedStatus(profile, session), status -> {
            communityAdminButton.setManaged(status.available());
            communityAdminButton.setVisible(status.available());
        });
        // Only the campaign list future is returned; sign-in completion waits on it.
        return listed;
    }

    @FXML private void browseCommunity() {
        if (!ready()) return;
        hideNavigationOverlay(false);
        selectNavigationButton(navCommunityButton);
        var filters = new TextInputDialog();
        filters.setTitle("Community library");
        filters.setHeaderText("Browse immutable approved resources");
        filters.setContentText("Optional search");
        // Cancel aborts; an empty search is sent as an empty query.
        var query = filters.showAndWait().map(String::strip).orElse(null);
        if (query == null) return;
        // The public listing is requested with the profile only, without the session.
        onFx(workspace.listPublicCommunity(profile, query, null, 50), page -> {
            var choices = page.items().stream().map(PublicCommunityChoice::new).toList();
            if (choices.isEmpty()) {
                showMessage("Community library", "No approved resources match that search.");
                return;
            }
            var choice = new ChoiceDialog<>(choices.get(0), choices);
            choice.setTitle("Community library");
            choice.setHeaderText("Approved, immutable resources");
            choice.setContentText("Resource");
            choice.showAndWait().ifPresent(selected -> {
                var report = new ButtonType("Report resource");
                var details = new Alert(Alert.AlertType.INFORMATION,
                        selected.entry().summary() + "\n\nVersion " + selected.entry().version()
                                + " · SHA-256 " + selected.entry().contentDigest(), report, ButtonType.CLOSE);
                details.setTitle(selected.entry().title());
                details.setHeaderText("Immutable approved resource");
                // The report button in the details dialog starts reportCommunityEntry.
                if (details.showAndWait().orElse(ButtonType.CLOSE) == report) {
                    reportCommunityEntry(selected.entry());
                }
            });
        });
    }

    private void reportCommunityEntry(WorkspaceDtos.PublicCommunityEntry entry) {
        if (!durableWorkspaceReady("Community report")) return;
        var category = new ChoiceDialog<>(WorkspaceDtos.CommunityReportCategory.OTHER,
                WorkspaceDtos.CommunityReportCategory.values());
        category.setTitle("Report community resource");
        category.setHeaderText("Reports are private to the curation team");
        category.setContentText("Category");
        var selected = category.showAndWait().orElse(null);
        if (selected == null) return;
        var details = new TextInputDialog();
        details.setTitle("Report details");
        details.setHeaderText("Describe the rights, safety, malware, or privacy concern");
        details.setContentText("Details");
        var text = details.showAndWait().map(String::strip).orElse("");
        // Details shorter than ten characters are refused.
        if (text.length() < 10) {
            showMessage("Details required", "Enter at least ten characters.");
            return;
        }
        onFx(workspace.reportCommunityEntry(profile, session, entry.id(),
                        new WorkspaceDtos.CommunityReportCreate(selected, text)),
                report -> setStatus("Community report submitted · " + shortId(report.id()) + "."));
    }

    @FXML private void publishCommunityResource() {
        if (!ready() || !durableWorkspaceReady("Community publication")) return;
        // Only kinds with a community type are offered; see communityType.
        var eligible = workspaceResourceCache.stream()
                .filter(resource -> communityType(resource.kind()) != null).map(ResourceChoice::new).toList();
        if (eligible.isEmpty()) {
            showMessage("Nothing to publish", "Create an item, shop, loot table, map, sheet template, encounter, or handout first.");
            return;
        }
        var resourceChoice = new ChoiceDialog<>(eligible.get(0), eligible);
        resourceChoice.setTitle("Publish to community");
        resourceChoice.setHeaderText("Choose an original system-neutral resource");
        resourceChoice.setContentText("Resource");
        var selected = resourceChoice.showAndWait().orElse(null);
        if (selected == null) return;
        var summary = new TextInputDialog();
        summary.setTitle("Community summary");
        summary.setHeaderText("Describe the resource without campaign spoilers");
        summary.setContentText("Summary");
        var summaryText = summary.showAndWait().map(String::strip).orElse("");
        if (summaryText.length() < 10) { showMessage("Summary required", "Enter at least ten characters."); return; }
        var source = new TextInputDialog("I created every part of this resource.");
        source.setTitle("Rights attestation");
        source.setHeaderText("Confirm the source and your authority to publish");
        source.setContentText("Source statement");
        var sourceText = source.showAndWait().map(String::strip).orElse("");
        // Source statements under ten characters, or license statements under three, abort without
        // a message.
        if (sourceText.length() < 10) return;
        var license = new TextInputDialog("Permission granted for MinoNor community publication.");
        license.setTitle("Publication permission");
        license.setHeaderText("State the publication permission");
        license.setContentText("License statement");
        var licenseText = license.showAndWait().map(String::strip).orElse("");
        if (licenseText.length() < 3) return;
        var resource = selected.resource();
        // The manifest embeds the resource's current body and its lower-case kind name.
        var manifest = Map.<String, Object>of(
                "description", summaryText,
                "tags", List.of(),
                "systemData", Map.of("sourceKind", resource.kind().name().toLowerCase(Locale.ROOT),
                        "body", resource.body()));
        // New submissions are sent in English at version 1.0.0, with the rights attestation
        // confirmed.
        var submission = new WorkspaceDtos.CommunitySubmission(resource.title(), summaryText,
                communityType(resource.kind()), "en", "", "1.0.0", manifest,
                new WorkspaceDtos.RightsAttestation(true, sourceText, licenseText));
        onFx(workspace.submitCommunityEntry(profile, session, submission),
                entry -> setStatus("Community submission sent for review · " + shortId(entry.id()) + "."));
    }

    @FXML private void showMyCommunitySubmissions() {
        if (!ready()) return;
        onFx(workspace.listMyCommunitySubmissions(profile, session, 100), page -> {
            var choices = page.items().stream().map(CommunityChoice::new).toList();
            if (choices.isEmpty()) {
                showMessage("My submissions", "You have not submitted a community resource yet.");
                return;
            }
            var choice = new ChoiceDialog<>(choices.get(0), choices);
            choice.setTitle("My community submissions");
            choice.setHeaderText("Publication and review state are shown independently");
            choice.setContentText("Submission");
            var selected = choice.showAndWait().orElse(null);
            if (selected == null) return;
            var correction = new ButtonType("Submit correction");
            var details = new Alert(Alert.AlertType.INFORMATION,
                    selected.entry().summary() + "\n\nSubmission version " + selected.entry().submissionVersion(),
                    correction, ButtonType.CLOSE);
            details.setTitle(selected.entry().title());
            details.setHeaderText(selected.toString());
            if (details.showAndWait().orElse(ButtonType.CLOSE) == correction) {
                reviseCommunityResource(selected.entry());
            }
        });
    }

    private void reviseCommunityResource(WorkspaceDtos.CommunityEntry existing) {
        if (!durableWorkspaceReady("Community correction")) return;
        var eligible = workspaceResourceCache.stream()
                .filter(resource -> communityType(resource.kind()) != null).map(ResourceChoice::new).toList();
        if (eligible.isEmpty()) {
            showMessage("Nothing to revise from", "Create or open the corrected campaign resource first.");
            return;
        }
        var resourceChoice = new ChoiceDialog<>(eligible.get(0), eligible);
        resourceChoice.setTitle("Submit correction");
        resourceChoice.setHeaderText("Choose the corrected original resource");
        resourceChoice.setContentText("Resource");
        var selected = resourceChoice.showAndWait().orElse(null);
        if (selected == null) return;
        // Suggests the next patch version, so an existing 1.0.0 proposes 1.0.1.
        var version = new TextInputDialog(nextPatchVersion(existing.submissionVersion()));
        version.setTitle("Correction version");
        version.setHeaderText("Approved versions are immutable");
        version.setContentText("Semantic version");
        var semanticVersion = version.showAndWait().map(String::strip).orElse("");
        // Accepts only three dot-separated numbers without leading zeros: 1.1.2 passes, while
        // 01.1.2 and 1.1 fail.
        if (!semanticVersion.matches("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$")) {
            showMessage("Version required", "Enter a semantic version such as 1.1.2."); return;
        }
        var summary = new TextInputDialog(existing.summary());
        summary.setTitle("Correction summary");
        summary.setContentText("Spoiler-safe summary");
        var summaryText = summary.showAndWait().map(String::strip).orElse("");
        if (summaryText.length() < 10) return;
        var source = new TextInputDialog("I created every part of this correction.");
        source.setTitle("Rights attestation");
        source.setContentText("Source statement");
        var sourceText = source.showAndWait().map(String::strip).orElse("");
        if (sourceText.length() < 10) return;
        var license = new TextInputDialog("Permission granted for MinoNor community publication.");
        license.setTitle("Publication permission");
        license.setContentText("License statement");
        var licenseText = license.showAndWait().map(String::strip).orElse("");
        if (licenseText.length() < 3) return;
        var resource = selected.resource();
        var manifest = Map.<String, Object>of("description", summaryText, "tags", List.of(),
                "systemData", Map.of("sourceKind", resource.kind().name().toLowerCase(Locale.ROOT),
                        "body", resource.body()));
        var submission = new WorkspaceDtos.CommunitySubmission(resource.title(), summaryText,
                communityType(resource.kind()), "en", "", semanticVersion, manifest,
                new WorkspaceDtos.RightsAttestation(true, sourceText, licenseText));
        onFx(workspace.reviseCommunityEntry(profile, session, existing.id(), submission),
                revised -> setStatus("Community correction sent for review · v" + revised.submissionVersion() + "."));
    }

    private static String nextPatchVersion(String version) {
        // Adds one to the third part. Text with fewer than three parts, or a third part that is
        // not an int, such as "2.3", falls back to 1.1.2.
        var parts = version.split("\\.");
        try {
            return parts[0] + "." + parts[1] + "." + (Integer.parseInt(parts[2]) + 1);
        } catch (RuntimeException ignored) {
            return "1.1.2";
        }
    }

    @FXML private void reviewCommunityQueue() {
        if (!ready()) return;
        var queues = new ChoiceDialog<>("Submission queue",
                List.of("Submission queue", "Community reports", "Direct-message reports"));
        queues.setTitle("Community administration");
        queues.setHeaderText("Current AZAS administrator status is checked before loading");
        queues.setContentText("Queue");
        var selectedQueue = queues.showAndWait().orElse(null);
        if (selectedQueue == null) return;
        // The two report queues have their own flows; the submission queue is the default.
        if ("Community reports".equals(selectedQueue)) { reviewCommunityReports(); return; }
        if ("Direct-message reports".equals(selectedQueue)) { reviewDirectMessageReports(); return; }
        onFx(workspace.listCommunityReviewQueue(profile, session, 100), page -> {
            var choices = page.items().stream().map(CommunityChoice::new).toList();
            if (choices.isEmpty()) {
                showMessage("Community review", "No entries are awaiting or retaining curation state.");
                return;
            }
            var choice = new ChoiceDialog<>(choices.get(0), choices);
            choice.setTitle("Community review");
            choice.setHeaderText("Current AZAS administrator status is rechecked for every action");
            choice.setContentText("Entry");
            var selected = choice.showAndWait().orElse(null);
            if (selected == null) return;
            var actions = new ChoiceDialog<>(WorkspaceDtos.CommunityCurationAction.APPROVE,
                    WorkspaceDtos.CommunityCurationAction.values());
            actions.setTitle("Curation action");
            actions.setContentText("Action");
            var action = actions.showAndWait().orElse(null);
            if (action == null) return;
            var reason = new TextInputDialog();
            reason.setTitle("Curation reason");
            reason.setHeaderText("This reason is retained in the audit history");
            reason.setContentText("Reason");
            var reasonText = reason.showAndWait().map(String::strip).orElse("");
            // Curation reasons need ten characters, and the action runs only after MFA.
            if (reasonText.length() < 10) return;
            requireRecentMfa(() -> onFx(workspace.curateCommunityEntry(profile, session, selected.entry().id(),
                            new WorkspaceDtos.CommunityCuration(action, reasonText)),
                    updated -> setStatus("Community entry " + updated.publicationStatus().name()
                            .toLowerCase(Locale.ROOT) + ".")));
        });
    }

    private void reviewCommunityReports() {
        onFx(workspace.listCommunityReports(profile, session, null, 100), page -> {
            var choices = page.items().stream().map(CommunityReportChoice::new).toList();
            if (choices.isEmpty()) {
                showMessage("Community reports", "No community reports are available.");
                return;
            }
            var selector = new ChoiceDialog<>(choices.get(0), choices);
            selector.setTitle("Community reports");
            selector.setHeaderText("Report details are private to the curation team");
            selector.setContentText("Report");
            var selected = selector.showAndWait().orElse(null);
            if (selected == null) return;
            // Reports already resolved or dismissed are shown read-only with their decision.
            if (Set.of("resolved", "dismissed").contains(selected.report().status())) {
                showMessage("Report " + selected.report().status(),
                        selected.report().details() + "\n\nDecision: " + selected.report().resolutionReason());
                return;
            }
            // Open reports may also be moved to review; others can only be resolved or dismissed.
            var actions = "open".equals(selected.report().status())
                    ? List.of(WorkspaceDtos.CommunityReportDecisionAction.REVIEW,
                    WorkspaceDtos.CommunityReportDecisionAction.RESOLVE,
                    WorkspaceDtos.CommunityReportDecisionAction.DISMISS)
                    : List.of(WorkspaceDtos.CommunityReportDecisionAction.RESOLVE,
                    WorkspaceDtos.CommunityReportDecisionAction.DISMISS);
            var actionChoice = new ChoiceDialog<>(actions.get(0), actions);
            actionChoice.setTitle("Report decision");
            actionChoice.setHeaderText(selected.report().details());
            actionChoice.setContentText("Action");
            var action = actionChoice.showAndWait().orElse(null);
            if (action == null) return;
            var reason = new TextInputDialog();
            reason.setTitle("Audited decision reason");
            reason.setContentText("Reason");
            var reasonText = reason.showAndWait().map(String::strip).orElse("");
            if (reasonText.length() < 10) return;
            requireRecentMfa(() -> onFx(workspace.decideCommunityReport(profile, session, selected.report().id(),
                            new WorkspaceDtos.CommunityReportDecision(action, reasonText)),
                    updated -> setStatus("Community report is now " + updated.status() + ".")));
        });
    }

    private void reviewDirectMessageReports() {
        // Here MFA comes before even listing the reports; the other queues ask for it only when
        // deciding.
        requireRecentMfa(() -> onFx(workspace.listDirectReports(profile, session, 100), page -> {
            var choices = page.items().stream().map(DirectReportChoice::new).toList();
            if (choices.isEmpty()) {
                showMessage("Direct-message reports", "No direct-message reports are available.");
                return;
            }
            var choice = new ChoiceDialog<>(choices.get(0), choices);
            choice.setTitle("Direct-message reports");
            choice.setHeaderText("Only the messages explicitly submitted as evidence are available");
            choice.setContentText("Report");
            var selected = choice.showAndWait().orElse(null);
            if (selected == null) return;
            var report = selected.report();
            // Each evidence item shows its time and content, or a deleted marker, plus an
            // attachment count when there are attachments.
            var evidence = report.evidence().stream()
                    .map(item -> "• " + item.snapshot().createdAt() + "\n" + (item.snapshot().deletedAt() == null
                            ? item.snapshot().content() : "[Message deleted]") + (item.snapshot().attachments().isEmpty()
                            ? "" : "\nAttachments: " + item.snapshot().attachments().size()))
                    .collect(Collectors.joining("\n\n"));
            var header = report.reason() + "\n\nSelected evidence\n"
                    + (evidence.isEmpty() ? "No retained evidence." : evidence);
            if (report.status() == WorkspaceDtos.DirectReportStatus.RESOLVED
                    || report.status() == WorkspaceDtos.DirectReportStatus.DISMISSED) {
                showMessage("Report " + report.status().name().toLowerCase(Locale.ROOT),
                        header + "\n\nDecision: " + report.decisionReason());
                return;
            }
            var decisions = new ChoiceDialog<>(WorkspaceDtos.DirectReportStatus.REVIEWING,
                    WorkspaceDtos.DirectReportStatus.REVIEWING, WorkspaceDtos.DirectReportStatus.RESOLVED,
                    WorkspaceDtos.DirectReportStatus.DISMISSED);
            decisions.setTitle("Direct-message report");
            decisions.setHeaderText(header);
            decisions.setContentText("Decision");
            var status = decisions.showAndWait().orElse(null);
            if (status == null) return;
            var reason = new TextInputDialog();
            reason.setTitle("Audited decision reason");
            reason.setContentText("Reason");
            var reasonText = reason.showAndWait().map(String::strip).orElse("");
            if (reasonText.length() < 3) return;
            // The report version goes with the decision; the reason needs three characters.
            requireRecentMfa(() -> onFx(workspace.decideDirectReport(profile, session, report.id(),
                            report.version(), new WorkspaceDtos.DirectReportDecision(status, reasonText)),
                    updated -> setStatus("Direct-message report is now "
                            + updated.status().name().toLowerCase(Locale.ROOT) + ".")));
        }));
    }

    // Community content type for a workspace resource kind, or null when the kind cannot be published.
    private static WorkspaceDtos.CommunityContentType communityType(WorkspaceDtos.ResourceKind kind) {
        return switch (kind) {
            case ITEM -> WorkspaceDtos.CommunityContentType.ITEM;
            case SHOP -> WorkspaceDtos.CommunityContentType.SHOP;
            case LOOT_TABLE -> WorkspaceDtos.CommunityContentType.LOOT_TABLE;
            case MAP -> WorkspaceDtos.CommunityContentType.MAP;
            case ENCOUNTER -> WorkspaceDtos.CommunityContentType.ENCOUNTER;
            case SCHEMA_TEMPLATE -> WorkspaceDtos.CommunityContentType.SCHEMA_TEMPLATE;
            case HANDOUT -> WorkspaceDtos.CommunityContentType.HANDOUT;
            default -> null;
        };
    }

    @FXML private void toggleSocialDock() {
        if (utilityDock.isVisible()) {
            // Closing from the button returns focus to it.
            hideSocialDock(true);
        } else {
            showSocialDock(false);
        }
    }

    private void showSocialDock(boolean focus) {
        // Only while signed in. When the window is too narrow for both overlays, the navigation
        // overlay is closed first.
        if (session == null) return;
        if (navigationOverlay.isVisible() && !allowsDualOverlays()) hideNavigationOverlay(false);
        utilityDock.setManaged(true);
        utilityDock.setVisible(true);
        utilityDock.toFront();
        socialButton.setAccessibleText("Close Social dock");
        updateShellScrim();
        socialDockTitleFocus();
        // Opening the dock refreshes the inbox and conversations.
        refreshGlobalSocial();
    }

    private void hideSocialDock(boolean restoreFocus) {
        // Closing the conversation first saves its draft and sends a stop-typing signal.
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
        // Shows exactly one pane and keeps the three toggle buttons in step.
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
        // Only while signed in; on narrow windows the Social dock is closed first.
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

    /**
     * Escape closes one layer at a time: the open conversation, then the dock, then the navigation
     * overlay. true tells the caller to consume the key.
     */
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
        // With a 1920 px scene, a 440 px dock and a 300 px rail, 1180 px remain and both may stay
        // open. A scene under 1600 px never allows it.
        return scene != null
                && scene.getWidth() >= 1600.0
                && scene.getWidth() - navigationOverlay.getPrefWidth() - utilityDock.getPrefWidth() >= 800.0;
    }

    private void updateShellScrim() {
        // The scrim shows while any overlay is open. Raising the scrim, then navigation, then the
        // dock keeps both overlays above it with the dock on top.
        boolean visible = session != null && (navigationOverlay.isVisible() || utilityDock.isVisible());
        shellScrim.setManaged(visible);
        shellScrim.setVisible(visible);
        if (visible) shellScrim.toFront();
        if (navigationOverlay.isVisible()) navigationOverlay.toFront();
        if (utilityDock.isVisible()) utilityDock.toFront();
    }

    private void openSocialRealtime() {
        // Does nothing while signed out or when a connection already exists.
        if (profile == null || session == null || socialRealtime != null) return;
        // Callbacks from an older connection are ignored once the generation has moved on.
        int generation = ++socialRealtimeGeneration;
        realtimeTransport.connectSocial(profile, session, new RealtimeTransport.Listener() {
            @Override
            public void onStateChanged(RealtimeTransport.ConnectionState state, String reason) {
                Platform.runLater(() -> {
                    // A disconnect or failure clears the connection and schedules a backoff
                    // reconnect.
                    if (generation != socialRealtimeGeneration) return;
                    if (state == RealtimeTransport.ConnectionState.DISCONNECTED
                            || state == RealtimeTransport.ConnectionState.FAILED) {
                        socialRealtime = null;
                        scheduleSocialRealtimeReconnect(generation);
                    } else if (state == RealtimeTransport.ConnectionState.ACCESS_REVOKED) {
                        // Revoked access closes the socket and empties inbox, conversations and
                        // messages, and no reconnect is scheduled.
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
            // A connection that completes after a newer attempt or a close is closed at once.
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
            // A ready message shows the connection works, so the backoff starts over from the
            // first step.
            socialRealtimeReconnectAttempt = 0;
            return;
        }
        if (message instanceof RealtimeMessages.DirectChangeEvent event) {
            // Repeated event ids are ignored.
            if (!socialEventIds.firstSeen(event.eventId())) return;
            WorkspaceDtos.DirectConversation active = activeDirectConversation;
            refreshGlobalSocial();
            // The open conversation is reloaded when the event names it, names no conversation, or
            // changes a relationship.
            if (active != null && (event.conversationId() == null
                    || active.id().equals(event.conversationId())
                    || event instanceof RealtimeMessages.DirectRelationshipChanged)) {
                openDirectConversation(active);
            }
            return;
        }
        if (message instanceof RealtimeMessages.DirectTypingEvent typing) {
            WorkspaceDtos.DirectConversation active = activeDirectConversation;
            // Typing events count only for the open conversation and its other participant.
            if (active == null
                    || !active.id().equals(typing.conversationId())
                    || !active.other().userId().equals(typing.userId())) return;
            if (!typing.active()) {
                hideDirectTyping();
                return;
            }
            directTypingIndicator.setText(active.other().displayName() + " is typing…");
            setNavigationVisibility(directTypingIndicator, true);
            // The indicator stays until the event's expiry, at most eight seconds. An expiry
            // already past gives a zero duration.
            long millis = Math.max(0, java.time.Duration.between(Instant.now(), typing.expiresAt()).toMillis());
            directTypingExpiry.setDuration(Duration.millis(Math.min(8_000, millis)));
            directTypingExpiry.playFromStart();
        }
    }

    private void sendDirectTyping(boolean active) {
        WorkspaceDtos.DirectConversation conversation = activeDirectConversation;
        RealtimeTransport.Connection connection = socialRealtime;
        // Signals go only over a connected Social socket.
        if (conversation == null || connection == null
                || connection.state() != RealtimeTransport.ConnectionState.CONNECTED) return;
        long now = System.nanoTime();
        // Repeated "typing" signals for the same conversation are throttled to one every three seconds.
        if (active && conversation.id().equals(lastDirectTypingConversation)
                && now - lastDirectTypingSentNanos < TimeUnit.SECONDS.toNanos(3)) return;
        // A stop signal clears the throttle, so the next start is sent at once.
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
        // Bounds per attempt are 500, 1000, 2000, 4000, 8000 and 16000 ms, then 30000 ms from the
        // seventh attempt, where 32000 is capped.
        long upperBound = Math.min(30_000L, 500L << (socialRealtimeReconnectAttempt - 1));
        // The delay is uniform from 0 to the bound, inclusive.
        long delay = ThreadLocalRandom.current().nextLong(upperBound + 1);
        if (socialRealtimeReconnect != null) socialRealtimeReconnect.stop();
        socialRealtimeReconnect = new PauseTransition(Duration.millis(delay));
        // The timer checks the generation again, so a close in the meantime cancels the reconnect.
        socialRealtimeReconnect.setOnFinished(event -> {
            if (generation != socialRealtimeGeneration) return;
            socialRealtimeReconnect = null;
            openSocialRealtime();
        });
        socialRealtimeReconnect.play();
    }

    private void closeSocialRealtime() {
        // The generation moves first, so callbacks still in flight from the old socket are
        // dropped.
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
        // Inbox and conversation list load as two separate requests.
        onFx(workspace.getSocialInbox(profile, session), this::renderSocialInbox);
        onFx(workspace.listDirectConversations(profile, session, 100), page -> {
            directConversationCache = page.items();
            WorkspaceDtos.DirectConversation active = activeDirectConversation;
            if (active != null) {
                UUID activeId = active.id();
                WorkspaceDtos.DirectConversation refreshed = page.items().stream()
                        .filter(conversation -> conversation.id().equals(activeId)).findFirst().orElse(null);
                // An open conversation missing from the page is closed. Otherwise its send
                // eligibility and its mute and block labels are updated.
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
        // The badge adds unread messages and pending requests, so 3 and 2 show "Social · 5".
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
        // Every inbox render also saves the Social snapshot.
        persistSocialSnapshot();
    }

    private void persistSocialSnapshot() {
        AuthSession storedSession = session;
        if (storedSession == null) return;
        // Saves at most 100 conversations, each with its newest page of messages and its draft.
        List<OfflineSocialSnapshot.Conversation> conversations = directConversationCache.stream()
                .limit(100)
                .map(conversation -> new OfflineSocialSnapshot.Conversation(conversation,
                        newestPage(directMessageCache.getOrDefault(conversation.id(), List.of())),
                        directDrafts.getOrDefault(conversation.id(), "")))
                .toList();
        OfflineSocialSnapshot snapshot;
        try {
            // Schema version 1. If the snapshot cannot be built, nothing is saved.
            snapshot = new OfflineSocialSnapshot(1, storedSession.user().id(), Instant.now(),
                    socialInbox, conversations);
        } catch (RuntimeException invalidSnapshot) {
            return;
        }
        // The write runs off the FX thread; only a failure comes back, as status text.
        CompletableFuture.runAsync(() -> offlineSocial.store(snapshot)).whenComplete((ignored, error) -> {
            if (error != null) Platform.runLater(() -> setStatus(
                    "Social is current, but its encrypted offline copy could not be saved."));
        });
    }

    // The offline copy keeps one newest page, also after older messages were loaded.
    private static List<WorkspaceDtos.DirectMessage> newestPage(List<WorkspaceDtos.DirectMessage> messages) {
        // For 250 messages this keeps indices 150 to 249; shorter lists are kept whole.
        return messages.subList(Math.max(0, messages.size() - 100), messages.size());
    }

    private void restoreSocialSnapshot() {
        AuthSession requestedSession = session;
        if (requestedSession == null) return;
        // Loads off the FX thread. It applies only if the same session is still signed in and the
        // snapshot belongs to this user and is still valid.
        socialRestore = CompletableFuture.supplyAsync(offlineSocial::load).whenComplete((loaded, error) -> Platform.runLater(() -> {
            if (error != null || loaded == null || loaded.isEmpty() || session != requestedSession) return;
            OfflineSocialSnapshot snapshot = loaded.get();
            if (!snapshot.belongsTo(requestedSession.user().id(), Instant.now())) return;
            socialInbox = snapshot.inbox();
            directConversationCache = snapshot.conversations().stream()
                    .map(OfflineSocialSnapshot.Conversation::conversation).toList();
            // Cached messages and drafts are replaced wholesale, and empty drafts are not kept.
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
        // The search text is matched case-insensitively against names and handles, and for
        // conversations also the last message.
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
            // With a conversation open, its messages are filtered by the same text.
            directMessageList.setItems(directMessages.filtered(message -> needle.isEmpty()
                    || message.content().toLowerCase(Locale.ROOT).contains(needle)));
        } else {
            directMessageList.setItems(directMessages);
        }
    }

    private void startDirectConversation(WorkspaceDtos.DirectPerson person) {
        if (person == null || session == null || profile == null) return;
        // The returned conversation is put first and opened in the Messages tab.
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
        // Sending is disabled when the conversation is not eligible or is blocked.
        directMessageComposer.setDisable(!conversation.eligibleToSend() || conversation.blocked());
        directMessageComposer.setPromptText(conversation.eligibleToSend()
                ? "Message…"
                : "History is read-only until you share an eligible relationship again.");
        // The saved draft and cached messages appear at once, and the server page replaces the
        // messages when it arrives.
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
            // The conversation is marked read up to the newest message of the page.
            if (!page.items().isEmpty()) {
                WorkspaceDtos.DirectMessage latest = page.items().get(page.items().size() - 1);
                onFx(workspace.updateDirectReadState(profile, session, conversation.id(),
                        new WorkspaceDtos.DirectReadPut(latest.id())), this::upsertDirectConversation);
            }
        });
    }

    @FXML
    private void closeDirectConversation() {
        if (activeDirectConversation != null) {
            // The draft is saved and a stop signal sent before the conversation is cleared,
            // because sendDirectTyping needs it.
            directDrafts.put(activeDirectConversation.id(), directMessageComposer.getText());
            sendDirectTyping(false);
        }
        activeDirectConversation = null;
        directReplyToId = null;
        directMessageNextCursor = null;
        pendingDirectAttachments.clear();
        directMessages.clear();
        // Cleared after the conversation is null, so the draft listener ignores it and the saved
        // draft stays.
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
                    // Dropped if the user switched conversations meanwhile.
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
        // The draft is saved before sending, so it survives a failed send.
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
                    // Any earlier copy of the same message is removed before appending.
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
        // A message carries at most four attachments.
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
            // Attachments must be between 1 byte and 26,214,400 bytes (25 MiB).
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
        // Same hash, initiate and transfer pipeline as campaign uploads, without creating a
        // resource.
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
                    // Only a ready attachment is kept for the next message, and the title shows
                    // how many are waiting.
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
        // Only ready attachments of the open conversation can be saved.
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
        // The download limit is the received size clamped between 1 byte and 25 MiB.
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
        // The next send replies to this message, and the title shows the target's short id.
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
        // Sets an acknowledge reaction and swaps the returned message into the list.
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
        // The dialog starts with the current text; blank edits are dropped, and the message
        // version goes with the patch.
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
        // Success reopens the conversation to reload its messages.
        onFx(
                workspace.deleteDirectMessage(
                        profile, session, conversation.id(), message.id(), message.version()),
                unused -> openDirectConversation(conversation));
    }

    private void replaceDirectMessage(WorkspaceDtos.DirectMessage message) {
        // Replaces by id. A message not in the list is ignored, and the cache and snapshot are
        // then left unchanged.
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
        // Sends the opposite of the current mute state.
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
        // After a block change the lists are refreshed and the conversation is closed.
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
        // Evidence must be one selected, undeleted message written by the other participant.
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
        // Moves the conversation to the front, replacing any older copy.
        var updated = new ArrayList<>(directConversationCache);
        updated.removeIf(existing -> existing.id().equals(conversation.id()));
        updated.add(0, conversation);
        directConversationCache = List.copyOf(updated);
        renderSocialLists();
    }

    private void renderSocialSnapshot(WorkspaceDtos.SocialSnapshot snapshot) {
        currentSocialSnapshot = snapshot;
        // An unavailable snapshot keeps the placeholder texts.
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
        // Friends are listed as @handles separated by commas.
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
                    // Campaigns are reloaded so an accepted invitation shows its campaign.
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
        // Refresh needs no target; other actions take one normalized handle.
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
        // Friend actions are confirmed in the browser and finished by the same polling as sign-in.
        onFx(productionAuth.beginSocial(targetProfile, action, target), launch -> {
            try {
                if (!Desktop.isDesktopSupported()
                        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IllegalStateException("No system browser is available");
                }
                browseOffFx(launch.authorizationUrl(), this::browserFailed);
                profile = targetProfile;
                scheduleAuthenticationPoll(targetProfile, false, 2);
                setStatus("Confirm the AZAS friend action in your browser.");
            } catch (Exception failure) {
                browserFailed(failure);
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
            // Long.parseLong fails with NumberFormatException, a subclass of
            // IllegalArgumentException, so bad numbers reach the same catch.
            var values = parseLongBindings(numbers);
            var templates = parseTextBindings(formulas);
            if (templates.isEmpty()) throw new IllegalArgumentException("At least one formula is required");
            var localGeneration = workspaceGeneration;
            // Formulas are sent for evaluation, and the results are listed one name per line.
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

    private static Map<String, Long> parseLongBindings(String bindings) {
        // Names follow parseTextBindings' rules; values must be whole numbers, as in "agility=4,
        // might=2".
        Map<String, Long> parsed = new HashMap<>();
        for (Map.Entry<String, String> binding : parseTextBindings(bindings).entrySet()) {
            parsed.put(binding.getKey(), Long.parseLong(binding.getValue()));
        }
        return parsed;
    }

    private static Map<String, String> parseTextBindings(String bindings) {
        Map<String, String> parsed = new HashMap<>();
        // Splits on commas and skips empty parts, so "a=1,,b=2" gives two bindings.
        for (String part : bindings.split(",")) {
            String binding = part.strip();
            if (binding.isEmpty()) continue;
            int equals = binding.indexOf('=');
            // A missing = or one at the start or end is rejected, as in "=3" or "x=".
            if (equals <= 0 || equals == binding.length() - 1) throw new IllegalArgumentException("invalid binding");
            String name = binding.substring(0, equals).strip();
            String value = binding.substring(equals + 1).strip();
            // Names start with a lower-case letter and have 1 to 64 characters from a-z, 0-9,
            // underscore, dot and hyphen. A repeated name is rejected.
            if (!name.matches("^[a-z][a-z0-9_.-]{0,63}$") || parsed.putIfAbsent(name, value) != null) {
                throw new IllegalArgumentException("invalid binding key");
            }
        }
        return parsed;
    }

    private void selectCampaign(Campaign campaign) {
        // Bumping the generation first makes every in-flight result for the previous campaign
        // stale.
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
        // Every cache is reset so the previous campaign's data cannot reach this campaign's
        // snapshot.
        chatCache = List.of();
        storyTimelineCache = new WorkspaceDtos.StoryTimeline(List.of());
        workspaceResourceCache = List.of();
        inventoryTransactionCache = List.of();
        currentCharacter = null;
        optimisticCharacter = null;
        presenceList.getItems().clear();
        renderWorkspaceState();
        // Null means back to the library, so nothing is loaded.
        if (campaign == null) return;
        hideNavigationOverlay(false);
        showHub(dashboardView, "Dashboard");
        populateCampaign(campaign);
        // The offline load starts before the socket and server fetches, and applies only if no
        // server hub has arrived by then.
        restoreOfflineSnapshot(campaign, workspaceGeneration);
        openRealtime(campaign);
        refreshMembers();
        refreshCharacters();
        refreshCampaignHub(campaign, workspaceGeneration);
    }

    private void scheduleOfflineDraftSave() {
        // Debounces only once a snapshot exists for the open campaign and a session is present.
        if (offlineSnapshot == null || currentCampaign == null || session == null) return;
        draftSaveDelay.playFromStart();
    }

    private void persistOfflineSnapshot() {
        Campaign campaign = currentCampaign;
        WorkspaceDtos.CampaignHub hub = currentHub;
        AuthSession savedSession = session;
        // Needs an open campaign, its hub and a session. The snapshot is built on the FX thread
        // from the current lists and caches.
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
        // Stored off the FX thread. offlineSnapshot is set only if the same campaign is still open
        // when the write finishes.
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
        offlineRestore = CompletableFuture.supplyAsync(() -> offlineWorkspace.load().orElse(null))
                .whenComplete((snapshot, error) ->
                Platform.runLater(() -> {
                    // Ignored if another campaign was opened or the server hub already arrived,
                    // since the shown data is then newer.
                    if (generation != workspaceGeneration || currentCampaign == null
                            || !currentCampaign.id().equals(selectedCampaign.id()) || currentHub != null) return;
                    if (error != null) {
                        // An unreadable snapshot is cleared so it is not tried again.
                        try { offlineWorkspace.clear(); } catch (RuntimeException ignored) { }
                        setStatus("Encrypted offline data was invalid and was not displayed.");
                        return;
                    }
                    // A snapshot for another user or campaign, or one no longer valid, is cleared
                    // and not shown.
                    if (snapshot == null || !snapshot.belongsTo(savedSession.user().id(), selectedCampaign.id(),
                            Instant.now())) {
                        if (snapshot != null) offlineWorkspace.clear();
                        return;
                    }
                    // The snapshot is shown as if loaded, in offline mode, so durable actions wait
                    // for the server.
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
        // Enum values are mapped by name, so the domain and DTO enums must keep the same constant
        // names.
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
        // The header shows status, version and system key, for example "archived · version 3 ·"
        // then the key.
        campaignMeta.setText(campaign.status().name().toLowerCase(Locale.ROOT)
                + " · version " + campaign.version() + " · " + campaign.systemKey());
        campaignName.setText(campaign.name());
        campaignDescription.setText(campaign.description());
        campaignSystemKey.setText(campaign.systemKey());
        campaignSystemData.setText(pretty(campaign.systemData()));
    }

    private void selectCharacter(CampaignCharacter character) {
        currentCharacter = character;
        // A new OptimisticState per selection makes late responses for the old character fail
        // isCurrentCharacterOperation.
        optimisticCharacter = character == null ? null : new OptimisticState<>(character);
        if (character != null) populateCharacter(character);
        hideConflict();
    }

    private void populateCharacter(CampaignCharacter character) {
        characterName.setText(character.name());
        characterNotes.setText(character.notes());
        characterSystemData.setText(pretty(character.systemData()));
        // The assignee is matched by member id in the current list. It is null if unassigned or
        // not yet loaded, and refreshMembers fills it in later.
        characterAssignee.setValue(members.stream()
                .filter(member -> Objects.equals(member.id(), character.assignedMemberId()))
                .findFirst()
                .orElse(null));
    }

    private void refreshMembers() {
        Campaign expected = currentCampaign;
        // Needs an open campaign. A newer member fetch makes this one's result stale.
        int generation = ++memberFetchGeneration;
        onFx(durable.listMembers(profile, session, expected.id()), remote -> {
            if (generation != memberFetchGeneration || currentCampaign == null
                    || !currentCampaign.id().equals(expected.id())) return;
            members.setAll(remote);
            // Repopulating matches the assignee against the new members.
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
            // Keeps the selected character selected, by id, after the list is replaced.
            UUID selectedId = currentCharacter == null ? null : currentCharacter.id();
            characters.setAll(remote);
            remote.stream().filter(character -> character.id().equals(selectedId)).findFirst()
                    .ifPresent(character -> characterList.getSelectionModel().select(character));
            persistOfflineSnapshot();
        });
    }

    private void openRealtime(Campaign campaign) {
        int generation = ++realtimeGeneration;
        // A fresh settled future completes on the first state other than CONNECTING, or on a
        // connect failure.
        CompletableFuture<Void> settled = realtimeSettled = new CompletableFuture<>();
        reconnectScheduledGeneration = -1;
        realtimeReconciler = new RealtimeReconciler();
        // Starts in reconciling mode, so invalidations are buffered until SessionReady starts
        // reconcileWorkspace.
        realtimeReconciling = true;
        realtimeTransport.connect(profile, session, campaign.id(), new RealtimeTransport.Listener() {
            @Override public void onStateChanged(RealtimeTransport.ConnectionState state, String message) {
                Platform.runLater(() -> {
                    if (generation != realtimeGeneration) return;
                    setStatus(message);
                    if (state != RealtimeTransport.ConnectionState.CONNECTING) settled.complete(null);
                    if (state == RealtimeTransport.ConnectionState.CONNECTED) {
                        // Marks the start of a healthy period, used to reset the backoff.
                        realtimeHealthySinceNanos = System.nanoTime();
                        realtimeConnected = true;
                    }
                    if (state == RealtimeTransport.ConnectionState.DISCONNECTED
                            || state == RealtimeTransport.ConnectionState.FAILED) {
                        realtimeConnected = false;
                        scheduleReconnect(campaign, generation);
                    } else if (state == RealtimeTransport.ConnectionState.ACCESS_REVOKED) {
                        // Revoked access wipes offline data and every cache, then reconciles from
                        // the server to learn what is still visible.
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
                settled.complete(null);
                // Handshake refusals with a terminal status are not retried; other failures
                // reconnect with backoff.
                if (!terminalHandshake(error)) scheduleReconnect(campaign, generation);
            } else {
                realtime = connection;
            }
        }));
    }

    private void acceptRealtime(RealtimeMessages.ServerMessage message, Campaign campaign, int generation) {
        if (message instanceof RealtimeMessages.SessionReady) {
            // SessionReady starts a full reconcile.
            reconcileWorkspace(campaign, generation);
        } else if (message instanceof RealtimeMessages.PresenceSnapshot snapshot) {
            presence.accept(snapshot);
        } else if (message instanceof RealtimeMessages.PresenceJoined joined) {
            presence.accept(joined);
        } else if (message instanceof RealtimeMessages.PresenceLeft left) {
            presence.accept(left);
        } else if (message instanceof RealtimeMessages.ResourceInvalidated invalidation) {
            if (!eventIds.firstSeen(invalidation.eventId())) return;
            // During reconciliation invalidations go into the reconciler; afterwards they apply at
            // once.
            if (realtimeReconciling) realtimeReconciler.accept(invalidation);
            else acceptInvalidation(invalidation);
        } else if (message instanceof RealtimeMessages.ResyncRequired resync) {
            // A resync starts a new reconciliation unless one is running, in which case it is only
            // recorded.
            if (!realtimeReconciling) {
                realtimeReconciler = new RealtimeReconciler();
                realtimeReconciling = true;
                realtimeReconciler.accept(resync);
                reconcileWorkspace(campaign, generation);
            } else {
                realtimeReconciler.accept(resync);
            }
        }
        // The presence list is rebuilt after every message, showing name, role and the first eight
        // characters of the connection id.
        presenceList.setItems(FXCollections.observableArrayList(presence.connections().stream().map(connection ->
                connection.displayName() + " · " + connection.role().name().toLowerCase(Locale.ROOT)
                        + " · " + connection.connectionId().toString().substring(0, 8)).toList()));
    }

    private void reconcileWorkspace(Campaign campaign, int generation) {
        // Bumping all three fetch counters makes older single fetches stale. The three requests
        // run in parallel.
        int campaignId = ++campaignFetchGeneration;
        int memberId = ++memberFetchGeneration;
        int characterId = ++characterFetchGeneration;
        var fetchedCampaign = durable.getCampaign(profile, session, campaign.id());
        var fetchedMembers = durable.listMembers(profile, session, campaign.id());
        var fetchedCharacters = durable.listCharacters(profile, session, campaign.id());
        CompletableFuture.allOf(fetchedCampaign, fetchedMembers, fetchedCharacters).whenComplete((ignored, error) ->
                Platform.runLater(() -> {
                    // Applies only if the socket generation, all three fetch counters and the
                    // campaign are unchanged.
                    if (generation != realtimeGeneration || campaignId != campaignFetchGeneration
                            || memberId != memberFetchGeneration || characterId != characterFetchGeneration
                            || currentCampaign == null || !currentCampaign.id().equals(campaign.id())) return;
                    if (error != null) {
                        // On failure reconciliation stops and the error is shown.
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
                    // Versions of everything refetched let the reconciler settle the buffered
                    // events against them.
                    Map<UUID, Long> refetched = new HashMap<>();
                    refetched.put(remoteCampaign.id(), remoteCampaign.version());
                    remoteMembers.forEach(member -> refetched.put(member.id(), member.version()));
                    remoteCharacters.forEach(character -> refetched.put(character.id(), character.version()));
                    realtimeReconciler.reconcile(refetched);
                    realtimeReconciling = false;
                    realtimeReconciler = new RealtimeReconciler();
                    // Uses the current workspace generation, so the hub reload belongs to the open
                    // campaign.
                    refreshCampaignHub(remoteCampaign, workspaceGeneration);
                }));
    }

    private void acceptInvalidation(RealtimeMessages.ResourceInvalidated invalidation) {
        // The campaign is refetched only when the event's version is newer than the one shown.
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
            // Characters are refetched unless the event is for the selected character at a version
            // already shown.
            boolean baseline = currentCharacter == null
                    || !invalidation.resourceId().equals(currentCharacter.id())
                    || invalidation.resourceVersion() > currentCharacter.version();
            if (baseline) refreshCharacters();
        } else if (currentCampaign != null) {
            // Any other resource type reloads the hub and its feeds.
            refreshCampaignHub(currentCampaign, workspaceGeneration);
        }
    }

    private void scheduleReconnect(Campaign campaign, int generation) {
        // At most one timer per generation.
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
        // The bound is 500 ms on the first attempt, doubling to 16000 ms on the sixth, and 30000
        // ms from the seventh. The delay is uniform from 0 to the bound.
        long delay = ThreadLocalRandom.current().nextLong(ceiling + 1L);
        reconnectScheduledGeneration = generation;
        PauseTransition timer = new PauseTransition(Duration.millis(delay));
        // When it fires it checks that nothing has moved on, then closes and reopens the socket.
        timer.setOnFinished(event -> {
            if (reconnectScheduledGeneration != generation || generation != realtimeGeneration
                    || currentCampaign == null || !currentCampaign.id().equals(campaign.id())) return;
            closeRealtime();
            openRealtime(campaign);
        });
        timer.play();
    }

    private void closeRealtime() {
        // The generation bump drops late callbacks, and completing settled releases anything
        // waiting on the old connection.
        realtimeGeneration++;
        realtimeSettled.complete(null);
        realtimeReconciling = false;
        realtimeReconciler = new RealtimeReconciler();
        if (realtime != null) realtime.close();
        realtime = null;
    }

    private void replaceCampaign(Campaign campaign) {
        // A version older than the listed one is ignored entirely.
        for (int index = 0; index < campaigns.size(); index += 1) {
            Campaign existing = campaigns.get(index);
            if (existing.id().equals(campaign.id())) {
                if (existing.version() > campaign.version()) {
                    return;
                }
                // The flag keeps set and reselect from reopening the campaign.
                replacingCampaigns = true;
                campaigns.set(index, campaign);
                if (currentCampaign != null && currentCampaign.id().equals(campaign.id())) {
                    campaignList.getSelectionModel().clearAndSelect(index);
                }
                replacingCampaigns = false;
                break;
            }
        }
        // Also applies when the campaign is not in the list, unless the shown copy is newer.
        if (
                currentCampaign != null
                        && currentCampaign.id().equals(campaign.id())
                        && currentCampaign.version() > campaign.version()
        ) {
            return;
        }
        currentCampaign = campaign;
        populateCampaign(campaign);
    }

    private void replaceCharacter(CampaignCharacter expected, CampaignCharacter replacement) {
        // Finds the entry by the expected id. A list entry newer than the replacement stops the
        // whole update.
        for (int index = 0; index < characters.size(); index += 1) {
            CampaignCharacter existing = characters.get(index);
            if (existing.id().equals(expected.id())) {
                if (existing.version() > replacement.version()) {
                    return;
                }
                characters.set(index, replacement);
                break;
            }
        }
        if (
                currentCharacter != null
                        && currentCharacter.id().equals(replacement.id())
                        && currentCharacter.version() > replacement.version()
        ) {
            return;
        }
        currentCharacter = replacement;
    }

    private void upsertMember(CampaignMember replacement) {
        for (int index = 0; index < members.size(); index += 1) {
            CampaignMember existing = members.get(index);
            if (existing.id().equals(replacement.id())) {
                // Equal and newer versions replace, older ones are ignored, and unknown ids are
                // appended.
                if (existing.version() <= replacement.version()) {
                    members.set(index, replacement);
                }
                return;
            }
        }
        members.add(replacement);
    }

    private void upsertCharacter(CampaignCharacter replacement) {
        for (int index = 0; index < characters.size(); index += 1) {
            CampaignCharacter existing = characters.get(index);
            if (existing.id().equals(replacement.id())) {
                if (existing.version() <= replacement.version()) {
                    characters.set(index, replacement);
                }
                return;
            }
        }
        characters.add(replacement);
    }

    private Map<String, Object> parseSystemData(String text) throws ProtocolException {
        // The codec reads the text, then Jackson turns the result into a plain map for the
        // request.
        return codec.mapper().convertValue(codec.readSystemData(text), new TypeReference<Map<String, Object>>() {
        });
    }

    private String pretty(Map<String, Object> systemData) {
        try {
            // Falls back to "{}" if the map cannot be serialized.
            return codec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(systemData);
        } catch (JsonProcessingException exception) {
            return "{}";
        }
    }

    private ServerProfile readProfile() {
        // URI.create throws IllegalArgumentException for malformed input, which callers catch.
        URI endpoint = URI.create(serverUrl.getText().strip());
        // Plain http is allowed only for loopback host names, through the constructor's second
        // argument.
        if ("http".equalsIgnoreCase(endpoint.getScheme()) && isLoopbackHost(endpoint.getHost())) {
            return new ServerProfile(endpoint, true);
        }
        return new ServerProfile(endpoint);
    }

    private static boolean isLoopbackHost(String host) {
        // Compares the host text only.
        return "localhost".equalsIgnoreCase(host)
                || "127.0.0.1".equals(host)
                || "::1".equals(host)
                || "0:0:0:0:0:0:0:1".equals(host);
    }

    private void restoreProductionSession() {
        try {
            // A revocation left pending by an earlier sign-out is retried first, and no session is
            // restored.
            if (productionAuth.revocationPending()) {
                ServerProfile restoredProfile = productionProfile();
                profile = restoredProfile;
                retryServerLogout(restoredProfile);
                return;
            }
            if (!productionAuth.storedSessionAvailable()) {
                return;
            }
            ServerProfile restoredProfile = productionProfile();
            setStatus("Restoring the DPAPI-protected MinoNor session…");
            // A restored session follows the same startup order as a fresh sign-in: mark
            // connected, preferences, Social socket, campaigns.
            onFx(productionAuth.restore(restoredProfile), restoredSession -> {
                profile = restoredProfile;
                session = restoredSession;
                productionSession = true;
                markConnected(restoredSession);
                loadUiPreferences();
                openSocialRealtime();
                loadCampaigns();
            });
        } catch (RuntimeException failure) {
            // Any storage error leaves the user signed out with a sign-in hint.
            setStatus("Secure production session could not be restored. Sign in again to replace it.");
        }
    }

    private void beginProductionAuthentication(
            ProductionAuth.Assurance assurance,
            Runnable completionAction
    ) {
        ServerProfile requestedProfile = productionProfile();
        // completionAction is kept until polling succeeds, then runs once.
        afterMfa = completionAction;
        setStatus(assurance == ProductionAuth.Assurance.MFA
                ? "Opening Lumen Accounts for recent MFA…"
                : "Opening Lumen Accounts sign-in…");
        // The local return server is opened before starting, and it is closed if the start fails.
        ProductionAuth.DesktopReturnContext returnContext =
                prepareAuthReturn(requestedProfile, false);
        CompletableFuture<ProductionAuth.BrowserLaunch> operation =
                productionAuth.begin(requestedProfile, assurance, returnContext);
        operation.whenComplete((ignoredLaunch, failure) -> {
            if (failure != null) {
                closeAuthReturn();
            }
        });
        onFx(operation, launch -> {
            try {
                if (!Desktop.isDesktopSupported()
                        || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IllegalStateException("No system browser is available");
                }
                // If the browser cannot be opened, the follow-up action is dropped with the
                // handoff.
                browseOffFx(launch.authorizationUrl(), failure -> {
                    afterMfa = null;
                    browserFailed(failure);
                });
                profile = requestedProfile;
                // The first poll runs after two seconds.
                scheduleAuthenticationPoll(requestedProfile, false, 2);
                setStatus("Complete sign-in in your browser. MinoNor is polling with a separate one-time secret.");
            } catch (Exception failure) {
                afterMfa = null;
                browserFailed(failure);
            }
        });
    }

    private void scheduleAuthenticationPoll(
            ServerProfile requestedProfile,
            boolean deletionCancellation,
            int delaySeconds
    ) {
        // Stops any earlier poll so only one timer runs.
        if (authenticationPoll != null) {
            authenticationPoll.stop();
        }
        authenticationPoll = new PauseTransition(Duration.seconds(delaySeconds));
        authenticationPoll.setOnFinished(event -> onAuthenticationPollComplete(
                deletionCancellation, requestedProfile, event));
        authenticationPoll.play();
    }

    private ProductionAuth.DesktopReturnContext prepareAuthReturn(
            ServerProfile requestedProfile,
            boolean cancellation
    ) {
        // Closes any earlier return server first.
        closeAuthReturn();
        try {
            authReturnServer = DesktopAuthReturnServer.open(() -> Platform.runLater(() -> {
                // When the browser returns, the poll runs immediately if the matching handoff is
                // still pending.
                boolean relevant = cancellation
                        ? productionAuth.deletionCancellationPending()
                        : productionAuth.pending();
                if (relevant) {
                    scheduleAuthenticationPoll(requestedProfile, cancellation, 0);
                }
            }));
            return authReturnServer.returnContext();
        } catch (IOException failure) {
            // Without a return server the context is null, and the timer alone completes sign-in.
            authReturnServer = null;
            return null;
        }
    }

    private void closeAuthReturn() {
        // The field is cleared before closing, so a second call does not close the same server
        // again.
        DesktopAuthReturnServer server = authReturnServer;
        authReturnServer = null;
        if (server != null) {
            server.close();
        }
    }

    private void requireRecentMfa(Runnable action) {
        // Development sessions cannot do MFA, so MFA-gated actions are refused.
        if (!productionSession) {
            showMessage(
                    "Production sign-in required",
                    "This action requires Lumen Accounts sign-in with MFA."
            );
            return;
        }
        beginProductionAuthentication(ProductionAuth.Assurance.MFA, action);
    }

    private void markConnected(AuthSession connected) {
        authGateFailure.setManaged(false);
        authGateFailure.setVisible(false);
        authGateHeading.setText("Welcome back");
        connectionBadge.setText("CONNECTED");
        connectionBadge.setAccessibleText("MinoNor connection status: connected");
        connectionBadge.getStyleClass().remove("offline");
        if (!connectionBadge.getStyleClass().contains("online")) {
            connectionBadge.getStyleClass().add("online");
        }
        // Swaps the gate for the shell, then starts the encrypted Social restore.
        renderWorkspaceState();
        restoreSocialSnapshot();
        setStatus(
                "Signed in as " + connected.user().displayName()
                        + ". Access credentials remain in memory; refresh is protected by current-user DPAPI."
        );
        // Notification polling starts after the status is set.
        startNotificationPolling();
    }

    private void startNotificationPolling() {
        notificationPoll.stop();
        pollNotifications();
    }

    private void pollNotifications() {
        ServerProfile activeProfile = profile;
        AuthSession activeSession = session;
        if (activeProfile == null || activeSession == null) {
            return;
        }
        // Results for a profile or session that has since changed are ignored by the check below.
        platformTransport.listNotifications(activeProfile, activeSession, true)
                .whenComplete((inbox, failure) -> Platform.runLater(() -> {
                    // Ignore results that arrive after the profile or session changed.
                    if (profile != activeProfile || session != activeSession) {
                        return;
                    }
                    if (failure == null) {
                        for (WorkspaceDtos.NotificationItem notification : inbox.items()) {
                            // Set.add is false for ids already delivered, so each id is shown
                            // once.
                            if (deliveredNotificationIds.add(notification.id())) {
                                nativeNotifications.show(notification);
                            }
                        }
                        // Past 500 ids, only those still in the latest inbox are kept.
                        if (deliveredNotificationIds.size() > 500) {
                            Set<UUID> activeIds = new HashSet<>();
                            for (WorkspaceDtos.NotificationItem notification : inbox.items()) {
                                activeIds.add(notification.id());
                            }
                            deliveredNotificationIds.retainAll(activeIds);
                        }
                    }
                    // The next poll is scheduled in every case, 30 seconds after this one
                    // finishes.
                    notificationPoll.setOnFinished(this::onNotificationPoll);
                    notificationPoll.playFromStart();
                }));
    }

    private static ServerProfile productionProfile() {
        // Fixed production endpoint; the server URL field is not read for production sign-in.
        return new ServerProfile(URI.create("https://api.tabletop-service.example"));
    }

    private static RefreshTokenStore productionRefreshStore() {
        try {
            // If the secure store cannot be created, a replacement store throws
            // SecureStorageException on every call, so production sign-in fails with that message
            // while startup continues.
            return new WindowsDpapiRefreshTokenStore();
        } catch (RuntimeException failure) {
            return new RefreshTokenStore() {
                @Override public void store(char[] refreshToken) { throw failure(); }
                @Override public Optional<char[]> load() { throw failure(); }
                @Override public void markRevocationPending() { throw failure(); }
                @Override public boolean revocationPending() { throw failure(); }
                @Override public void clearRevocationPending() { throw failure(); }
                @Override public void clear() { throw failure(); }
                private SecureStorageException failure() {
                    return new SecureStorageException(
                            "Current-user Windows DPAPI storage is unavailable; production sign-in is disabled"
                    );
                }
            };
        }
    }

    private boolean ready() {
        // Shows a message while signed out.
        if (profile == null || session == null) {
            showMessage("Not connected", "Enter the development workspace first.");
            return false;
        }
        return true;
    }

    private boolean durableWorkspaceReady(String action) {
        // Durable mutations need a connected socket and server data, not an offline snapshot.
        // Nothing is queued when refused.
        if (!realtimeConnected || offlineSnapshotActive) {
            showMessage(
                    "Reconnect required",
                    action + " require a current server connection and version check. No mutation was queued."
            );
            return false;
        }
        return true;
    }

    private <T> CompletableFuture<T> onFx(CompletableFuture<T> operation, Consumer<T> callback) {
        // Counts the operation until its callback or failure display has run on the FX thread.
        beginOperation();
        // The returned future completes once the FX callback is queued, so a Platform.runLater
        // posted after it runs after the callback.
        return operation.whenComplete((value, failure) -> Platform.runLater(() -> {
            try {
                if (failure == null) {
                    callback.accept(value);
                } else {
                    showFailure(failure);
                }
            } finally {
                endOperation();
            }
        }));
    }

    private <T> void onFxWorkspace(
            CompletableFuture<T> operation,
            int navigation,
            UUID campaignId,
            Consumer<T> callback
    ) {
        beginOperation();
        operation.whenComplete((value, failure) -> Platform.runLater(() -> {
            try {
                // Results for a campaign that is no longer open, success or failure alike, are
                // dropped.
                if (!isCurrentWorkspace(navigation, campaignId)) {
                    return;
                }
                if (failure == null) {
                    callback.accept(value);
                } else {
                    showFailure(failure);
                }
            } finally {
                endOperation();
            }
        }));
    }

    private void setStatus(String message) {
        statusText.setText(message);
        statusText.setAccessibleText("MinoNor status: " + message);
        // Clears error and warning styles, so callers add those after calling.
        statusText.getStyleClass().removeAll("status-error", "status-warning");
        // Also shown on the sign-in gate.
        authGateStatus.setText(message);
    }

    private void showConflict(String message) {
        conflictBanner.setText(message);
        conflictBanner.setAccessibleText("Version conflict: " + message);
        conflictBanner.setManaged(true);
        conflictBanner.setVisible(true);
        setStatus("Version conflict resolved by refetching authoritative state.");
        statusText.getStyleClass().add("status-warning");
    }

    private void hideConflict() {
        conflictBanner.setAccessibleText(null);
        conflictBanner.setManaged(false);
        conflictBanner.setVisible(false);
    }

    private void showFailure(Throwable failure) {
        Throwable cause = unwrap(failure);
        // Transport errors add their request id when present, as " · request" followed by the id.
        String message = cause instanceof TransportException transportFailure
                ? transportFailure.getMessage()
                + (transportFailure.requestId() == null
                ? ""
                : " · request " + transportFailure.requestId())
                : Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName());
        setStatus("Error: " + message);
        statusText.getStyleClass().add("status-error");
        // While signed out the error also appears on the sign-in gate.
        if (session == null) {
            authGateHeading.setText("Sign-in needs attention");
            authGateFailure.setText(message);
            authGateFailure.setManaged(true);
            authGateFailure.setVisible(true);
            renderWorkspaceState();
        }
    }

    private void beginOperation() {
        pendingOperations += 1;
        activityIndicator.setManaged(true);
        activityIndicator.setVisible(true);
        // The gate spinner shows only while signed out.
        authGateProgress.setManaged(session == null);
        authGateProgress.setVisible(session == null);
    }

    private void endOperation() {
        // Clamped at zero, so an extra end leaves the count at 0.
        pendingOperations = Math.max(0, pendingOperations - 1);
        boolean active = pendingOperations > 0;
        activityIndicator.setManaged(active);
        activityIndicator.setVisible(active);
        authGateProgress.setManaged(active && session == null);
        authGateProgress.setVisible(active && session == null);
    }

    private void renderWorkspaceState() {
        boolean authenticated = session != null;
        boolean campaignActive = authenticated && currentCampaign != null;

        if (authenticated) {
            // The gate and the shell are swapped in rootStack, not just hidden. Index 0 keeps
            // either one below the overlays.
            rootStack.getChildren().remove(authenticationGate);
            if (applicationShell.getParent() == null) {
                rootStack.getChildren().add(0, applicationShell);
            }
            attachShellOverlays();
        } else {
            dismissShellOverlays();
            detachShellOverlays();
            rootStack.getChildren().remove(applicationShell);
            if (authenticationGate.getParent() == null) {
                rootStack.getChildren().add(0, authenticationGate);
            }
        }
        authenticationGate.setManaged(!authenticated);
        authenticationGate.setVisible(!authenticated);
        applicationShell.setManaged(authenticated);
        applicationShell.setVisible(authenticated);
        applicationShell.setDisable(!authenticated);

        authGateProgress.setManaged(pendingOperations > 0 && !authenticated);
        authGateProgress.setVisible(pendingOperations > 0 && !authenticated);

        // While a revocation is pending, sign-in is blocked and Sign out becomes Retry sign out,
        // even with no session.
        boolean revocationPending = productionAuth.revocationPending();
        signInAmzButton.setDisable(authenticated || revocationPending);
        cancelDeletionButton.setDisable(authenticated || revocationPending);
        signOutButton.setDisable(!authenticated && !revocationPending);
        signOutButton.setText(revocationPending ? "Retry sign out" : "Sign out");
        developmentTools.setDisable(authenticated || revocationPending);
        newCampaignButton.setDisable(!authenticated);
        campaignList.setMouseTransparent(!authenticated);
        campaignList.setFocusTraversable(authenticated);
        exportAccountButton.setDisable(!productionSession);
        deleteAccountButton.setDisable(!productionSession);
        if (!authenticated) {
            communityAdminButton.setManaged(false);
            communityAdminButton.setVisible(false);
        }

        workspaceContentHost.setManaged(campaignActive);
        workspaceContentHost.setVisible(campaignActive);
        emptyWorkspace.setManaged(!campaignActive);
        emptyWorkspace.setVisible(!campaignActive);
        emptySignInButton.setManaged(false);
        emptySignInButton.setVisible(false);
        emptyCreateCampaignButton.setManaged(authenticated);
        emptyCreateCampaignButton.setVisible(authenticated);

        setNavigationVisibility(navCampaignsButton, !campaignActive);
        setNavigationVisibility(navCharactersButton, !campaignActive);
        setNavigationVisibility(navCommunityButton, !campaignActive);
        setNavigationVisibility(navDashboardButton, campaignActive);
        setNavigationVisibility(navLiveButton, campaignActive);
        setNavigationVisibility(navStoryButton, campaignActive);
        setNavigationVisibility(navWorldButton, campaignActive);
        setNavigationVisibility(navStudioButton, campaignActive);
        manageCampaignPeopleButton.setManaged(campaignActive);
        manageCampaignPeopleButton.setVisible(campaignActive);
        socialCampaignPeopleHeading.setManaged(campaignActive);
        socialCampaignPeopleHeading.setVisible(campaignActive);
        socialCampaignPeopleList.setManaged(campaignActive);
        socialCampaignPeopleList.setVisible(campaignActive);
        campaignRail.setManaged(authenticated);
        campaignRail.setVisible(authenticated);
        socialButton.setDisable(!authenticated);
        navigationButton.setDisable(!authenticated);
        shellContextButton.setText(campaignActive ? currentCampaign.name() : "Home");
        // The first render after sign-in sets the dock to 440 px on the People tab and closes both
        // overlays.
        if (authenticated && !shellWasAuthenticated) {
            utilityDock.setPrefWidth(440);
            showSocialTab(WorkspaceDtos.SocialDrawerTab.PEOPLE, false);
            dismissShellOverlays();
        } else if (!authenticated) {
            dismissShellOverlays();
        }
        shellWasAuthenticated = authenticated;

        // Titles are set here only without an open campaign; populateCampaign sets them otherwise.
        if (!authenticated) {
            campaignTitle.setText("Welcome to MinoNor");
            campaignMeta.setText("Secure · server-authoritative · system-neutral");
            emptyStateTitle.setText("Your stories, in one place");
            emptyStateBody.setText(
                    Boolean.getBoolean("minonor.developmentTools")
                            ? "Sign in securely to prepare campaigns, join live play, and revisit the story. Local development tools are enabled for this launch."
                            : "Sign in securely to prepare campaigns, join focused live play, and revisit the story between sessions."
            );
        } else if (!campaignActive) {
            campaignTitle.setText("Campaign library");
            campaignMeta.setText("Signed in as " + session.user().displayName());
            emptyStateTitle.setText(campaigns.isEmpty() ? "Create your first campaign" : "Choose a campaign");
            emptyStateBody.setText(
                    campaigns.isEmpty()
                            ? "Begin with an original system-neutral campaign, then invite your group and create characters."
                            : "Select a campaign to open Dashboard, Live, Story, World, Roster, and Studio."
            );
        }
    }

    private static void setNavigationVisibility(Node navigationItem, boolean visible) {
        // Managed follows visible, so hidden items take no space.
        navigationItem.setManaged(visible);
        navigationItem.setVisible(visible);
    }

    private static Throwable unwrap(Throwable failure) {
        Throwable cause = failure;
        // Peels CompletionException and ExecutionException layers until reaching another type or
        // one with no cause.
        while ((cause instanceof CompletionException || cause instanceof ExecutionException)
                && cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    private static boolean terminalHandshake(Throwable failure) {
        Throwable cause = unwrap(failure);
        if (cause instanceof WebSocketHandshakeException handshake) {
            int status = handshake.getResponse().statusCode();
            // HTTP 401, 403, 404 and 409 refusals count as final, so openRealtime schedules no
            // reconnect after them.
            return status == 401 || status == 403 || status == 404 || status == 409;
        }
        return false;
    }

    private record PublicCommunityChoice(WorkspaceDtos.PublicCommunityEntry entry) {
        @Override
        public String toString() {
            // Display text for the public library list: title, type and version.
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
            // Display text showing publication and review state separately.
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
            // Display text with category, status and short entry id.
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
            // Display text with category, status and creation time.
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
        // True only for the same campaign and generation, the same selected character and the same
        // optimistic state instance.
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
        // Input is trimmed. Empty input or cancel gives empty, and a malformed UUID shows a
        // message and also gives empty.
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
        // True only when OK is pressed; closing the dialog counts as cancel.
        return alert.showAndWait().filter(ButtonType.OK::equals).isPresent();
    }

    @Override
    public void close() {
        // Drops the MFA follow-up and stops timers and the return server before closing sockets,
        // audio, notifications and the auth coordinator.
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
        // Polls whichever handoff the timer was started for: deletion cancellation or sign-in.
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
                                        // On error the poll retries after five seconds while the
                                        // handoff is still pending. Otherwise the follow-up action
                                        // and return server are dropped.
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
                                        // Still pending: poll again in two seconds.
                                        if (state == ProductionAuth.PollState.PENDING) {
                                            scheduleAuthenticationPoll(paused, recentDeletion, 2);
                                            return;
                                        }
                                        // A finished poll leaves a session in the coordinator, and
                                        // the app starts as for a restored session.
                                        session = productionAuth.session().orElseThrow();
                                        closeAuthReturn();
                                        productionSession = true;
                                        markConnected(session);
                                        loadUiPreferences();
                                        openSocialRealtime();
                                        // After deletion cancellation the follow-up is a fixed
                                        // status message; otherwise it is the saved MFA action.
                                        Runnable action = recentDeletion
                                                ? () -> setStatus("Account deletion was cancelled after recent MFA.")
                                                : afterMfa;
                                        afterMfa = null;
                                        // The result is the status that stays: it follows the reload's and the
                                        // snapshots', and those of a campaign the reload opens.
                                        AuthSession signedIn = session;
                                        // offlineRestore and realtimeSettled are read only after
                                        // the campaign load, so they are the ones for the campaign
                                        // that load opened.
                                        CompletableFuture.allOf(loadCampaigns(), socialRestore)
                                                .whenComplete((shown, failure) -> Platform.runLater(() -> CompletableFuture
                                                        .allOf(offlineRestore, realtimeSettled)
                                                        .whenComplete((opened, openFailure) -> Platform.runLater(() -> {
                                                            if (action != null && session == signedIn) action.run();
                                                        }))));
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
        // Focus goes to the filter once the dialog is shown.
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
                // Empty cells clear their text so reused cells show nothing stale.
                if (empty || item == null) {
                    setText(null);
                    return;
                }
                // Adds the shortcut and an unavailable marker, both computed from the current
                // context when the cell renders.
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
        // Shortcuts work only in the signed-in shell.
        if (session == null || !applicationShell.isVisible()) return;
        // Escape is consumed only if a layer was closed; otherwise it reaches the focused control.
        if (event.getCode() == KeyCode.ESCAPE && dismissTopShellLayer()) {
            event.consume();
            return;
        }
        // Ctrl+Shift+S opens Social; it is checked before the plain Ctrl shortcuts.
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
        // Ctrl+1 to Ctrl+4 open Home, Live, Dashboard and Studio through executeAction.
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
        // ObservableList.set and setAll move or clear the selection: a newer copy of the open campaign keeps it open.
        if (value != null && currentCampaign != null && value.id().equals(currentCampaign.id())) return;
        // Also ignores events while entries are replaced by replaceCampaign or loadCampaigns.
        if (replacingCampaigns) return;
        selectCampaign(value);
    }

    private static ObservableValue<String> versionCellValue(
            TableColumn.CellDataFeatures<CampaignMember, String> features) {
        // Shown as v plus the version, such as v3.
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
        // Starting at width 440 at x=1000, dragging to x=940 proposes 500; dragging to x=800
        // proposes 640, which is clamped to 560.
        double width = Math.max(400, Math.min(560, proposed));
        utilityDock.setPrefWidth(width);
    }

    private void onSocialResizePressed(MouseEvent event) {
        socialResizeStartX = event.getScreenX();
        // Uses the actual width, which may differ from the preferred width.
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
        // Ignored with no open conversation, which is why closing clears the composer only after
        // clearing the conversation.
        if (activeDirectConversation == null) return;
        directDrafts.put(activeDirectConversation.id(), value);
        // Each keystroke restarts the half-second Social save and sends a typing start, or a stop
        // for blank text.
        socialDraftSaveDelay.playFromStart();
        sendDirectTyping(!value.isBlank());
    }

    private void onSocialListChanged(
            ObservableValue<? extends String> ignored, String ignoredOld, String ignoredValue) {
        renderSocialLists();
    }

    private void onDirectConversationClicked(MouseEvent event) {
        // Double click opens; a null selection is ignored by openDirectConversation.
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
                // Messages by the signed-in user show as You; others use the open conversation's
                // other name.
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
                // A fresh context menu on each render: save items for attachments, reply and
                // acknowledge for undeleted messages, and edit and delete for the user's own
                // messages.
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
                // No menu is set when it has no items, as for a deleted message without
                // attachments.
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
                // Unread counts are shown only when non-zero; the accessible text always gives the
                // count.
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
                // Shows the campaign name and the initial role key.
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

}
