/*
 * Runs a modal JavaFX editor and viewer for one tactical map. The editor holds the map as an
 * immutable `WorkspaceDtos.MapBody`: each toolbar action, mouse gesture or key press hands `body`
 * to a `TacticalMapState` helper and keeps the returned copy. After each change, `render()`
 * repaints the canvas and re-enables buttons from the new state. Mouse and keyboard input both end
 * in `applyInteraction` or `finishStroke`, through shared fields that track the current tool, drag
 * origin, picked token and keyboard cursor. Edits stay local until "Save map" passes the current
 * body to `onSave`.
 */
package com.minonor.desktop;

import com.minonor.client.core.TacticalMapState;
import com.minonor.client.core.UuidV7;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

final class TacticalMapDialog {
  /**
   * Logical view size used only to compute the fit scale in `scale()`; the canvas is created at
   * this size and the scene is larger to leave room for the toolbars.
   */
  private static final double VIEW_WIDTH = 960;
  private static final double VIEW_HEIGHT = 600;

  private final Stage stage = new Stage();
  private final Canvas canvas = new Canvas(VIEW_WIDTH, VIEW_HEIGHT);
  private final Label status = new Label();
  private final TextField label = new TextField("Token");
  private final ComboBox<String> layerSelect = new ComboBox<>();
  private final ComboBox<TokenOwner> tokenOwner = new ComboBox<>();
  private final Button previousTurn = new Button("Previous turn");
  private final Button nextTurn = new Button("Next turn");
  private final Button initiativeEarlier = new Button("Move active earlier");
  private final Button initiativeLater = new Button("Move active later");
  private final Button inspectObjects = new Button("Inspect objects");
  private final Button startEncounter = new Button("Start encounter");
  private final Button endEncounter = new Button("End encounter");
  /**
   * Map-space points of the freehand stroke in progress for the annotation and polygon-fog tools;
   * it is cleared when a stroke finishes or the tool changes, and holds at most 200 points.
   */
  private final List<WorkspaceDtos.MapPoint> strokePoints = new ArrayList<>();
  private final boolean editable;
  private final Consumer<WorkspaceDtos.MapBody> onSave;
  private final Image backgroundImage;
  /**
   * Current working copy of the map, replaced wholesale by every edit; `render()` and all hit
   * tests read it, so it must be reassigned before repainting.
   */
  private WorkspaceDtos.MapBody body;
  /**
   * Id of the layer picked in `layerSelect`; may name a layer that no longer exists, in which case
   * `selectedLayer()` returns null and `targetLayer` falls back to the first editable layer.
   */
  private UUID selectedLayerId;
  private TacticalMapState.Viewport viewport = TacticalMapState.Viewport.initial();
  private Tool tool = Tool.MEASURE;
  /**
   * Map-space position of the last mouse press, rounded into the start point when the button is
   * released.
   */
  private double startX;
  private double startY;
  /**
   * View-space position of the previous mouse event, used by the pan tool to turn each drag step
   * into a map-space delta.
   */
  private double lastViewX;
  private double lastViewY;
  /**
   * Token picked by the move tool, either on mouse press or by the first Enter press; null means
   * no token is held.
   */
  private UUID movingObject;
  /**
   * Keyboard cursor in map pixels, kept within 0..width and 0..height by `keyPressed` and drawn as
   * a small cross.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Start corner of a two-press keyboard gesture; both are null when no start has been set, and
   * they are always set and cleared together.
   */
  private Integer keyboardStartX;
  private Integer keyboardStartY;

  TacticalMapDialog(String campaignTitle, WorkspaceDtos.MapBody initialBody,
      Image backgroundImage, List<CampaignMember> members, boolean editable,
      Consumer<WorkspaceDtos.MapBody> onSave) {
    MinoNorApplication.applyIcon(stage);
    this.body = initialBody;
    this.backgroundImage = backgroundImage;
    this.editable = editable;
    this.onSave = onSave;
    // The null-member entry comes first so new tokens are unassigned by default, and `editObject`
    // falls back to it for objects whose owner is no longer listed.
    tokenOwner.getItems().add(new TokenOwner(null, "Unassigned token"));
    members.stream()
        .filter(CampaignMember::active)
        .forEach(member -> tokenOwner.getItems().add(
            new TokenOwner(member.id(), member.displayName())));
    tokenOwner.getSelectionModel().selectFirst();
    // Starts on the layer with the lowest position, or null for a map without layers; this must be
    // set before `layerToolbar()` runs, because `refreshLayerChoices` selects the combo entry by
    // this id.
    selectedLayerId = initialBody.layers().stream()
        .min(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
        .map(WorkspaceDtos.MapLayer::id)
        .orElse(null);
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.setTitle(campaignTitle + " — Tactical map");
    // `toolbar()` reads `body.initiative()` to disable the turn buttons, so `body` has to be
    // assigned above this call.
    ScrollPane toolbarPane = horizontalToolbar(toolbar());
    ScrollPane layerPane = horizontalToolbar(layerToolbar());
    VBox chrome = new VBox(8, toolbarPane, layerPane, status);
    chrome.setPadding(new Insets(12));
    status.setText(editable
        ? "Measure is active. Choose a tool, then drag or click on the map."
        : "Viewer mode. Drag anywhere to measure distance.");
    status.setWrapText(true);
    ScrollPane canvasPane = new ScrollPane(canvas);
    canvasPane.setFitToWidth(false);
    canvasPane.setFitToHeight(false);
    BorderPane root = new BorderPane(canvasPane);
    root.setTop(chrome);
    root.setStyle("-fx-background-color: #11131d;");
    canvas.setAccessibleText("Tactical map canvas. Use the labeled toolbar "
        + "controls to choose an interaction.");
    canvas.setFocusTraversable(true);
    canvas.addEventHandler(MouseEvent.MOUSE_PRESSED, this::pressed);
    canvas.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::dragged);
    canvas.addEventHandler(MouseEvent.MOUSE_RELEASED, this::released);
    canvas.addEventHandler(KeyEvent.KEY_PRESSED, this::keyPressed);
    stage.setScene(new Scene(root, 1040, 760));
    // First paint; it also sets the disabled state of the encounter, initiative and inspect
    // buttons, which only `render()` updates.
    render();
  }

  /**
   * Wraps a toolbar row so narrow windows scroll it sideways instead of clipping buttons; the
   * vertical bar is suppressed because each row is a single line.
   */
  private static ScrollPane horizontalToolbar(HBox content) {
    ScrollPane pane = new ScrollPane(content);
    pane.setFitToHeight(true);
    pane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    pane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    pane.setPannable(true);
    pane.setStyle("-fx-background-color: transparent; "
        + "-fx-background: transparent;");
    return pane;
  }

  /**
   * Blocks the caller until the modal stage closes; only the "Save map" button calls `onSave`, so
   * closing the window any other way drops the edits.
   */
  void show() {
    stage.showAndWait();
  }

  private HBox toolbar() {
    HBox box = new HBox(8);
    // Pan and Measure are always enabled, so viewers can still inspect; every editing tool is
    // disabled when `editable` is false.
    box.getChildren().add(toolButton("Pan", Tool.PAN, true));
    box.getChildren().add(toolButton("Measure", Tool.MEASURE, true));
    box.getChildren().add(toolButton("Move token", Tool.MOVE, editable));
    box.getChildren().add(toolButton("Add token", Tool.TOKEN, editable));
    box.getChildren().add(toolButton(
        "Assign owner", Tool.ASSIGN_OWNER, editable));
    box.getChildren().add(toolButton("Remove token", Tool.REMOVE_TOKEN, editable));
    box.getChildren().add(toolButton("Add pin", Tool.PIN, editable));
    box.getChildren().add(toolButton(
        "Draw annotation", Tool.ANNOTATION, editable));
    box.getChildren().add(toolButton("Add fog", Tool.FOG, editable));
    box.getChildren().add(toolButton(
        "Draw polygon fog", Tool.FOG_POLYGON, editable));
    box.getChildren().add(toolButton("Reveal area", Tool.REVEAL, editable));
    inspectObjects.setMinHeight(44);
    inspectObjects.setOnAction(event -> inspectObjects());
    box.getChildren().add(inspectObjects);
    startEncounter.setMinHeight(44);
    // Starting and ending an encounter run through `applyMapChange`, so an exception from the
    // state helper is shown in the status label and the previous body is kept.
    startEncounter.setOnAction(event -> applyMapChange(() -> {
      body = TacticalMapState.startEncounter(body);
      status.setText("Encounter started from map tokens. Save to synchronize it.");
    }));
    box.getChildren().add(startEncounter);
    endEncounter.setMinHeight(44);
    endEncounter.setOnAction(event -> applyMapChange(() -> {
      body = TacticalMapState.endEncounter(body);
      status.setText("Encounter ended. Tokens remain on the map. Save to synchronize it.");
    }));
    box.getChildren().add(endEncounter);
    label.setPromptText("Token or pin label");
    label.setAccessibleText("Label for the next token or pin");
    label.setMaxWidth(180);
    label.setDisable(!editable);
    box.getChildren().add(label);
    tokenOwner.setPromptText("Owner for new tokens");
    tokenOwner.setAccessibleText("Owner for new map tokens");
    tokenOwner.setPrefWidth(220);
    tokenOwner.setDisable(!editable);
    box.getChildren().add(tokenOwner);
    // Initial disabled state only; `render()` recomputes it after every change.
    previousTurn.setDisable(!editable || body.initiative().isEmpty());
    previousTurn.setMinHeight(44);
    previousTurn.setOnAction(event -> {
      body = TacticalMapState.retreatInitiative(body);
      status.setText("Initiative moved to the previous turn. Save to synchronize it.");
      render();
    });
    box.getChildren().add(previousTurn);
    nextTurn.setDisable(!editable || body.initiative().isEmpty());
    nextTurn.setMinHeight(44);
    nextTurn.setOnAction(event -> {
      body = TacticalMapState.advanceInitiative(body);
      status.setText("Initiative advanced. Save to synchronize it.");
      render();
    });
    box.getChildren().add(nextTurn);
    initiativeEarlier.setMinHeight(44);
    initiativeEarlier.setOnAction(event -> {
      body = TacticalMapState.moveActiveInitiative(body, -1);
      status.setText("Active initiative moved earlier. Save to synchronize it.");
      render();
    });
    box.getChildren().add(initiativeEarlier);
    initiativeLater.setMinHeight(44);
    initiativeLater.setOnAction(event -> {
      body = TacticalMapState.moveActiveInitiative(body, 1);
      status.setText("Active initiative moved later. Save to synchronize it.");
      render();
    });
    box.getChildren().add(initiativeLater);
    Button zoomOutButton = new Button("Zoom out");
    zoomOutButton.setMinHeight(44);
    // 0.8 and 1.25 are reciprocals, so a zoom out followed by a zoom in asks for the original zoom
    // again, e.g. 1.0 → 0.8 → 1.0.
    zoomOutButton.setOnAction(event -> zoomBy(0.8));
    box.getChildren().add(zoomOutButton);
    Button fitButton = new Button("Fit");
    fitButton.setMinHeight(44);
    fitButton.setOnAction(event -> {
      // Resetting the viewport restores zoom 1 and the initial pan, which with `scale()` means the
      // whole map is fitted to the view.
      viewport = TacticalMapState.Viewport.initial();
      status.setText("Map view reset to fit.");
      render();
    });
    box.getChildren().add(fitButton);
    Button zoomInButton = new Button("Zoom in");
    zoomInButton.setMinHeight(44);
    zoomInButton.setOnAction(event -> zoomBy(1.25));
    box.getChildren().add(zoomInButton);
    Button saveButton = new Button("Save map");
    saveButton.setDisable(!editable);
    saveButton.setMinHeight(44);
    saveButton.setOnAction(event -> {
      // Hands the current body to the caller and closes; nothing is validated or sent here beyond
      // what each edit already applied.
      onSave.accept(body);
      stage.close();
    });
    box.getChildren().add(saveButton);
    HBox.setHgrow(label, Priority.ALWAYS);
    return box;
  }

  private HBox layerToolbar() {
    HBox box = new HBox(8);
    layerSelect.setAccessibleText("Active map layer");
    layerSelect.setPrefWidth(260);
    // The combo index is mapped back through `orderedLayers()`, which matches because
    // `refreshLayerChoices` fills the items in the same position order; an index of -1 (no
    // selection) is ignored.
    layerSelect.setOnAction(event -> {
      int selectedIndex = layerSelect.getSelectionModel().getSelectedIndex();
      List<WorkspaceDtos.MapLayer> layers = orderedLayers();
      if (selectedIndex >= 0 && selectedIndex < layers.size()) {
        selectedLayerId = layers.get(selectedIndex).id();
      }
    });
    box.getChildren().add(layerSelect);
    // Viewers get only the selector, so they can pick a layer but cannot change layers.
    if (!editable) {
      refreshLayerChoices();
      return box;
    }
    box.getChildren().add(actionButton("Add layer", this::addLayer));
    box.getChildren().add(actionButton("Rename", this::renameLayer));
    box.getChildren().add(actionButton("Move down", () -> moveLayer(-1)));
    box.getChildren().add(actionButton("Move up", () -> moveLayer(1)));
    box.getChildren().add(actionButton(
        "Player visibility", this::toggleLayerVisibility));
    box.getChildren().add(actionButton("Lock / unlock", this::toggleLayerLock));
    box.getChildren().add(actionButton("Delete empty", this::deleteLayer));
    refreshLayerChoices();
    return box;
  }

  private Button actionButton(String text, Runnable runnable) {
    Button button = new Button(text);
    button.setMinHeight(44);
    button.setOnAction(event -> runnable.run());
    return button;
  }

  /**
   * Layers sorted by ascending position; both the combo items and index lookups depend on this
   * single ordering.
   */
  private List<WorkspaceDtos.MapLayer> orderedLayers() {
    return body.layers().stream()
        .sorted(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
        .toList();
  }

  private WorkspaceDtos.MapLayer selectedLayer() {
    return body.layers().stream()
        .filter(layer -> layer.id().equals(selectedLayerId))
        .findFirst().orElse(null);
  }

  /**
   * Rebuilds the combo labels from the current body, e.g. a layer at position 0 named "Ground" of
   * kind TOKENS, locked, reads "1. Ground · tokens · locked". It then reselects the layer with
   * `selectedLayerId`. If that layer is gone, it switches to the first layer by position. With no
   * layers, both the selection and the id are left as they were.
   */
  private void refreshLayerChoices() {
    List<WorkspaceDtos.MapLayer> layers = orderedLayers();
    layerSelect.getItems().setAll(layers.stream()
        .map(layer -> layer.position() + 1 + ". " + layer.name() + " · "
            + layer.kind().name().toLowerCase(Locale.ROOT)
            + (layer.locked() ? " · locked" : ""))
        .toList());
    for (int i = 0; i < layers.size(); i++) {
      if (layers.get(i).id().equals(selectedLayerId)) {
        layerSelect.getSelectionModel().select(i);
        return;
      }
    }
    if (!layers.isEmpty()) {
      selectedLayerId = layers.getFirst().id();
      layerSelect.getSelectionModel().select(0);
    }
  }

  /**
   * Two chained dialogs: a blank or cancelled name stops before the kind is asked, and cancelling
   * the kind dialog adds nothing.
   */
  private void addLayer() {
    TextInputDialog dialog = new TextInputDialog("New layer");
    dialog.setTitle("Add map layer");
    dialog.setHeaderText("Name the new layer");
    dialog.showAndWait()
        .map(String::strip)
        .filter(s -> !s.isEmpty())
        .ifPresent(s -> {
          ChoiceDialog<WorkspaceDtos.MapLayerKind> kindDialog = new ChoiceDialog<>(
              WorkspaceDtos.MapLayerKind.ANNOTATIONS,
              List.of(WorkspaceDtos.MapLayerKind.values()));
          kindDialog.setTitle("Layer type");
          kindDialog.setHeaderText("Choose what this layer contains");
          kindDialog.showAndWait().ifPresent(kind -> applyLayerChange(() -> {
            UUID uuid = UuidV7.next();
            body = TacticalMapState.addLayer(
                body, uuid, s, kind, kind != WorkspaceDtos.MapLayerKind.GM);
            // Selects the new layer so the next object goes onto it; this runs before
            // `refreshLayerChoices`, which then highlights it.
            selectedLayerId = uuid;
            status.setText("Layer added. Save to synchronize it.");
          }));
        });
  }

  private void renameLayer() {
    WorkspaceDtos.MapLayer layer = selectedLayer();
    if (layer == null) {
      return;
    }
    // The dialog is prefilled with the current name; a cancelled or blank entry leaves the layer
    // unchanged.
    TextInputDialog dialog = new TextInputDialog(layer.name());
    dialog.setTitle("Rename map layer");
    dialog.setHeaderText("Layer names are visible according to the map audience.");
    dialog.showAndWait()
        .map(String::strip)
        .filter(s -> !s.isEmpty())
        .ifPresent(s -> applyLayerChange(() -> {
          body = TacticalMapState.updateLayer(body, layer.id(), s,
              layer.visibleToPlayers(), layer.locked());
          status.setText("Layer renamed. Save to synchronize it.");
        }));
  }

  /**
   * `delta` is +1 for "Move up" and -1 for "Move down" in layer position; the helper applies the
   * actual reorder.
   */
  private void moveLayer(int delta) {
    if (selectedLayerId == null) {
      return;
    }
    applyLayerChange(() -> {
      body = TacticalMapState.moveLayer(body, selectedLayerId, delta);
      status.setText("Layer order updated. Save to synchronize it.");
    });
  }

  private void toggleLayerVisibility() {
    WorkspaceDtos.MapLayer layer = selectedLayer();
    if (layer == null) {
      return;
    }
    // Refused here before any state change, so GM layers can never be toggled visible from this
    // dialog.
    if (layer.kind() == WorkspaceDtos.MapLayerKind.GM) {
      status.setText("GM layers always remain hidden from players.");
      return;
    }
    applyLayerChange(() -> {
      body = TacticalMapState.updateLayer(
          body, layer.id(), layer.name(),
          !layer.visibleToPlayers(), layer.locked());
      status.setText("Player visibility updated. Save to synchronize it.");
    });
  }

  private void toggleLayerLock() {
    WorkspaceDtos.MapLayer layer = selectedLayer();
    if (layer == null) {
      return;
    }
    applyLayerChange(() -> {
      body = TacticalMapState.updateLayer(
          body, layer.id(), layer.name(),
          layer.visibleToPlayers(), !layer.locked());
      // `layer` is the snapshot taken before the toggle, so a layer that was locked reports
      // "unlocked".
      status.setText(layer.locked()
          ? "Layer unlocked. Save to synchronize it."
          : "Layer locked. Save to synchronize it.");
    });
  }

  private void deleteLayer() {
    if (selectedLayerId == null) {
      return;
    }
    applyLayerChange(() -> {
      body = TacticalMapState.removeLayer(body, selectedLayerId);
      // After removal, the lowest-position remaining layer becomes active, or null when none
      // remain.
      selectedLayerId = body.layers().stream()
          .min(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
          .map(WorkspaceDtos.MapLayer::id)
          .orElse(null);
      status.setText("Empty layer deleted. Save to synchronize it.");
    });
  }

  /**
   * Runs a layer edit and then refreshes the combo labels and the canvas. Because each edit
   * reassigns `body` only after the helper returns, a thrown `IllegalArgumentException` or
   * `IllegalStateException` leaves the map unchanged and its message is shown as status instead.
   */
  private void applyLayerChange(Runnable runnable) {
    try {
      runnable.run();
      refreshLayerChoices();
      render();
    } catch (IllegalArgumentException | IllegalStateException e) {
      status.setText(e.getMessage());
    }
  }

  /**
   * Same error handling as `applyLayerChange` for object and encounter edits; the layer list is
   * refreshed too, because object edits can change which layers are used.
   */
  private void applyMapChange(Runnable runnable) {
    try {
      runnable.run();
      refreshLayerChoices();
      render();
    } catch (IllegalArgumentException | IllegalStateException e) {
      status.setText(e.getMessage());
    }
  }

  private void inspectObjects() {
    if (body.objects().isEmpty()) {
      status.setText("This map has no objects to inspect.");
      return;
    }
    // Layer names are looked up once for all objects; objects whose layer id is not found get a
    // null name, which `objectSummary` replaces with the kind.
    Map<UUID, String> layerNames = new HashMap<>();
    body.layers().forEach(layer -> layerNames.put(layer.id(), layer.name()));
    List<ObjectChoice> choices = body.objects().stream()
        .map(object -> new ObjectChoice(
            object, objectSummary(object, layerNames.get(object.layerId()))))
        .toList();
    // The first object is preselected; the empty case has already returned above, so `getFirst()`
    // cannot fail here.
    ChoiceDialog<ObjectChoice> dialog = new ChoiceDialog<>(choices.getFirst(), choices);
    dialog.setTitle("Map object inspector");
    dialog.setHeaderText("Inspect a map object and its staged encounter state");
    dialog.showAndWait().ifPresent(choice -> inspectObject(choice.object()));
  }

  /**
   * Builds a one-line description, e.g. an unlabeled FOG_RECT on layer "Fog" at 40,60 gives "fog
   * rect · Fog · 40, 60". Tokens also get " · active turn" or " · in initiative", and the active
   * marker is checked first.
   */
  private String objectSummary(WorkspaceDtos.MapObject object, String layerName) {
    String kindName = object.kind().name().toLowerCase(Locale.ROOT)
        .replace('_', ' ');
    String displayName = object.label().isBlank()
        ? kindName
        : object.label();
    boolean inInitiative = body.initiative().stream()
        .anyMatch(entry -> entry.tokenId().equals(object.id()));
    boolean activeMatch = body.initiative().stream()
        .filter(WorkspaceDtos.MapInitiativeEntry::active)
        .anyMatch(entry -> entry.tokenId().equals(object.id()));
    return displayName
        + " · " + (layerName == null ? kindName : layerName)
        + " · " + object.x() + ", " + object.y()
        + (activeMatch
            ? " · active turn"
            : inInitiative ? " · in initiative" : "");
  }

  private void inspectObject(WorkspaceDtos.MapObject object) {
    // Viewers only get a read-only summary; every action below is limited to editable maps.
    if (!editable) {
      Alert alert = new Alert(Alert.AlertType.INFORMATION);
      alert.setTitle("Map object details");
      alert.setHeaderText(object.label().isBlank()
          ? object.kind().name()
          : object.label());
      alert.setContentText(objectSummary(object, layerName(object.layerId())));
      alert.showAndWait();
      return;
    }
    // Initiative membership is captured once when the dialog opens; it decides both which menu
    // label appears and which helper runs.
    boolean anyMatch = body.initiative().stream()
        .anyMatch(entry -> entry.tokenId().equals(object.id()));
    List<String> actions = new ArrayList<>(List.of("Edit properties", "Delete object"));
    if (object.kind() == WorkspaceDtos.MapObjectKind.TOKEN) {
      actions.add(anyMatch ? "Remove from initiative" : "Add to initiative");
      if (anyMatch) {
        actions.add("Make active turn");
      }
    }
    ChoiceDialog<String> dialog = new ChoiceDialog<>(actions.getFirst(), actions);
    dialog.setTitle("Map object actions");
    dialog.setHeaderText(objectSummary(object, layerName(object.layerId())));
    dialog.showAndWait().ifPresent(action -> {
      // The case labels must match the strings added to `actions` exactly; any other text reaches
      // the default branch.
      switch (action) {
        case "Edit properties" -> editObject(object);
        case "Delete object" -> applyMapChange(() -> {
          body = TacticalMapState.removeObject(body, object.id());
          status.setText("Map object removed. Save to synchronize it.");
        });
        case "Add to initiative", "Remove from initiative" -> applyMapChange(() -> {
          body = anyMatch
              ? TacticalMapState.removeTokenFromInitiative(body, object.id())
              : TacticalMapState.addTokenToInitiative(body, object.id());
          status.setText("Initiative updated. Save to synchronize it.");
        });
        case "Make active turn" -> applyMapChange(() -> {
          body = TacticalMapState.setActiveInitiative(body, object.id());
          status.setText("Active turn updated. Save to synchronize it.");
        });
        default -> throw new IllegalStateException("Unknown map object action");
      }
    });
  }

  /**
   * Walks through layer, label, position, size and (for tokens) owner dialogs in order; cancelling
   * any one returns without changing the map. The typed text is parsed only inside
   * `applyMapChange`, so malformed numbers show a status message instead of throwing out of the
   * dialog.
   */
  private void editObject(WorkspaceDtos.MapObject object) {
    List<LayerChoice> choices = compatibleLayers(object);
    if (choices.isEmpty()) {
      status.setText("Unlock a compatible layer before editing this object.");
      return;
    }
    // Preselects the object's current layer if it is still compatible and unlocked; otherwise the
    // first compatible layer.
    LayerChoice choice = choices.stream()
        .filter(candidate -> candidate.layerId().equals(object.layerId()))
        .findFirst().orElse(choices.getFirst());
    ChoiceDialog<LayerChoice> layerDialog = new ChoiceDialog<>(choice, choices);
    layerDialog.setTitle("Edit map object");
    layerDialog.setHeaderText("Choose an unlocked compatible layer");
    var selectedLayer = layerDialog.showAndWait();
    if (selectedLayer.isEmpty()) {
      return;
    }
    TextInputDialog nameDialog = new TextInputDialog(object.label());
    nameDialog.setTitle("Edit map object");
    nameDialog.setHeaderText("Label (may be blank)");
    var name = nameDialog.showAndWait();
    if (name.isEmpty()) {
      return;
    }
    TextInputDialog positionDialog = new TextInputDialog(
        object.x() + "," + object.y());
    positionDialog.setTitle("Edit map object");
    positionDialog.setHeaderText("Position as x,y within the map");
    var position = positionDialog.showAndWait();
    if (position.isEmpty()) {
      return;
    }
    TextInputDialog sizeDialog = new TextInputDialog(
        object.width() + "," + object.height());
    sizeDialog.setTitle("Edit map object");
    sizeDialog.setHeaderText("Size as width,height");
    var size = sizeDialog.showAndWait();
    if (size.isEmpty()) {
      return;
    }
    // Matches the object's owner by member id, so a null owner matches the "Unassigned token"
    // entry; an owner no longer in the list also falls back to that first entry.
    TokenOwner owner = tokenOwner.getItems().stream()
        .filter(candidate -> Objects.equals(
            candidate.memberId(), object.memberId()))
        .findFirst().orElse(tokenOwner.getItems().getFirst());
    if (object.kind() == WorkspaceDtos.MapObjectKind.TOKEN) {
      ChoiceDialog<TokenOwner> ownerDialog = new ChoiceDialog<>(
          owner, tokenOwner.getItems());
      ownerDialog.setTitle("Edit map object");
      ownerDialog.setHeaderText("Assign token ownership");
      var selectedOwner = ownerDialog.showAndWait();
      if (selectedOwner.isEmpty()) {
        return;
      }
      owner = selectedOwner.get();
    }
    // Copied into an effectively final local so the lambda below can capture it.
    TokenOwner selectedOwner = owner;
    applyMapChange(() -> {
      int[] xy = parsePair(position.get(), "Position");
      int[] dimensions = parsePair(size.get(), "Size");
      body = TacticalMapState.updateObject(
          body, object.id(), selectedLayer.get().layerId(),
          xy[0], xy[1], dimensions[0], dimensions[1], name.get(),
          object.kind() == WorkspaceDtos.MapObjectKind.TOKEN
              ? selectedOwner.memberId()
              : null);
      status.setText("Map object updated. Save to synchronize it.");
    });
  }

  /**
   * Lists unlocked layers, in position order, that may hold this kind of object: tokens go on
   * TOKENS or GM layers, pins, labels and annotations on ANNOTATIONS or GM layers, and both fog
   * kinds only on FOG layers.
   */
  private List<LayerChoice> compatibleLayers(WorkspaceDtos.MapObject object) {
    return orderedLayers().stream()
        .filter(layer -> !layer.locked())
        .filter(layer -> switch (object.kind()) {
          case TOKEN -> layer.kind() == WorkspaceDtos.MapLayerKind.TOKENS
              || layer.kind() == WorkspaceDtos.MapLayerKind.GM;
          case PIN, LABEL, ANNOTATION -> layer.kind()
              == WorkspaceDtos.MapLayerKind.ANNOTATIONS
              || layer.kind() == WorkspaceDtos.MapLayerKind.GM;
          case FOG_RECT, FOG_POLYGON -> layer.kind() == WorkspaceDtos.MapLayerKind.FOG;
        })
        .map(layer -> new LayerChoice(layer.id(), layer.name()))
        .toList();
  }

  private String layerName(UUID layerId) {
    return body.layers().stream()
        .filter(layer -> layer.id().equals(layerId))
        .map(WorkspaceDtos.MapLayer::name)
        .findFirst().orElse("");
  }

  /**
   * Parses "x,y" into two ints, allowing spaces around each number and negative values. The -1
   * limit keeps trailing empty parts, so "5,6," has three parts and is rejected rather than read
   * as 5,6. Both a wrong part count and a non-numeric part produce the same message, which carries
   * the field name.
   */
  private static int[] parsePair(String text, String name) {
    String[] parts = text.split(",", -1);
    if (parts.length != 2) {
      throw new IllegalArgumentException(name + " must contain two whole numbers.");
    }
    try {
      return new int[] {
          Integer.parseInt(parts[0].strip()), Integer.parseInt(parts[1].strip())
      };
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException(name + " must contain two whole numbers.");
    }
  }

  private Button toolButton(String text, Tool value, boolean enabled) {
    Button button = new Button(text);
    button.setDisable(!enabled);
    button.setMinHeight(44);
    button.setAccessibleText(text + " map tool");
    // Switching tools discards any half-drawn stroke so its preview doesn't linger under the new
    // tool.
    button.setOnAction(event -> {
      tool = value;
      strokePoints.clear();
      status.setText(text + " tool selected.");
      render();
    });
    return button;
  }

  /**
   * Stores both the view position, for panning deltas, and the clamped map position, for the
   * gesture start. The move tool picks the token under the press here, so dragging empty space
   * leaves `movingObject` null.
   */
  private void pressed(MouseEvent event) {
    lastViewX = event.getX();
    lastViewY = event.getY();
    startX = mapX(event.getX());
    startY = mapY(event.getY());
    movingObject = tool == Tool.MOVE ? tokenAt(startX, startY) : null;
    if (isStrokeTool()) {
      strokePoints.clear();
      addStrokePoint(startX, startY, false);
      render();
    }
  }

  private void dragged(MouseEvent event) {
    if (tool == Tool.PAN) {
      // View-pixel drag deltas are divided by the scale to get map units; dragging 30 px right at
      // scale 1.5 pans by -20 map units, so the map follows the pointer.
      double scale = scale();
      viewport = TacticalMapState.panBy(
          body, viewport, canvas.getWidth(), canvas.getHeight(),
          (lastViewX - event.getX()) / scale,
          (lastViewY - event.getY()) / scale);
      lastViewX = event.getX();
      lastViewY = event.getY();
      status.setText("Map panned. Zoom "
          + Math.round(viewport.zoom() * 100) + " percent.");
      render();
    } else if (isStrokeTool()) {
      addStrokePoint(mapX(event.getX()), mapY(event.getY()), false);
      render();
    }
  }

  /**
   * Panning needs no action on release. Every other tool rounds both ends to whole map pixels, and
   * stroke tools add the release point as the closing point before building the shape.
   */
  private void released(MouseEvent event) {
    if (tool == Tool.PAN) {
      return;
    }
    int fromX = (int) Math.round(startX);
    int fromY = (int) Math.round(startY);
    int toX = (int) Math.round(mapX(event.getX()));
    int toY = (int) Math.round(mapY(event.getY()));
    if (isStrokeTool()) {
      addStrokePoint(toX, toY, true);
      finishStroke();
      return;
    }
    applyInteraction(fromX, fromY, toX, toY);
  }

  private boolean isStrokeTool() {
    return tool == Tool.ANNOTATION || tool == Tool.FOG_POLYGON;
  }

  /**
   * Adds a rounded map point to the stroke. Points closer than 4 map pixels to the previous one
   * are skipped unless closing: from (0,0), (3,2) gives 13 < 16 and is dropped, while (4,0) gives
   * 16 and is kept. Any point already in the stroke is skipped. At 200 points only a closing point
   * is taken, and it overwrites the last slot.
   */
  private void addStrokePoint(double x, double y, boolean closing) {
    WorkspaceDtos.MapPoint point = new WorkspaceDtos.MapPoint(
        (int) Math.round(x), (int) Math.round(y));
    if (strokePoints.isEmpty()) {
      strokePoints.add(point);
      return;
    }
    WorkspaceDtos.MapPoint last = strokePoints.getLast();
    // Widened to long so squaring the differences cannot overflow int.
    long dx = (long) point.x() - last.x();
    long dy = (long) point.y() - last.y();
    if (!closing && dx * dx + dy * dy < 16) {
      return;
    }
    if (point.equals(last)
        || strokePoints.contains(point)) {
      return;
    }
    if (strokePoints.size() < 200) {
      strokePoints.add(point);
    } else if (closing) {
      strokePoints.set(199, point);
    }
  }

  /**
   * Turns the collected points into one object anchored at the first point with zero size. An
   * annotation needs at least 2 points and a polygon at least 3. The `finally` block clears the
   * stroke and repaints even when creation fails, so a rejected shape leaves no preview behind.
   */
  private void finishStroke() {
    try {
      int minPoints = tool == Tool.ANNOTATION ? 2 : 3;
      if (strokePoints.size() < minPoints) {
        throw new IllegalArgumentException(
            "Drag farther across the map to create that shape.");
      }
      WorkspaceDtos.MapPoint point = strokePoints.getFirst();
      body = TacticalMapState.addObject(
          body, UuidV7.next(),
          targetLayer(tool == Tool.ANNOTATION
              ? WorkspaceDtos.MapLayerKind.ANNOTATIONS
              : WorkspaceDtos.MapLayerKind.FOG).id(),
          tool == Tool.ANNOTATION
              ? WorkspaceDtos.MapObjectKind.ANNOTATION
              : WorkspaceDtos.MapObjectKind.FOG_POLYGON,
          point.x(), point.y(), 0, 0,
          tool == Tool.ANNOTATION
              ? safeLabel("Annotation") : "", null,
          List.copyOf(strokePoints));
      status.setText(tool == Tool.ANNOTATION
          ? "Freehand annotation added. Save to synchronize it."
          : "Polygon fog added. Save to synchronize it.");
    } catch (IllegalArgumentException | IllegalStateException e) {
      status.setText(e.getMessage());
    } finally {
      strokePoints.clear();
      render();
    }
  }

  private void keyPressed(KeyEvent event) {
    // Arrow keys move one grid cell, but never less than 8 map pixels, so a map with a zero or
    // tiny grid size still moves visibly.
    int step = Math.max(8, body.grid().sizePx());
    if (event.getCode() == KeyCode.LEFT) {
      cursorX = Math.max(0, cursorX - step);
    } else if (event.getCode() == KeyCode.RIGHT) {
      cursorX = Math.min(body.width(), cursorX + step);
    } else if (event.getCode() == KeyCode.UP) {
      cursorY = Math.max(0, cursorY - step);
    } else if (event.getCode() == KeyCode.DOWN) {
      cursorY = Math.min(body.height(), cursorY + step);
    } else if (event.getCode() == KeyCode.ADD
        || event.getCode() == KeyCode.PLUS) {
      zoomBy(1.25);
    } else if (event.getCode() == KeyCode.SUBTRACT
        || event.getCode() == KeyCode.MINUS) {
      zoomBy(0.8);
    } else if (event.getCode() == KeyCode.ESCAPE) {
      keyboardStartX = null;
      keyboardStartY = null;
      movingObject = null;
      status.setText("Keyboard selection cleared.");
    } else if (event.getCode() == KeyCode.ENTER
        || event.getCode() == KeyCode.SPACE) {
      applyKeyboardInteraction();
    } else {
      // Unhandled keys return before `consume()`, so they continue to other handlers.
      return;
    }
    if (event.getCode().isArrowKey()) {
      status.setText("Map cursor " + cursorX + ", " + cursorY
          + ". Press Enter to apply the selected tool.");
    }
    render();
    event.consume();
  }

  /**
   * Two-point tools take two Enter presses: the first stores the cursor as the start, and the
   * second applies from that start to the current cursor and clears it. Annotation and polygon fog
   * from the keyboard therefore make a straight line and an axis-aligned rectangle, not a freehand
   * stroke. Move picks a token first, then places it. All other tools act at the cursor at once.
   */
  private void applyKeyboardInteraction() {
    if (tool == Tool.MEASURE || tool == Tool.FOG || tool == Tool.REVEAL
        || tool == Tool.ANNOTATION || tool == Tool.FOG_POLYGON) {
      if (keyboardStartX == null) {
        keyboardStartX = cursorX;
        keyboardStartY = cursorY;
        status.setText(switch (tool) {
          case MEASURE -> "Measurement start set. Move with arrow keys and press Enter again.";
          case FOG -> "Fog rectangle start set. Move and press Enter again.";
          case REVEAL -> "Reveal area start set. Move and press Enter again.";
          case ANNOTATION -> "Annotation start set. Move and press Enter again.";
          case FOG_POLYGON -> "Polygon bounds start set. Move and press Enter again.";
          default -> throw new IllegalStateException("Unexpected two-point tool");
        });
        return;
      }
      int fromX = keyboardStartX;
      int fromY = keyboardStartY;
      keyboardStartX = null;
      keyboardStartY = null;
      applyInteraction(fromX, fromY, cursorX, cursorY);
      return;
    }
    if (tool == Tool.MOVE && movingObject == null) {
      movingObject = tokenAt(cursorX, cursorY);
      status.setText(movingObject == null
          ? "No token is under the keyboard cursor."
          : "Token selected. Move with arrow keys and press Enter again.");
      return;
    }
    applyInteraction(cursorX, cursorY, cursorX, cursorY);
    // Drops the held token after it is placed, so the next Enter picks again.
    movingObject = null;
  }

  /**
   * Applies the current tool to a gesture given in map pixels; for single-point tools only the end
   * point matters. The start and end corners may come in any order, and rectangles are normalised
   * with min and max.
   */
  private void applyInteraction(
      int startXMapPixel, int startYMapPixel, int endXMapPixel, int endYMapPixel) {
    try {
      switch (tool) {
        case MEASURE -> status.setText("Measured "
            + TacticalMapState.measure(
                body, startXMapPixel, startYMapPixel,
                endXMapPixel, endYMapPixel).label()
            + " (straight-line, system-neutral).");
        // Fog rectangles are at least 8 map pixels each way, so a click without a drag still makes
        // visible fog; e.g. a drag from (50,40) to (10,100) gives x 10, y 40, width 40, height 60.
        case FOG -> body = TacticalMapState.addObject(
            body, UuidV7.next(),
            targetLayer(WorkspaceDtos.MapLayerKind.FOG).id(),
            WorkspaceDtos.MapObjectKind.FOG_RECT,
            Math.min(startXMapPixel, endXMapPixel),
            Math.min(startYMapPixel, endYMapPixel),
            Math.max(8, Math.abs(endXMapPixel - startXMapPixel)),
            Math.max(8, Math.abs(endYMapPixel - startYMapPixel)),
            "", null, List.of());
        // Reveal areas are at least one grid cell each way, so a plain click clears at least one
        // cell.
        case REVEAL -> body = TacticalMapState.revealArea(
            body, Math.min(startXMapPixel, endXMapPixel),
            Math.min(startYMapPixel, endYMapPixel),
            Math.max(body.grid().sizePx(), Math.abs(endXMapPixel - startXMapPixel)),
            Math.max(body.grid().sizePx(), Math.abs(endYMapPixel - startYMapPixel)));
        case ANNOTATION -> body = TacticalMapState.addObject(
            body, UuidV7.next(),
            targetLayer(WorkspaceDtos.MapLayerKind.ANNOTATIONS).id(),
            WorkspaceDtos.MapObjectKind.ANNOTATION, startXMapPixel,
            startYMapPixel, 0, 0, safeLabel("Annotation"), null,
            List.of(
                new WorkspaceDtos.MapPoint(startXMapPixel, startYMapPixel),
                new WorkspaceDtos.MapPoint(endXMapPixel, endYMapPixel)));
        case FOG_POLYGON -> body = TacticalMapState.addObject(
            body, UuidV7.next(),
            targetLayer(WorkspaceDtos.MapLayerKind.FOG).id(),
            WorkspaceDtos.MapObjectKind.FOG_POLYGON,
            Math.min(startXMapPixel, endXMapPixel),
            Math.min(startYMapPixel, endYMapPixel), 0, 0, "", null,
            List.of(
                new WorkspaceDtos.MapPoint(
                    Math.min(startXMapPixel, endXMapPixel),
                    Math.min(startYMapPixel, endYMapPixel)),
                new WorkspaceDtos.MapPoint(
                    Math.max(startXMapPixel, endXMapPixel),
                    Math.min(startYMapPixel, endYMapPixel)),
                new WorkspaceDtos.MapPoint(
                    Math.max(startXMapPixel, endXMapPixel),
                    Math.max(startYMapPixel, endYMapPixel)),
                new WorkspaceDtos.MapPoint(
                    Math.min(startXMapPixel, endXMapPixel),
                    Math.max(startYMapPixel, endYMapPixel))));
        case PAN -> status.setText("Drag to pan the zoomed map.");
        case MOVE -> {
          if (movingObject == null) {
            status.setText("Choose a token, then drag it to an unlocked position.");
            break;
          }
          body = TacticalMapState.moveObject(
              body, movingObject, endXMapPixel, endYMapPixel);
          status.setText("Token moved. Save to synchronize it.");
        }
        case TOKEN -> addToken(endXMapPixel, endYMapPixel);
        case ASSIGN_OWNER -> {
          UUID selectedToken = tokenAt(endXMapPixel, endYMapPixel);
          if (selectedToken == null) {
            throw new IllegalArgumentException(
                "Choose a token before assigning its owner.");
          }
          body = TacticalMapState.assignTokenOwner(
              body, selectedToken,
              tokenOwner.getValue() == null
                  ? null
                  : tokenOwner.getValue().memberId());
        }
        case REMOVE_TOKEN -> {
          UUID selectedToken = tokenAt(endXMapPixel, endYMapPixel);
          if (selectedToken == null) {
            throw new IllegalArgumentException(
                "Choose a token before removing it.");
          }
          body = TacticalMapState.removeToken(body, selectedToken);
        }
        case PIN -> body = TacticalMapState.addObject(
            body, UuidV7.next(),
            targetLayer(WorkspaceDtos.MapLayerKind.ANNOTATIONS).id(),
            WorkspaceDtos.MapObjectKind.PIN, endXMapPixel, endYMapPixel, 0, 0,
            safeLabel("Pin"), null, List.of());
      }
      // Measure and move set their own status above, and pan has nothing to report; token, fog
      // rectangle and pin fall to the default "Map object added".
      if (tool != Tool.PAN && tool != Tool.MEASURE && tool != Tool.MOVE) {
        status.setText(switch (tool) {
          case REVEAL -> "Fog revealed in the selected area. Save to synchronize it.";
          case ANNOTATION -> "Annotation added. Save to synchronize it.";
          case FOG_POLYGON -> "Polygon fog added. Save to synchronize it.";
          case ASSIGN_OWNER -> "Token owner updated. Save to synchronize it.";
          case REMOVE_TOKEN -> "Token removed from map and initiative. "
              + "Save to synchronize it.";
          default -> "Map object added. Save to synchronize it.";
        });
      }
      render();
    } catch (IllegalArgumentException | IllegalStateException e) {
      status.setText(e.getMessage());
    }
  }

  /**
   * New tokens take one grid cell as their size and the owner currently picked in the toolbar, and
   * are then appended to initiative in a second state call.
   */
  private void addToken(int x, int y) {
    UUID uuid = UuidV7.next();
    body = TacticalMapState.addObject(
        body, uuid,
        targetLayer(WorkspaceDtos.MapLayerKind.TOKENS).id(),
        WorkspaceDtos.MapObjectKind.TOKEN, x, y, body.grid().sizePx(),
        body.grid().sizePx(), safeLabel("Token"),
        tokenOwner.getValue() == null
            ? null : tokenOwner.getValue().memberId(),
        List.of());
    body = TacticalMapState.addTokenToInitiative(body, uuid);
  }

  /**
   * Uses the toolbar label text with surrounding spaces removed and cut to 200 characters; a blank
   * field yields the given fallback instead.
   */
  private String safeLabel(String fallback) {
    String trimmed = label.getText() == null ? "" : label.getText().strip();
    return trimmed.isEmpty()
        ? fallback
        : trimmed.substring(0, Math.min(200, trimmed.length()));
  }

  /**
   * Prefers the selected layer when it is unlocked and is either of the requested kind or a GM
   * layer that may take annotations and tokens. Fog never goes onto a GM layer. Otherwise
   * `firstEditableLayer` picks the target.
   */
  private WorkspaceDtos.MapLayer targetLayer(WorkspaceDtos.MapLayerKind kind) {
    WorkspaceDtos.MapLayer layer = selectedLayer();
    if (layer != null
        && (layer.kind() == kind
            || ((kind == WorkspaceDtos.MapLayerKind.ANNOTATIONS
                || kind == WorkspaceDtos.MapLayerKind.TOKENS)
                && layer.kind() == WorkspaceDtos.MapLayerKind.GM))
        && !layer.locked()) {
      return layer;
    }
    return TacticalMapState.firstEditableLayer(body, kind);
  }

  /**
   * Hit-tests from each token's top-left corner with a box of at least 32×32 map pixels; a
   * zero-size token at (100,100) is hit for x and y in 100..132. When tokens overlap, the first
   * one in the body's object list wins.
   */
  private UUID tokenAt(double x, double y) {
    return body.objects().stream()
        .filter(object -> object.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
        .filter(object -> x >= object.x()
            && x <= object.x() + Math.max(object.width(), 32))
        .filter(object -> y >= object.y()
            && y <= object.y() + Math.max(object.height(), 32))
        .map(WorkspaceDtos.MapObject::id)
        .findFirst().orElse(null);
  }

  private void render() {
    GraphicsContext graphics = canvas.getGraphicsContext2D();
    // Button states depend on the current body, so they are refreshed on every paint; e.g.
    // reordering initiative needs at least two entries.
    previousTurn.setDisable(!editable || body.initiative().isEmpty());
    nextTurn.setDisable(!editable || body.initiative().isEmpty());
    initiativeEarlier.setDisable(!editable || body.initiative().size() < 2);
    initiativeLater.setDisable(!editable || body.initiative().size() < 2);
    inspectObjects.setDisable(body.objects().isEmpty());
    startEncounter.setDisable(!editable || body.objects().stream()
        .noneMatch(item -> item.kind() == WorkspaceDtos.MapObjectKind.TOKEN));
    endEncounter.setDisable(!editable || body.initiative().isEmpty());
    graphics.setFill(Color.web("#171923"));
    graphics.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    double scale = scale();
    graphics.save();
    // Everything after this is drawn in scaled map space shifted by the pan, so map pixel (x, y)
    // lands at (x - panX) * scale, (y - panY) * scale on the canvas.
    graphics.translate(-viewport.panX() * scale, -viewport.panY() * scale);
    if (backgroundImage != null && !backgroundImage.isError()) {
      graphics.drawImage(
          backgroundImage, 0, 0, body.width() * scale, body.height() * scale);
    }
    drawGrid(graphics, scale);
    Map<UUID, WorkspaceDtos.MapLayer> layers = new HashMap<>();
    body.layers().forEach(layer -> layers.put(layer.id(), layer));
    // Objects are drawn in ascending layer position, so objects on higher layers are painted over
    // lower ones.
    for (WorkspaceDtos.MapObject object : body.objects().stream()
        .sorted(Comparator.comparingInt(
            item -> layers.get(item.layerId()).position()))
        .toList()) {
      drawObject(graphics, object, layers.get(object.layerId()), scale);
    }
    drawStrokePreview(graphics, scale);
    graphics.setStroke(Color.web("#f0d078"));
    graphics.setLineWidth(2);
    // The keyboard cursor is drawn as a 20-pixel cross inside the translated space, so it follows
    // panning and zoom.
    double cursorPx = cursorX * scale;
    double cursorPy = cursorY * scale;
    graphics.strokeLine(cursorPx - 10, cursorPy, cursorPx + 10, cursorPy);
    graphics.strokeLine(cursorPx, cursorPy - 10, cursorPx, cursorPy + 10);
    graphics.restore();
  }

  /**
   * Sets the grid stroke style and draws square or hex lines over the scaled map area; grid kind
   * NONE draws nothing.
   */
  private void drawGrid(GraphicsContext context, double scale) {
    context.setStroke(Color.web("#596078", 0.45));
    context.setLineWidth(1);
    if (body.grid().kind() == WorkspaceDtos.GridKind.NONE) {
      return;
    }
    double cellSize = body.grid().sizePx() * scale;
    if (body.grid().kind() == WorkspaceDtos.GridKind.SQUARE) {
      // The `<=` bound also draws the closing edge when the map size is an exact multiple of the
      // cell size.
      for (double x = 0; x <= body.width() * scale; x += cellSize) {
        context.strokeLine(x, 0, x, body.height() * scale);
      }
      for (double y = 0; y <= body.height() * scale; y += cellSize) {
        context.strokeLine(0, y, body.width() * scale, y);
      }
      return;
    }
    // Hex cells use a circumradius of half the cell size and a row height of √3 × radius. Columns
    // step 1.5 cells, with every other column shifted 0.75 cell right and half a row down. With
    // 40-pixel cells at scale 1, the radius is 20, rows are about 34.64 apart, and columns sit 60
    // apart with offsets at 30. The loops run one extra row and column so the edges are covered.
    double radius = cellSize / 2;
    double rowHeight = Math.sqrt(3) * radius;
    for (double y = 0; y < body.height() * scale + rowHeight; y += rowHeight) {
      for (double x = 0; x < body.width() * scale + cellSize; x += cellSize * 1.5) {
        strokeHex(context, x, y, radius);
        strokeHex(context, x + cellSize * .75, y + rowHeight / 2, radius);
      }
    }
  }

  /**
   * Draws one hexagon whose vertices sit at 0°, 60°, …, 300° around the centre, which gives a flat
   * top and bottom.
   */
  private static void strokeHex(
      GraphicsContext context, double centerX, double centerY, double radius) {
    double[] xs = new double[6];
    double[] ys = new double[6];
    for (int i = 0; i < 6; i++) {
      double angle = Math.PI / 3 * i;
      xs[i] = centerX + radius * Math.cos(angle);
      ys[i] = centerY + radius * Math.sin(angle);
    }
    context.strokePolygon(xs, ys, 6);
  }

  /**
   * Previews the stroke in progress: fewer than two points draw nothing, polygon fog with three or
   * more points is filled and closed, and otherwise an open polyline is drawn.
   */
  private void drawStrokePreview(GraphicsContext context, double scale) {
    if (!isStrokeTool() || strokePoints.size() < 2) {
      return;
    }
    double[] xs = strokePoints.stream()
        .mapToDouble(point -> point.x() * scale)
        .toArray();
    double[] ys = strokePoints.stream()
        .mapToDouble(point -> point.y() * scale)
        .toArray();
    context.setStroke(Color.web("#f0d078"));
    context.setLineWidth(4);
    if (tool == Tool.FOG_POLYGON && strokePoints.size() >= 3) {
      context.setFill(Color.web("#050608", 0.6));
      context.fillPolygon(xs, ys, xs.length);
      context.strokePolygon(xs, ys, xs.length);
    } else {
      context.strokePolyline(xs, ys, xs.length);
    }
  }

  private void drawObject(
      GraphicsContext context, WorkspaceDtos.MapObject object,
      WorkspaceDtos.MapLayer layer, double scale) {
    double left = object.x() * scale;
    double top = object.y() * scale;
    // On-screen boxes are at least 16 pixels each way, so zero-size or tiny objects stay visible
    // when zoomed out.
    double boxWidth = Math.max(object.width() * scale, 16);
    double boxHeight = Math.max(object.height() * scale, 16);
    switch (object.kind()) {
      case TOKEN -> {
        // The active-turn token is filled gold and outlined thicker than other tokens.
        boolean anyMatch = body.initiative().stream()
            .filter(WorkspaceDtos.MapInitiativeEntry::active)
            .anyMatch(entry -> entry.tokenId().equals(object.id()));
        context.setFill(anyMatch
            ? Color.web("#e6b85c") : Color.web("#7f9fda"));
        context.fillOval(left, top, boxWidth, boxHeight);
        context.setStroke(Color.WHITE);
        context.setLineWidth(anyMatch ? 4 : 2);
        context.strokeOval(left, top, boxWidth, boxHeight);
        context.setFill(Color.WHITE);
        context.fillText(
            object.label().isBlank() ? "Token" : object.label(), left, top - 4);
      }
      case PIN -> {
        context.setFill(Color.web("#f0d078"));
        // Draws an 18-pixel triangle with its apex at the top, with the label to its right.
        context.fillPolygon(
            new double[] {left, left + 9, left + 18},
            new double[] {top + 18, top, top + 18}, 3);
        context.setFill(Color.WHITE);
        context.fillText(
            object.label().isBlank() ? "Pin" : object.label(), left + 22, top + 14);
      }
      case LABEL -> {
        // Text on GM layers is drawn in red to set it apart from player-facing text.
        context.setFill(layer.kind() == WorkspaceDtos.MapLayerKind.GM
            ? Color.web("#ef8b8b") : Color.web("#e5e7ef"));
        context.fillText(object.label(), left, top);
      }
      case ANNOTATION -> {
        double[] xs = object.points().stream()
            .mapToDouble(point -> point.x() * scale)
            .toArray();
        double[] ys = object.points().stream()
            .mapToDouble(point -> point.y() * scale)
            .toArray();
        context.setStroke(layer.kind() == WorkspaceDtos.MapLayerKind.GM
            ? Color.web("#ef8b8b") : Color.web("#f0d078"));
        context.setLineWidth(4);
        context.strokePolyline(xs, ys, xs.length);
        if (!object.label().isBlank()) {
          context.setFill(Color.WHITE);
          context.fillText(object.label(), left, top - 4);
        }
      }
      case FOG_RECT -> {
        context.setFill(Color.web("#050608", 0.82));
        context.fillRect(left, top, boxWidth, boxHeight);
        context.setStroke(Color.web("#b7bac7", 0.7));
        context.strokeRect(left, top, boxWidth, boxHeight);
      }
      case FOG_POLYGON -> {
        double[] xs = object.points().stream()
            .mapToDouble(point -> point.x() * scale)
            .toArray();
        double[] ys = object.points().stream()
            .mapToDouble(point -> point.y() * scale)
            .toArray();
        context.setFill(Color.web("#050608", 0.82));
        context.fillPolygon(xs, ys, xs.length);
        context.setStroke(Color.web("#b7bac7", 0.7));
        context.strokePolygon(xs, ys, xs.length);
      }
    }
  }

  /**
   * Converts a canvas x into map pixels by undoing the scale and adding the pan, then clamps to
   * 0..width; e.g. at scale 0.5 with panX 100, canvas x 200 maps to 500, or to the width if that
   * is smaller.
   */
  private double mapX(double pixel) {
    return Math.max(0, Math.min(
        body.width(), pixel / scale() + viewport.panX()));
  }

  private double mapY(double pixel) {
    return Math.max(0, Math.min(
        body.height(), pixel / scale() + viewport.panY()));
  }

  /**
   * Combines the fit scale that `TacticalMapState` computes for the logical 960×600 view with the
   * user's zoom.
   */
  private double scale() {
    return TacticalMapState.fitScale(body, VIEW_WIDTH, VIEW_HEIGHT)
        * viewport.zoom();
  }

  /**
   * Zooms around the map point under the canvas centre, so that point stays in view; the requested
   * zoom is the current zoom times the factor, e.g. 1.25 × 1.25 = 1.5625.
   */
  private void zoomBy(double factor) {
    double centerX = mapX(canvas.getWidth() / 2);
    double centerY = mapY(canvas.getHeight() / 2);
    viewport = TacticalMapState.zoomAt(
        body, viewport, canvas.getWidth(), canvas.getHeight(),
        viewport.zoom() * factor, centerX, centerY);
    status.setText("Map zoom " + Math.round(viewport.zoom() * 100)
        + " percent. Use Pan to move the viewport.");
    render();
  }

  /**
   * Interaction modes; `applyInteraction` covers every constant, and `isStrokeTool` marks the two
   * that collect freehand points.
   */
  private enum Tool {
    PAN,
    MEASURE,
    MOVE,
    TOKEN,
    ASSIGN_OWNER,
    REMOVE_TOKEN,
    PIN,
    ANNOTATION,
    FOG,
    FOG_POLYGON,
    REVEAL
  }

  /**
   * A combo entry for token ownership; a null `memberId` means unassigned, and `toString` supplies
   * the text shown in combo boxes and choice dialogs.
   */
  private record TokenOwner(UUID memberId, String label) {
    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Pairs a map object with its summary line so the choice dialog shows the summary and returns
   * the object.
   */
  private record ObjectChoice(WorkspaceDtos.MapObject object, String label) {
    @Override
    public String toString() {
      return label;
    }
  }

  /**
   * Pairs a layer id with its name for the edit dialog, which lists these by name only.
   */
  private record LayerChoice(UUID layerId, String label) {
    @Override
    public String toString() {
      return label;
    }
  }
}
