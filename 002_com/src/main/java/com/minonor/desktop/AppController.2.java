package com.minonor.desktop;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ClientActionRegistry;
import com.minonor.client.core.ProductionAuth;
import com.minonor.client.core.ProductionAuthCoordinator;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.MemberRole;
import com.minonor.protocol.WorkspaceDtos;

import java.awt.Desktop;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public final class AppController implements AutoCloseable {
    private final WorkspaceTransport workspace = platformTransport;
    private final ProductionAuthCoordinator productionAuth =
            new ProductionAuthCoordinator(platformTransport, productionRefreshStore(), ProductionAuth.ClientKind.DESKTOP);
    private final ObservableList<Campaign> campaigns = FXCollections.observableArrayList();

    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private WorkspaceDtos.CampaignHub currentHub;
    private DesktopAppearanceManager appearanceManager;
    private Scene scene;
    private WorkspaceDtos.UiPreferences uiPreferences = WorkspaceDtos.UiPreferences.defaults();
    @FXML
    private BorderPane applicationShell;
    @FXML
    private Label authGateHeading;
    @FXML
    private Label authGateStatus;
    @FXML
    private Button signInAmzButton;
    @FXML
    private ListView<Campaign> campaignList;
    @FXML
    private Label contextActionTitle;
    @FXML
    private Node dashboardView;
    @FXML
    private Node liveView;
    @FXML
    private Node storyView;
    @FXML
    private Node worldView;
    @FXML
    private Node rosterView;
    @FXML
    private Node studioView;
    @FXML
    private Button navHomeButton;
    @FXML
    private Button navCampaignsButton;
    @FXML
    private Button navCharactersButton;
    @FXML
    private Button navCommunityButton;
    @FXML
    private Button navDashboardButton;
    @FXML
    private Button navLiveButton;
    @FXML
    private Button navStoryButton;
    @FXML
    private Button navWorldButton;
    @FXML
    private Button navStudioButton;
    @FXML
    private TextArea liveComposer;
    @FXML
    private Label statusText;

    /** Starts protected sign-in once the update gate has passed. */
    void startAfterUpdateGate() {
        authGateStatus.setText("MinoNor is up to date. Secure sign-in is ready.");
        try {
            if (productionAuth.storedSessionAvailable()) {
                authGateHeading.setText("Restoring your session");
                authGateStatus.setText("Checking your protected refresh session…");
            }
        } catch (RuntimeException unreadableSession) {
            authGateHeading.setText("Welcome to MinoNor");
            authGateStatus.setText("The protected session could not be read. Sign in again to replace it.");
        }
        Platform.runLater(signInAmzButton::requestFocus);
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
        try {
            if (!java.awt.Desktop.isDesktopSupported()
                    || !java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                throw new IllegalStateException("No system browser is available");
            }
            java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
        } catch (Exception failure) {
            showFailure(failure);
        }
    }

    void attachAppearance(final Scene scene, final DesktopAppearanceManager appearanceManager) {
        this.scene = Objects.requireNonNull(scene, "scene");
        this.appearanceManager = Objects.requireNonNull(appearanceManager, "appearanceManager");
        uiPreferences = appearanceManager.current();
        appearanceManager.apply(scene);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> _lambda$attachAppearance$25(event));
    }

    private void loadUiPreferences() {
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
        onFx(workspace.updateUiPreferences(
                        profile, session, uiPreferences.version(), update),
                this::acceptUiPreferences);
    }

    private void acceptUiPreferences(final WorkspaceDtos.UiPreferences preferences) {
        uiPreferences = preferences;
        if (appearanceManager != null && scene != null && session != null) {
            try {
                appearanceManager.acceptAuthorized(session.user().id(), preferences);
            } catch (RuntimeException cacheFailure) {
                setStatus("Appearance is synchronized, but its encrypted local cache could not be updated.");
            }
            appearanceManager.apply(scene);
        }
        applyDesktopLayout(preferences.desktopLayout().mode(), false);
    }

    @FXML
    private void showAppearanceManager() {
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
        final boolean isCustomAccent = uiPreferences.accent().kind() == WorkspaceDtos.AccentKind.CUSTOM;
        accentMode.setValue(isCustomAccent ? "custom" : uiPreferences.accent().value());

        final TextField customAccent = new TextField(isCustomAccent
                ? uiPreferences.accent().value() : "#087D73");
        customAccent.setPromptText("#087D73");
        customAccent.setDisable(!isCustomAccent);
        accentMode.valueProperty().addListener((observable, oldValue, newValue) ->
                _lambda$showAppearanceManager$26(customAccent, observable, oldValue, newValue));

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

        dialog.showAndWait().ifPresent(response -> {
            if (response.getButtonData() == ButtonBar.ButtonData.LEFT) {
                onFx(workspace.resetUiPreferences(profile, session, uiPreferences.version()), this::acceptUiPreferences);
                return;
            }
            if (response.getButtonData() != ButtonBar.ButtonData.OK_DONE) {
                return;
            }
            try {
                final WorkspaceDtos.UiAccent accent = "custom".equals(accentMode.getValue())
                        ? new WorkspaceDtos.UiAccent(
                                WorkspaceDtos.AccentKind.CUSTOM,
                                customAccent.getText().strip().toUpperCase(Locale.ROOT))
                        : new WorkspaceDtos.UiAccent(WorkspaceDtos.AccentKind.PRESET, accentMode.getValue());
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
        if (session == null || !applicationShell.isVisible()) {
            return;
        }
        final ObservableList<ClientActionRegistry.Action> actions =
                FXCollections.observableArrayList(ClientActionRegistry.all());
        final TextField filter = new TextField();
        filter.setPromptText("Search commands, destinations, maps, rolls, or settings");
        final ListView<ClientActionRegistry.Action> results = new ListView<>(actions);
        results.setPrefHeight(430);
        results.setPrefWidth(620);
        results.setAccessibleText("Available MinoNor commands");
        results.setCellFactory(view -> _lambda$showCommandPalette$28(view));

        filter.textProperty().addListener(
                (observable, previousFilter, query) ->
                        _lambda$showCommandPalette$29(actions, observable, previousFilter, query));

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
        results.setOnMouseClicked(event -> _lambda$showCommandPalette$31(executeSelection, event));
        results.setOnKeyPressed(event -> _lambda$showCommandPalette$32(executeSelection, event));
        dialog.setOnShown(event -> _lambda$showCommandPalette$33(filter, event));
        dialog.show();
    }

    private static ClientActionRegistry.Action findAction(final String id) {
        return ClientActionRegistry.all().stream()
                .filter(action -> action.id().equals(id))
                .findFirst()
                .orElseThrow();
    }

    private boolean commandEnabled(final ClientActionRegistry.Action action) {
        final MemberRole role = currentHub == null ? null : switch (currentHub.builtInRole()) {
            case "owner" -> MemberRole.OWNER;
            case "gm" -> MemberRole.GM;
            case "player" -> MemberRole.PLAYER;
            case "scribe" -> MemberRole.SCRIBE;
            case "spectator" -> MemberRole.SPECTATOR;
            default -> null;
        };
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
        hideNavigationOverlay(false);
        switch (action.id()) {
            case "home.open" -> {
                campaignList.getSelectionModel().clearSelection();
                selectNavigationButton(navHomeButton);
            }
            case "live.open" -> showHub(liveView, "Live");
            case "campaign.overview" -> showHub(dashboardView, "Dashboard");
            case "campaign.story" -> showHub(storyView, "Story");
            case "campaign.world", "map.reveal" -> showHub(worldView, "World");
            case "campaign.access.manage" -> showHub(rosterView, "Campaign access");
            case "campaign.studio", "character.open" -> showHub(studioView, "Studio");
            case "appearance.open" -> showAppearanceManager();
            case "social.open" -> { showSocialTab(WorkspaceDtos.SocialDrawerTab.PEOPLE, false); showSocialDock(false); }
            case "community.browse" -> browseCommunity();
            case "chat.post" -> focusComposer("");
            case "session.start" -> focusComposer("/start ");
            case "session.end" -> focusComposer("/end");
            case "roll.request" -> focusComposer("/roll ");
            case "sound.play" -> focusComposer("/sound ");
            default -> throw new IllegalArgumentException("Unsupported client action");
        }
    }

    private void focusComposer(final String seedText) {
        showHub(liveView, "Live");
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
        final ChoiceDialog<Campaign> dialog = new ChoiceDialog<>(campaigns.get(0), campaigns);
        dialog.setTitle("Open Characters");
        dialog.setHeaderText("Choose a campaign");
        dialog.showAndWait().ifPresent(selected -> {
            campaignList.getSelectionModel().select(selected);
            Platform.runLater(() -> showHub(studioView, "Studio"));
        });
    }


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
        if (currentCampaign != null) {
            switch (mode) {
                case PREPARE, CUSTOM -> showHub(studioView, "Studio");
                case RUN_SESSION -> showHub(liveView, "Live");
                case REVIEW -> showHub(storyView, "Story");
                default -> { }
            }
        }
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
        for (final Node hub : List.of(dashboardView, liveView, storyView, worldView, rosterView, studioView)) {
            final boolean visible = hub == target;
            hub.setManaged(visible);
            hub.setVisible(visible);
        }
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
        if (productionAuth.revocationPending()) {
            setStatus("Finish the pending server sign-out before starting a new session.");
            statusText.getStyleClass().add("status-warning");
            renderWorkspaceState();
            return;
        }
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
        final ServerProfile authentication = productionProfile();
        this.profile = authentication;
        if (productionAuth.deletionCancellationPending()) {
            scheduleAuthenticationPoll(authentication, true, 0);
            return;
        }
        setStatus("Opening Antimatter Zone for recent MFA and account-deletion cancellation…");
        final ProductionAuth.DesktopReturnContext returnContext = prepareAuthReturn(authentication, true);
        final var challenge = productionAuth.beginDeletionCancellation(authentication, returnContext);
        challenge.whenComplete((launch, failure) -> {
            if (failure != null) {
                closeAuthReturn();
            }
        });
        onFx(challenge, launch -> {
            try {
                if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    throw new IllegalStateException("No system browser is available");
                }
                Desktop.getDesktop().browse(launch.authorizationUrl());
                scheduleAuthenticationPoll(authentication, true, 2);
                setStatus("Complete recent MFA in your browser to cancel account deletion.");
            } catch (Exception failure) {
                productionAuth.cancelPending();
                showFailure(failure);
            }
        });
    }

}
