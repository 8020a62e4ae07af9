package com.minonor.desktop;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.DurableTransport;
import com.minonor.client.core.EventIdDeduplicator;
import com.minonor.client.core.OfflineSocialStore;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;
import com.minonor.client.core.OptimisticState;
import com.minonor.client.core.PresenceState;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.RealtimeReconciler;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.development.auth.DevelopmentAuthTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.util.Callback;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final ProtocolCodec codec = new ProtocolCodec();
    private final DesktopAudioCuePlayer audioPlayer = new DesktopAudioCuePlayer(platformTransport, codec.mapper(),
            status -> Platform.runLater(() -> setStatus(status)));
    private final DurableTransport durable = platformTransport;
    private final WorkspaceTransport workspace = platformTransport;
    private final OfflineWorkspaceStore offlineWorkspace = new WindowsDpapiWorkspaceStore(codec.mapper());
    private final OfflineSocialStore offlineSocial = new WindowsDpapiSocialStore(codec.mapper());
    private final WindowsNativeNotifications nativeNotifications = new WindowsNativeNotifications();
    private final DevelopmentAuthTransport developmentAuth = platformTransport;
    private final ProductionAuthCoordinator productionAuth = new ProductionAuthCoordinator(
            platformTransport,
            productionRefreshStore(),
            com.minonor.client.core.ProductionAuth.ClientKind.DESKTOP);
    private final RealtimeTransport realtimeTransport = new JdkRealtimeTransport();
    private final PresenceState presence = new PresenceState();
    private final EventIdDeduplicator eventIds = new EventIdDeduplicator();
    private final EventIdDeduplicator socialEventIds = new EventIdDeduplicator();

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
    private OptimisticState<CampaignCharacter> optimisticCharacter;
    private RealtimeTransport.Connection realtime;
    private RealtimeTransport.Connection socialRealtime;
    private int realtimeGeneration;
    private int socialRealtimeGeneration;
    private int socialRealtimeReconnectAttempt;
    private int workspaceGeneration;
    private int campaignFetchGeneration;
    private int memberFetchGeneration;
    private int characterFetchGeneration;
    private int realtimeReconnectAttempt;
    private int reconnectScheduledGeneration = -1;
    private long realtimeHealthySinceNanos;
    private RealtimeReconciler realtimeReconciler = new RealtimeReconciler();
    private boolean realtimeReconciling;
    private boolean productionSession;
    private PauseTransition authenticationPoll;
    private DesktopAuthReturnServer authReturnServer;
    private Runnable afterMfa;
    private WorkspaceDtos.SocialSnapshot currentSocialSnapshot = new WorkspaceDtos.SocialSnapshot(
            false, null, true, java.util.List.of(), java.util.List.of(), java.util.List.of());
    private java.util.List<WorkspaceDtos.WorkspaceResource> workspaceResourceCache = java.util.List.of();
    private java.util.List<WorkspaceDtos.ChatItem> chatCache = java.util.List.of();
    private WorkspaceDtos.StoryTimeline storyTimelineCache = new WorkspaceDtos.StoryTimeline(java.util.List.of());
    private java.util.List<WorkspaceDtos.InventoryTransaction> inventoryTransactionCache = java.util.List.of();
    private OfflineWorkspaceSnapshot offlineSnapshot;
    private boolean offlineSnapshotActive;
    private boolean realtimeConnected;
    private final PauseTransition draftSaveDelay = new PauseTransition(Duration.seconds(0.5));
    private final javafx.animation.PauseTransition notificationPoll =
            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(30));
    private final javafx.animation.PauseTransition socialDraftSaveDelay =
            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(0.5));
    private final javafx.animation.PauseTransition directTypingExpiry =
            new javafx.animation.PauseTransition(javafx.util.Duration.seconds(8));
    private javafx.animation.PauseTransition socialRealtimeReconnect;
    private final java.util.Set<java.util.UUID> deliveredNotificationIds = new java.util.HashSet<>();
    private DesktopAppearanceManager appearanceManager;
    private javafx.scene.Scene scene;
    private WorkspaceDtos.UiPreferences uiPreferences = WorkspaceDtos.UiPreferences.defaults();
    private boolean applyingUiPreferences;
    private WorkspaceDtos.SocialInbox socialInbox = new WorkspaceDtos.SocialInbox(
            false, null, true, java.util.List.of(), java.util.List.of(), java.util.List.of(), java.util.List.of(), 0, 0);
    private WorkspaceDtos.DirectConversation activeDirectConversation;
    private java.util.UUID directReplyToId;
    private String directMessageNextCursor;
    private final java.util.List<WorkspaceDtos.DirectAttachment> pendingDirectAttachments =
            new java.util.ArrayList<>();
    private java.util.List<WorkspaceDtos.DirectConversation> directConversationCache = java.util.List.of();
    private final java.util.Map<java.util.UUID, java.util.List<WorkspaceDtos.DirectMessage>> directMessageCache =
            new java.util.HashMap<>();
    private final java.util.Map<java.util.UUID, String> directDrafts = new java.util.HashMap<>();
    private double socialResizeStartX;
    private double socialResizeStartWidth;
    private long lastDirectTypingSentNanos;
    private java.util.UUID lastDirectTypingConversation;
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
    private int pendingOperations;
    private final Region shellScrim = new Region();

    @FXML
    private void initialize() {
        installOverlayShell();
        installShellIcons();
        var developmentToolsEnabled = Boolean.getBoolean("minonor.developmentTools");
        developmentTools.setManaged(developmentToolsEnabled);
        developmentTools.setVisible(developmentToolsEnabled);
        serverUrlLabel.setLabelFor(serverUrl);
        bootstrapSecretLabel.setLabelFor(bootstrapSecret);
        identityChoice.setItems(identities);
        campaignList.setItems(campaigns);
        campaignInvitationList.setCellFactory(list -> _lambda$initialize$2(list));
        memberTable.setItems(members);
        characterList.setItems(characters);
        characterAssignee.setItems(members);
        socialPeopleList.setItems(socialPeople);
        socialCampaignPeopleList.setItems(members);
        socialCampaignPeopleList.setCellFactory(list -> _lambda$initialize$3(list));
        incomingFriendRequestList.setItems(incomingFriendRequests);
        outgoingFriendRequestList.setItems(outgoingFriendRequests);
        directConversationList.setItems(directConversations);
        directMessageList.setItems(directMessages);
        socialPeopleList.setCellFactory(list -> _lambda$initialize$4(list));
        // Incoming and outgoing friend requests share one cell factory.
        Callback<ListView<WorkspaceDtos.SocialPerson>, javafx.scene.control.ListCell<WorkspaceDtos.SocialPerson>>
                person = list -> _lambda$initialize$5(list);
        incomingFriendRequestList.setCellFactory(person);
        outgoingFriendRequestList.setCellFactory(person);
        directConversationList.setCellFactory(list -> _lambda$initialize$6(list));
        directMessageList.setCellFactory(list -> _lambda$initialize$7(list));
        socialPeopleList.setOnMouseClicked(event -> _lambda$initialize$8(event));
        directConversationList.setOnMouseClicked(event -> _lambda$initialize$9(event));
        socialSearch.textProperty().addListener((o, oldValue, newValue) -> _lambda$initialize$10(o, oldValue, newValue));
        directMessageComposer.textProperty().addListener((o, oldValue, newValue) ->
                _lambda$initialize$11(o, oldValue, newValue));
        socialDraftSaveDelay.setOnFinished(event -> _lambda$initialize$12(event));
        directTypingExpiry.setOnFinished(event -> _lambda$initialize$13(event));
        socialResizeHandle.setOnMousePressed(event -> _lambda$initialize$14(event));
        socialResizeHandle.setOnMouseDragged(event -> _lambda$initialize$15(event));
        memberRoleChoice.setItems(FXCollections.observableArrayList(
                MemberRole.GM, MemberRole.PLAYER, MemberRole.SCRIBE, MemberRole.SPECTATOR));
        memberRoleChoice.setValue(MemberRole.PLAYER);
        liveAudienceChoice.setItems(FXCollections.observableArrayList("Everyone", "DM team"));
        liveAudienceChoice.setValue("Everyone");
        buildVersionLabel.setText("MinoNor " + ClientBuildInfo.VERSION
                + " · Protocol v2 · server authoritative");
        liveComposer.textProperty().addListener((o, old, value) -> _lambda$initialize$16(o, old, value));
        liveAudienceChoice.valueProperty().addListener((o, old, value) -> _lambda$initialize$17(o, old, value));
        draftSaveDelay.setOnFinished(event -> _lambda$initialize$18(event));
        memberNameColumn.setCellValueFactory(value -> _lambda$initialize$19(value));
        memberRoleColumn.setCellValueFactory(value -> _lambda$initialize$20(value));
        memberVersionColumn.setCellValueFactory(value -> _lambda$initialize$21(value));
        campaignList.getSelectionModel().selectedItemProperty().addListener((observable, old, campaign) ->
                _lambda$initialize$22(observable, old, campaign));
        characterList.getSelectionModel().selectedItemProperty().addListener((observable, old, character) ->
                _lambda$initialize$23(observable, old, character));
        renderWorkspaceState();
        showHub(null, "Home");
        setStatus(developmentToolsEnabled
                ? "Signed out. Continue with Antimatter Zone or open local development tools."
                : "Signed out. Continue securely with Antimatter Zone.");
    }

    private void installOverlayShell() {
        applicationShell.setLeft(null);
        applicationShell.setRight(null);
        shellScrim.getStyleClass().add("shell-scrim");
        shellScrim.setVisible(false);
        shellScrim.setManaged(false);
        shellScrim.setFocusTraversable(false);
        shellScrim.setOnMouseClicked(event -> _lambda$installOverlayShell$24(event));
        navigationOverlay.setVisible(false);
        navigationOverlay.setManaged(false);
        utilityDock.setVisible(false);
        utilityDock.setManaged(false);
        StackPane.setAlignment(navigationOverlay, Pos.CENTER_LEFT);
        StackPane.setAlignment(utilityDock, Pos.CENTER_RIGHT);
        StackPane.setMargin(navigationOverlay, new Insets(76, 12, 52, 12));
        StackPane.setMargin(utilityDock, new Insets(76, 12, 52, 12));
        rootStack.getChildren().addAll(shellScrim, navigationOverlay, utilityDock);
    }

    private void attachShellOverlays() {
        if (shellScrim.getParent() == null) rootStack.getChildren().add(shellScrim);
        if (navigationOverlay.getParent() == null) rootStack.getChildren().add(navigationOverlay);
        if (utilityDock.getParent() == null) rootStack.getChildren().add(utilityDock);
    }

    private void detachShellOverlays() {
        rootStack.getChildren().removeAll(shellScrim, navigationOverlay, utilityDock);
    }

    private void installShellIcons() {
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
        button.setGraphicTextGap(10);
    }

}
