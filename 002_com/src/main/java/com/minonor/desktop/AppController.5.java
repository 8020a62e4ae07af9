package com.minonor.desktop;
import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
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
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public final class AppController implements AutoCloseable {
    private final JdkDurableTransport platformTransport = new JdkDurableTransport();
    private final ProtocolCodec codec = new ProtocolCodec();
    private final ObservableList<CampaignMember> members = FXCollections.observableArrayList();
    private final WorkspaceTransport workspace = platformTransport;
    private final DesktopAudioCuePlayer audioPlayer = new DesktopAudioCuePlayer(
            platformTransport, codec.mapper(), message -> Platform.runLater(() -> setStatus(message)));

    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private CampaignHub currentHub;
    private int workspaceGeneration;
    private List<WorkspaceResource> workspaceResourceCache = List.of();
    private List<InventoryTransaction> inventoryTransactionCache = List.of();

    @FXML private VBox worldResourceItems;
    @FXML private VBox inventoryTransactionItems;

    private record ResourceChoice(WorkspaceResource resource) {
        @Override
        public String toString() {
            return resource.title() + " · " + shortId(resource.id());
        }
    }

    private void renderWorkspaceResources(List<WorkspaceResource> resources) {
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
            if (resource.kind() == ResourceKind.CHARACTER_SHEET) {
                CharacterSheetBody sheet = characterSheetBody(resource.body());
                Label fields = new Label(sheet == null ? "Sheet data needs to be refreshed"
                        : (sheet.values().size() + sheet.textValues().size() + sheet.booleanValues().size())
                                + " fields · " + sheet.formulas().size() + " quick formulas · "
                                + sheet.currencies().size() + " currencies");
                fields.getStyleClass().add("workspace-meta");
                item.getChildren().add(fields);
                if (currentHub != null
                        && (resource.ownerMemberId().equals(currentHub.memberId()) || currentUserIsDm())) {
                    Button editSheet = new Button("Edit sheet");
                    editSheet.getStyleClass().add("secondary-button");
                    editSheet.setOnAction(event -> editCharacterSheet(resource, event));
                    item.getChildren().add(editSheet);
                }
            } else if (resource.kind() == ResourceKind.SCHEMA_TEMPLATE) {
                SchemaTemplateBody template = schemaTemplateBody(resource.body());
                Label fields = new Label(template == null ? "Template data needs to be refreshed"
                        : template.fields().size() + " typed fields");
                fields.getStyleClass().add("workspace-meta");
                item.getChildren().add(fields);
                if (currentUserIsDm()) {
                    Button editTemplate = new Button("Edit template");
                    editTemplate.getStyleClass().add("secondary-button");
                    editTemplate.setOnAction(event -> editSchemaTemplate(resource, event));
                    item.getChildren().add(editTemplate);
                }
            } else if (resource.kind() == ResourceKind.MAP) {
                MapBody map = tacticalMapBody(resource);
                Label minimap = new Label(map == null ? "Map data needs to be refreshed"
                        : map.layers().size() + " layers · " + map.objects().size() + " objects · "
                                + map.initiative().size() + " in initiative");
                minimap.getStyleClass().add("workspace-meta");
                Button open = new Button(currentUserIsDm() ? "Open tactical map" : "View tactical map");
                open.getStyleClass().add("secondary-button");
                open.setMinHeight(48);
                open.setDisable(map == null);
                open.setAccessibleText(open.getText() + " " + resource.title());
                open.setOnAction(event -> openTacticalMap(resource));
                item.getChildren().addAll(minimap, open);
            } else if (resource.kind() == ResourceKind.AUDIO_CUE) {
                AudioCueBody cue = audioCueBody(resource);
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
            return codec.mapper().convertValue(resource.body(), AudioCueBody.class);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private MapBody tacticalMapBody(WorkspaceResource resource) {
        try {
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
        if (map.uploadId() == null) {
            showTacticalMapDialog(resource, map, null);
            return;
        }
        Campaign campaign = currentCampaign;
        if (campaign == null || profile == null || session == null) return;
        Path download;
        try {
            download = Files.createTempFile("minonor-map-", ".image");
        } catch (IOException exception) {
            showMessage("Map background unavailable", "The map can still be opened without its background.");
            showTacticalMapDialog(resource, map, null);
            return;
        }
        final int expectedGeneration = workspaceGeneration;
        setStatus("Loading the protected map background…");
        platformTransport.downloadImage(profile, session, campaign.id(), map.uploadId(), download, 100L * 1024L * 1024L)
                .whenComplete((downloadResource, error) -> Platform.runLater(() -> {
                    Image background = null;
                    try {
                        if (error == null) {
                            try (var input = Files.newInputStream(downloadResource.file())) {
                                background = new Image(input, 4096, 4096, true, true);
                            }
                            if (background.isError() || background.getWidth() < 1
                                    || background.getHeight() < 1
                                    || background.getWidth() * background.getHeight() > 16_000_000) {
                                background = null;
                            }
                        }
                    } catch (IOException | IllegalArgumentException ignored) {
                        background = null;
                    } finally {
                        try { Files.deleteIfExists(download); } catch (IOException ignored) { }
                    }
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
        new TacticalMapDialog(resource.title(), map, background, List.copyOf(members), currentUserIsDm(),
                updated -> saveTacticalMap(resource, updated)).show();
    }

    private void saveTacticalMap(WorkspaceResource resource, MapBody map) {
        Campaign campaign = currentCampaign;
        if (campaign == null || !currentUserIsDm() || !ready()) return;
        if (!durableWorkspaceReady("Map changes")) return;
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
        if (campaign == null || currentHub == null || !ready()) return;
        if (!durableWorkspaceReady("Inventory requests")) return;
        ChoiceDialog<InventoryAction> actionDialog = new ChoiceDialog<>(
                InventoryAction.PURCHASE, InventoryAction.values());
        actionDialog.setTitle("Inventory request");
        actionDialog.setHeaderText("Choose a server-audited inventory action");
        actionDialog.setContentText("Action");
        InventoryAction action = actionDialog.showAndWait().orElse(null);
        if (action == null) return;

        WorkspaceResource item = chooseResource("Choose item", ResourceKind.ITEM, false);
        if (item == null) return;
        WorkspaceResource target = chooseResource("Choose target sheet", ResourceKind.CHARACTER_SHEET,
                !currentUserIsDm());
        if (target == null) return;
        WorkspaceResource source = null;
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
            currency = currencyDialog.showAndWait().map(String::trim).orElse("");
            if (currency.isEmpty()) return;
        }
        TextInputDialog quantityDialog = new TextInputDialog("1");
        quantityDialog.setTitle("Inventory quantity");
        quantityDialog.setHeaderText("Enter a quantity from 1 to 1,000,000");
        quantityDialog.setContentText("Quantity");
        long quantity;
        try {
            quantity = Long.parseLong(quantityDialog.showAndWait().orElse(""));
        } catch (NumberFormatException ignored) {
            showMessage("Invalid quantity", "Enter a whole number from 1 to 1,000,000.");
            return;
        }
        final InventoryTransactionCreate request;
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
                    refreshInventoryTransactions(campaign, expectedGeneration);
                });
    }

    private WorkspaceResource chooseResource(String title, ResourceKind kind, boolean ownOnly) {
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
        Map expectedVersions = approve ? inventoryVersions(transaction) : Map.of();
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
                    refreshCampaignHub(campaign, expectedGeneration);
                });
    }
}
