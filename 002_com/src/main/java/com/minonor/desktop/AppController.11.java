package com.minonor.desktop;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.RefreshTokenStore;
import com.minonor.client.core.SecureStorageException;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.WorkspaceDtos;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.http.WebSocketHandshakeException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public final class AppController implements AutoCloseable {
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final ProtocolCodec codec = new ProtocolCodec();
    private final WindowsNativeNotifications nativeNotifications = new WindowsNativeNotifications();
    private final ProductionAuthCoordinator productionAuth = new ProductionAuthCoordinator(
            platformTransport,
            productionRefreshStore(),
            ProductionAuth.ClientKind.DESKTOP
    );
    private final ObservableList<Campaign> campaigns = FXCollections.observableArrayList();
    private final ObservableList<CampaignMember> members = FXCollections.observableArrayList();
    private final ObservableList<CampaignCharacter> characters = FXCollections.observableArrayList();

    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private CampaignCharacter currentCharacter;
    private boolean productionSession;
    private PauseTransition authenticationPoll;
    private DesktopAuthReturnServer authReturnServer;
    private Runnable afterMfa;
    private boolean offlineSnapshotActive;
    private boolean realtimeConnected;
    private final PauseTransition notificationPoll = new PauseTransition(Duration.seconds(30));
    private final Set<UUID> deliveredNotificationIds = new HashSet<>();
    private boolean shellWasAuthenticated;

    @FXML private TextField serverUrl;
    @FXML private Label connectionBadge;
    @FXML private StackPane rootStack;
    @FXML private VBox authenticationGate;
    @FXML private BorderPane applicationShell;
    @FXML private Label authGateHeading;
    @FXML private Label authGateStatus;
    @FXML private Label authGateFailure;
    @FXML private ProgressIndicator authGateProgress;
    @FXML private TitledPane developmentTools;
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
    @FXML private Label campaignTitle;
    @FXML private Label campaignMeta;
    @FXML private Label conflictBanner;
    @FXML private StackPane workspaceContentHost;
    @FXML private VBox campaignRail;
    @FXML private Button navCampaignsButton;
    @FXML private Button navCharactersButton;
    @FXML private Button navCommunityButton;
    @FXML private Button navDashboardButton;
    @FXML private Button navLiveButton;
    @FXML private Button navStoryButton;
    @FXML private Button navWorldButton;
    @FXML private Button navStudioButton;
    @FXML private HBox utilityDock;
    @FXML private Button socialButton;
    @FXML private Label socialCampaignPeopleHeading;
    @FXML private javafx.scene.control.ListView<CampaignMember> socialCampaignPeopleList;
    @FXML private Button manageCampaignPeopleButton;
    @FXML private Label statusText;
    @FXML private ProgressIndicator activityIndicator;

    private int pendingOperations;

    private void replaceCampaign(Campaign campaign) {
        for (int index = 0; index < campaigns.size(); index += 1) {
            Campaign existing = campaigns.get(index);
            if (existing.id().equals(campaign.id())) {
                if (existing.version() > campaign.version()) {
                    return;
                }
                campaigns.set(index, campaign);
                break;
            }
        }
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
        return codec.mapper().convertValue(codec.readSystemData(text), new TypeReference<Map<String, Object>>() {
        });
    }

    private String pretty(Map<String, Object> systemData) {
        try {
            return codec.mapper().writerWithDefaultPrettyPrinter().writeValueAsString(systemData);
        } catch (JsonProcessingException exception) {
            return "{}";
        }
    }

    private ServerProfile readProfile() {
        URI endpoint = URI.create(serverUrl.getText().strip());
        if ("http".equalsIgnoreCase(endpoint.getScheme()) && isLoopbackHost(endpoint.getHost())) {
            return new ServerProfile(endpoint, true);
        }
        return new ServerProfile(endpoint);
    }

    private static boolean isLoopbackHost(String host) {
        return "localhost".equalsIgnoreCase(host)
                || "127.0.0.1".equals(host)
                || "::1".equals(host)
                || "0:0:0:0:0:0:0:1".equals(host);
    }

    private void restoreProductionSession() {
        try {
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
            setStatus("Secure production session could not be restored. Sign in again to replace it.");
        }
    }

    private void beginProductionAuthentication(
            ProductionAuth.Assurance assurance,
            Runnable completionAction
    ) {
        ServerProfile requestedProfile = productionProfile();
        afterMfa = completionAction;
        setStatus(assurance == ProductionAuth.Assurance.MFA
                ? "Opening Lumen Accounts for recent MFA…"
                : "Opening Lumen Accounts sign-in…");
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
                Desktop.getDesktop().browse(launch.authorizationUrl());
                profile = requestedProfile;
                scheduleAuthenticationPoll(requestedProfile, false, 2);
                setStatus("Complete sign-in in your browser. MinoNor is polling with a separate one-time secret.");
            } catch (Exception failure) {
                afterMfa = null;
                productionAuth.cancelPending();
                showFailure(failure);
            }
        });
    }

    private void scheduleAuthenticationPoll(
            ServerProfile requestedProfile,
            boolean deletionCancellation,
            int delaySeconds
    ) {
        if (authenticationPoll != null) {
            authenticationPoll.stop();
        }
        authenticationPoll = new PauseTransition(Duration.seconds(delaySeconds));
        authenticationPoll.setOnFinished(event -> _lambda$scheduleAuthenticationPoll$216(
                deletionCancellation, requestedProfile, event));
        authenticationPoll.play();
    }

    private ProductionAuth.DesktopReturnContext prepareAuthReturn(
            ServerProfile requestedProfile,
            boolean cancellation
    ) {
        closeAuthReturn();
        try {
            authReturnServer = DesktopAuthReturnServer.open(() -> Platform.runLater(() -> {
                boolean relevant = cancellation
                        ? productionAuth.deletionCancellationPending()
                        : productionAuth.pending();
                if (relevant) {
                    scheduleAuthenticationPoll(requestedProfile, cancellation, 0);
                }
            }));
            return authReturnServer.returnContext();
        } catch (IOException failure) {
            authReturnServer = null;
            return null;
        }
    }

    private void closeAuthReturn() {
        DesktopAuthReturnServer server = authReturnServer;
        authReturnServer = null;
        if (server != null) {
            server.close();
        }
    }

    private void requireRecentMfa(Runnable action) {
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
        renderWorkspaceState();
        restoreSocialSnapshot();
        setStatus(
                "Signed in as " + connected.user().displayName()
                        + ". Access credentials remain in memory; refresh is protected by current-user DPAPI."
        );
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
        platformTransport.listNotifications(activeProfile, activeSession, true)
                .whenComplete((inbox, failure) -> Platform.runLater(() -> {
                    // Ignore results that arrive after the profile or session changed.
                    if (profile != activeProfile || session != activeSession) {
                        return;
                    }
                    if (failure == null) {
                        for (WorkspaceDtos.NotificationItem notification : inbox.items()) {
                            if (deliveredNotificationIds.add(notification.id())) {
                                nativeNotifications.show(notification);
                            }
                        }
                        if (deliveredNotificationIds.size() > 500) {
                            Set<UUID> activeIds = new HashSet<>();
                            for (WorkspaceDtos.NotificationItem notification : inbox.items()) {
                                activeIds.add(notification.id());
                            }
                            deliveredNotificationIds.retainAll(activeIds);
                        }
                    }
                    notificationPoll.setOnFinished(event -> _lambda$pollNotifications$219(event));
                    notificationPoll.playFromStart();
                }));
    }

    private static ServerProfile productionProfile() {
        return new ServerProfile(URI.create("https://api.tabletop-service.example"));
    }

    private static RefreshTokenStore productionRefreshStore() {
        try {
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
        if (profile == null || session == null) {
            showMessage("Not connected", "Enter the development workspace first.");
            return false;
        }
        return true;
    }

    private boolean durableWorkspaceReady(String action) {
        if (!realtimeConnected || offlineSnapshotActive) {
            showMessage(
                    "Reconnect required",
                    action + " require a current server connection and version check. No mutation was queued."
            );
            return false;
        }
        return true;
    }

    private <T> void onFx(CompletableFuture<T> operation, Consumer<T> callback) {
        beginOperation();
        operation.whenComplete((value, failure) -> Platform.runLater(() -> {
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
        statusText.getStyleClass().removeAll("status-error", "status-warning");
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
        String message = cause instanceof TransportException transportFailure
                ? transportFailure.getMessage()
                + (transportFailure.requestId() == null
                ? ""
                : " · request " + transportFailure.requestId())
                : Objects.requireNonNullElse(cause.getMessage(), cause.getClass().getSimpleName());
        setStatus("Error: " + message);
        statusText.getStyleClass().add("status-error");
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
        authGateProgress.setManaged(session == null);
        authGateProgress.setVisible(session == null);
    }

    private void endOperation() {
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
        if (authenticated && !shellWasAuthenticated) {
            utilityDock.setPrefWidth(440);
            showSocialTab(WorkspaceDtos.SocialDrawerTab.PEOPLE, false);
            dismissShellOverlays();
        } else if (!authenticated) {
            dismissShellOverlays();
        }
        shellWasAuthenticated = authenticated;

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
        navigationItem.setManaged(visible);
        navigationItem.setVisible(visible);
    }

    private static Throwable unwrap(Throwable failure) {
        Throwable cause = failure;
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
            return status == 401 || status == 403 || status == 404 || status == 409;
        }
        return false;
    }
}
