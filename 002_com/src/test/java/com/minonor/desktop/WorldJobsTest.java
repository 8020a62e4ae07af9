/*
 * Runs the World area of the workspace against a StandInServer through ordered tests that share
 * one server, one signed-in DM workspace and one temporary folder. Each test builds on what the
 * earlier ones created: resources and uploads from the first, the sheet and template from the
 * second, the item quantities from the third. The last test also opens a second signed-in
 * workspace as a player. Static helpers drive dialogs, cards and editor grids through
 * WorkspaceDriver and read results back as joined label text or cached resource bodies. Uploads
 * are steered by swapping AppController.uploadChooser for a lambda that returns a prepared file,
 * and stop restores the standard file chooser.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.WritableValue;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Issue 13, World jobs 28, 29 and 35–40 through the workspace against the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldJobsTest {
  private static final String SECRET = "development-secret-1234";
  private static Server server;
  /**
   * One DM workspace lives for the whole class because the ordered tests depend on the state it
   * accumulates.
   */
  private static WorkspaceDriver dm;
  /**
   * A static TempDir is shared by every test, so files written in the first test stay reachable
   * later.
   */
  @TempDir
  static Path files;

  @BeforeAll
  static void signIn() throws Exception {
    server = StandInServer.start(0, SECRET);
    dm = open("Aria Vale");
  }

  /**
   * Waits for a realtime connection, a current hub and the end of any offline snapshot before
   * switching to World, so the first World action runs against live data.
   */
  static WorkspaceDriver open(final String user) {
    final var workspace = WorkspaceDriver.open();
    workspace.signIn("http://127.0.0.1:" + server.getURI().getPort(), SECRET, user);
    workspace.waitFor(() -> workspace.<Boolean>node("realtimeConnected") && workspace.node("currentHub") != null
        && !workspace.<Boolean>node("offlineSnapshotActive"), "the durable workspace");
    workspace.click("navWorldButton");
    return workspace;
  }

  @AfterAll
  static void stop() throws Exception {
    // Restores the default open dialog that the upload tests replaced with fixed-file lambdas.
    AppController.uploadChooser = javafx.stage.FileChooser::showOpenDialog;
    // The workspace is closed before the server it talks to is stopped.
    dm.close();
    server.stop();
  }

  @Test
  @Order(1)
  void dmCreatesEveryKindUploadsMediaAndControlsAudioCues() throws Exception {
    // Each kind goes through the generic create flow, and the loop waits for its card before
    // moving on.
    for (final String kind : List.of("NOTE", "CHAPTER", "HANDOUT", "ITEM", "SHOP", "LOOT_TABLE", "ENCOUNTER", "MAP")) {
      create(dm, kind, "World " + kind);
      dm.waitFor(() -> card(dm, "World " + kind) != null, kind + " card");
    }
    // A freshly created map card reports 5 layers and nothing placed or in initiative.
    assertTrue(text(card(dm, "World MAP")).contains("5 layers · 0 objects · 0 in initiative"));
    dm.click("New resource");
    // An audio cue cannot come from New resource; the dialog tells the user to upload audio first.
    dm.answer("AUDIO_CUE", null);
    assertTrue(WorkspaceDriver.dialogText().contains("Upload audio first"));
    dm.answer(null, null);

    // The upload dialog is rejected first by file type (.exe), then by size (an empty file); after
    // each one answer(null, null) is given before the next step.
    upload(dm, "table.exe", "x");
    assertTrue(WorkspaceDriver.dialogText().contains("Upload type rejected"));
    dm.answer(null, null);
    upload(dm, "empty.txt", "");
    assertTrue(WorkspaceDriver.dialogText().contains("Upload size rejected"));
    dm.answer(null, null);
    // A Markdown file passes both checks and, once given the Everyone audience, becomes a handout.
    upload(dm, "lore.md", "# The vault");
    dm.answer("Everyone", null);
    dm.waitForStatus("Handout uploaded and ready.");
    final File png = files.resolve("vault.png").toFile();
    // Image type 1 is BufferedImage.TYPE_INT_RGB, so this writes a 160×90 RGB PNG for the map
    // upload.
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(160, 90, 1), "png", png);
    AppController.uploadChooser = (chooser, window) -> png;
    dm.click("Upload media");
    dm.answer("Everyone", null);
    // An image upload asks for the audience and then the resource kind; MAP turns it into a map.
    dm.answer("MAP", null);
    dm.waitForStatus("Map uploaded and ready.");
    final Path cue = files.resolve("cue.ogg");
    // The relative path is resolved against the working directory, so the test must run from the
    // module folder.
    Files.copy(Path.of("src/test/resources/cue.ogg"), cue);
    AppController.uploadChooser = (chooser, window) -> cue.toFile();
    dm.click("Upload media");
    dm.answer("Everyone", null);
    dm.waitForStatus("Audio cue uploaded and ready.");

    dm.waitFor(() -> card(dm, "cue.ogg") != null, "cue card");
    assertTrue(text(card(dm, "cue.ogg")).contains("Stopped · volume 100%"));
    // Play and then Stop each raise the card's version by one: 1 to 2 to 3.
    fire(card(dm, "cue.ogg"), "Play");
    dm.waitForStatus("Audio cue play: cue.ogg");
    dm.waitFor(() -> text(card(dm, "cue.ogg")).contains("version 2 Playing · volume 100%"), "playing cue");
    decodedCue(dm);
    fire(card(dm, "cue.ogg"), "Stop");
    dm.waitFor(() -> text(card(dm, "cue.ogg")).contains("version 3 Stopped · volume 100%"), "stopped cue");
  }

  @Test
  @Order(2)
  void sheetEditorAndTemplateBuilderSaveTypedRowsAndShowTheirInlineErrors() {
    // Sheets and templates skip the audience question in create; it is asked when they are first
    // saved.
    create(dm, "CHARACTER_SHEET", "Aria sheet");
    final Stage editor = window(dm, "Aria sheet — Character sheet grid");
    List.of(1, 2, 3).forEach(row -> fire(editor.getScene().getRoot(), "Add row"));
    // Typing leaves the cell edit open, so the Save that follows sees the invalid key and shows
    // the inline error without closing the editor.
    type(editor, 0, 0, "Bad key");
    fire(editor.getScene().getRoot(), "Save sheet");
    dm.waitFor(() -> text(editor.getScene().getRoot()).contains("Every row needs a unique canonical key."), "error");
    // cell writes straight to the row values. Row 0 gets key agility and value 4, row 1 guard with
    // formula agility * 2 + 3, and row 2 credits as a currency worth 40. The card then counts 1
    // field, 1 quick formula and 1 currency.
    cell(editor, 0, 0, "agility");
    cell(editor, 0, 2, "4");
    cell(editor, 1, 0, "guard");
    cell(editor, 1, 3, "agility * 2 + 3");
    cell(editor, 2, 0, "credits");
    cell(editor, 2, 1, "currency");
    cell(editor, 2, 2, "40");
    fire(editor.getScene().getRoot(), "Save sheet");
    dm.answer("Everyone", null);
    dm.waitForStatus("Character sheet created.");
    dm.waitFor(() -> card(dm, "Aria sheet") != null, "sheet card");
    assertTrue(text(card(dm, "Aria sheet")).contains("1 fields · 1 quick formulas · 1 currencies"));
    // Reopening and saving with one extra row turns the card into version 2 with 2 fields.
    fire(card(dm, "Aria sheet"), "Edit sheet");
    final Stage again = window(dm, "Aria sheet — Character sheet grid");
    fire(again.getScene().getRoot(), "Add row");
    fire(again.getScene().getRoot(), "Save sheet");
    dm.waitForStatus("Character sheet saved.");
    dm.waitFor(() -> text(card(dm, "Aria sheet")).contains("version 2 2 fields · 1 quick formulas · 1 currencies"),
        "saved sheet card");

    create(dm, "SCHEMA_TEMPLATE", "Core template");
    final Stage builder = window(dm, "Core template — Sheet template builder");
    fire(builder.getScene().getRoot(), "Add field");
    // "ten" in column 4 of the new row fails the whole-number check for number defaults.
    type(builder, 1, 4, "ten");
    fire(builder.getScene().getRoot(), "Save template");
    dm.waitFor(() -> text(builder.getScene().getRoot()).contains("Number defaults must be whole numbers."), "error");
    cell(builder, 1, 0, "guard");
    cell(builder, 1, 4, "10");
    cell(builder, 1, 5, "agility * 2 + 3");
    fire(builder.getScene().getRoot(), "Save template");
    // A DM-team audience is what later hides this template from the player in the fourth test.
    dm.answer("DM team", null);
    dm.waitForStatus("Sheet template created.");
    dm.waitFor(() -> card(dm, "Core template") != null, "template card");
    // Two typed fields after the first save; one more row on the next edit makes three.
    assertTrue(text(card(dm, "Core template")).contains("2 typed fields"));
    fire(card(dm, "Core template"), "Edit template");
    final Stage rebuild = window(dm, "Core template — Sheet template builder");
    fire(rebuild.getScene().getRoot(), "Add field");
    fire(rebuild.getScene().getRoot(), "Save template");
    dm.waitForStatus("Sheet template saved.");
    dm.waitFor(() -> text(card(dm, "Core template")).contains("3 typed fields"), "saved template card");
  }

  @Test
  @Order(3)
  void dmRequestsInventoryChangesAndApprovalAppliesThemToTheSheet() {
    // The quantities add up on the sheet: an award of 3 plus a purchase of 2 gives 5.
    request(dm, "AWARD", "Aria sheet", "3");
    dm.waitForStatus("Award request is pending.");
    dm.waitFor(() -> text(lastRequest(dm)).contains("Award Quantity 3 · pending"), "the pending card");
    decide(dm, "Award", "Approve", "Inventory request applied.");
    dm.waitFor(() -> text(lastRequest(dm)).contains("Quantity 3 · applied Item"), "the applied card");
    assertTrue(text(lastRequest(dm)).contains("Decision: Reviewed against current campaign state."));
    request(dm, "PURCHASE", "Aria sheet", "2");
    dm.waitForStatus("Purchase request is pending.");
    decide(dm, "Purchase", "Approve", "Inventory request applied.");
    request(dm, "EQUIP", "Aria sheet", "1");
    dm.waitForStatus("Equip request is pending.");
    decide(dm, "Equip", "Approve", "Inventory request applied.");
    request(dm, "UNEQUIP", "Aria sheet", "1");
    dm.waitForStatus("Unequip request is pending.");
    // The unequip is rejected, so the item stays equipped; the final check expects equipped=true.
    decide(dm, "Unequip", "Reject", "Inventory request rejected.");
    dm.waitFor(() -> text(lastRequest(dm)).contains("Decision: Request cannot be applied."), "the rejected card");
    // Reads the cached sheet body and expects the World ITEM id with quantity 5, plus an unchanged
    // credits entry of 40.
    dm.waitFor(() -> sheet(dm, "Aria sheet").contains("inventory=[{itemId=" + item(dm) + ", quantity=5, equipped=true}]")
        && sheet(dm, "Aria sheet").contains("currencies={credits=40}"), "the applied sheet");
  }

  @Test
  @Order(4)
  void tacticalMapSavesForTheDmAndPlayersGetTheirOwnViewSheetsAndAudio() {
    fire(card(dm, "vault.png"), "Open tactical map");
    final Stage map = window(dm, "vault.png — Tactical map");
    dm.waitForStatus("Map background loaded.");
    fire(map.getScene().getRoot(), "Add token");
    // Key presses go to the map's canvas, and each edit reports that a Save is needed to
    // synchronize it.
    keys(map, "RIGHT", "RIGHT", "DOWN", "DOWN", "ENTER");
    assertTrue(text(map.getScene().getRoot()).contains("Map object added. Save to synchronize it."));
    fire(map.getScene().getRoot(), "Move token");
    keys(map, "ENTER", "RIGHT", "ENTER");
    assertTrue(text(map.getScene().getRoot()).contains("Token moved. Save to synchronize it."));
    fire(map.getScene().getRoot(), "Add fog");
    keys(map, "ENTER", "RIGHT", "RIGHT", "RIGHT", "RIGHT", "DOWN", "DOWN", "DOWN", "ENTER");
    fire(map.getScene().getRoot(), "Reveal area");
    keys(map, "ENTER", "LEFT", "ENTER");
    assertTrue(text(map.getScene().getRoot()).contains("Fog revealed in the selected area. Save to synchronize it."));
    fire(map.getScene().getRoot(), "Save map");
    // Saving the edited map moves it from version 1 to version 2.
    dm.waitForStatus("Tactical map synchronized at version 2.");

    // A second workspace signed in as a player checks what a non-DM sees; try-with-resources
    // closes it at the end.
    try (var player = open("Bram Holt")) {
      player.waitFor(() -> card(player, "vault.png") != null, "the map card");
      assertNull(card(player, "Core template"), "a DM-team resource is hidden from players");
      fire(card(player, "vault.png"), "View tactical map");
      final Stage view = window(player, "vault.png — Tactical map");
      // The player's map opens read-only: the Save and Add token buttons are disabled and the view
      // says Viewer mode.
      assertTrue(WorkspaceDriver.fx(() -> WorkspaceDriver.find(view.getScene().getRoot(), "Save map").isDisabled()
          && WorkspaceDriver.find(view.getScene().getRoot(), "Add token").isDisabled()));
      assertTrue(text(view.getScene().getRoot()).contains("Viewer mode."));
      WorkspaceDriver.fx(() -> {
        view.close();
        return null;
      });
      create(player, "CHARACTER_SHEET", "Bram sheet");
      fire(window(player, "Bram sheet — Character sheet grid").getScene().getRoot(), "Save sheet");
      player.answer("Everyone", null);
      player.waitForStatus("Character sheet created.");
      player.click("Request transaction");
      player.answer("AWARD", null);
      player.answer("World ITEM", null);
      // The player's sheet choice lists only the player's own sheet.
      assertEquals(List.of("Bram sheet"), choices());
      player.answer("Bram sheet", null);
      player.answer("1", null);
      player.waitForStatus("Award request is pending.");
      // The player's pending request has no Approve button; only the DM can decide it.
      assertTrue(WorkspaceDriver.find(lastRequest(player), "Approve") == null);

      // For a transfer, request skips the quantity, so the DM answers the second sheet and the
      // amount here. The player's sheet ends up holding 2 of the item, unequipped.
      request(dm, "TRANSFER", "Bram sheet", "2");
      dm.answer("Aria sheet", null);
      dm.answer("2", null);
      dm.waitForStatus("Transfer request is pending.");
      decide(dm, "Transfer", "Approve", "Inventory request applied.");
      player.waitFor(() -> sheet(player, "Bram sheet").contains("quantity=2, equipped=false"), "the transfer");

      // The DM plays the cue, and the player's workspace must download and decode it.
      fire(card(dm, "cue.ogg"), "Play");
      decodedCue(player);
    }
  }

  /** The cue was downloaded and decoded: without a sound device (these machines) the player says so. */
  static void decodedCue(final WorkspaceDriver workspace) {
    // The status is only awaited when no SourceDataLine is supported; on a machine with audio
    // output the method returns without checking anything.
    if (!javax.sound.sampled.AudioSystem.isLineSupported(new javax.sound.sampled.Line.Info(
        javax.sound.sampled.SourceDataLine.class))) {
      workspace.waitForStatus("A synchronized audio cue was decoded, but this computer has no audio output for it.");
    }
  }

  static void create(final WorkspaceDriver workspace, final String kind, final String title) {
    workspace.click("New resource");
    workspace.answer(kind, null);
    workspace.answer(title, null);
    // These two kinds open an editor window instead of asking for an audience up front.
    if (!kind.equals("CHARACTER_SHEET") && !kind.equals("SCHEMA_TEMPLATE")) {
      workspace.answer("Everyone", null);
    }
  }

  static void upload(final WorkspaceDriver workspace, final String name, final String content) throws Exception {
    // Writes the content to a temp file and makes the chooser return it; the caller answers the
    // dialog that opens.
    final File file = Files.writeString(files.resolve(name), content).toFile();
    AppController.uploadChooser = (chooser, window) -> file;
    workspace.click("Upload media");
    workspace.waitFor(() -> WorkspaceDriver.dialog() != null, "upload dialog");
  }

  /** The World card whose title label reads {@code title}, or null. */
  static Pane card(final WorkspaceDriver workspace, final String title) {
    final Pane items = workspace.node("worldResourceItems");
    // Only Pane children are cards, and each card's second child must be its title label; a child
    // of another type there throws ClassCastException.
    return WorkspaceDriver.fx(() -> items.getChildren().stream().filter(Pane.class::isInstance)
        .map(Pane.class::cast).filter(card -> title.equals(((Labeled) card.getChildren().get(1)).getText()))
        .findFirst().orElse(null));
  }

  /** Every label's text in a node, in order. */
  static String text(final Node node) {
    // Walks the tree depth first. A label contributes its text, with null read as empty, a parent
    // joins its children's non-empty text with spaces, and any other node adds nothing.
    return WorkspaceDriver.fx(() -> node instanceof Labeled labeled ? java.util.Objects.toString(labeled.getText(), "")
        : node instanceof Parent parent ? parent.getChildrenUnmodifiable().stream().map(WorldJobsTest::text)
            .filter(part -> !part.isEmpty()).collect(Collectors.joining(" ")) : "");
  }

  /** Fires the button with that text inside a node, without waiting. */
  static void fire(final Node root, final String label) {
    // The button is looked up on the FX thread, but the fire is only queued, so callers must wait
    // for its effect.
    final ButtonBase button = WorkspaceDriver.fx(() -> WorkspaceDriver.find(root, label));
    Platform.runLater(button::fire);
  }

  /** The showing window (a custom dialog stage) whose title contains the fragment. */
  static Stage window(final WorkspaceDriver workspace, final String title) {
    // Waits for a showing Stage whose title contains the fragment, then fetches the first such
    // stage on the FX thread.
    workspace.waitFor(() -> Window.getWindows().stream().anyMatch(window -> window.isShowing()
        && window instanceof Stage stage && stage.getTitle().contains(title)), title);
    return WorkspaceDriver.fx(() -> Window.getWindows().stream().filter(window -> window.isShowing()
        && window instanceof Stage stage && stage.getTitle().contains(title)).map(Stage.class::cast)
        .findFirst().orElseThrow());
  }

  /** Sets a grid cell of a dialog's table through its column's cell value, as an edit commit would. */
  @SuppressWarnings("unchecked")
  static void cell(final Stage stage, final int row, final int column, final Object value) {
    WorkspaceDriver.fx(() -> {
      final TableView<?> table = (TableView<?>) stage.getScene().getRoot().lookup(".table-view");
      ((WritableValue<Object>) table.getColumns().get(column).getCellObservableValue(row)).setValue(value);
      return null;
    });
  }

  /** Types into a grid cell's editor, again after a layout pass resets it, and leaves the edit open before a Save. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  static void type(final Stage stage, final int row, final int column, final String text) {
    final TableView table = WorkspaceDriver.fx(() -> (TableView) stage.getScene().getRoot().lookup(".table-view"));
    // Retried until it holds: start an edit if none is open, find its text field, and set the
    // text. It only succeeds once a later check finds the text still there after layout has run.
    dm.waitFor(() -> {
      if (table.getEditingCell() == null) {
        table.edit(row, (TableColumn) table.getColumns().get(column));
      }
      if (!(table.lookup(".text-field") instanceof TextField editor)) {
        return false;
      }
      if (text.equals(editor.getText())) {
        return true;
      }
      editor.setText(text);
      return false;
    }, "the typed cell editor");
  }

  /** Asks for an inventory action on the World item and the sheet; a quantity follows unless it is a transfer. */
  static void request(final WorkspaceDriver workspace, final String action, final String sheet, final String quantity) {
    workspace.click("Request transaction");
    workspace.answer(action, null);
    workspace.answer("World ITEM", null);
    workspace.answer(sheet, null);
    // A purchase also asks for the shop and the currency to pay with.
    if (action.equals("PURCHASE")) {
      workspace.answer("World SHOP", null);
      workspace.answer("credits", null);
    }
    // A transfer gets no quantity here; callers answer the target sheet and the amount themselves.
    if (!action.equals("TRANSFER")) {
      workspace.answer(quantity, null);
    }
  }

  /** Decides the newest request once it is the pending one of that action. */
  static void decide(final WorkspaceDriver workspace, final String action, final String button, final String status) {
    // Waits until the newest card is the pending request of this action and shows the wanted
    // button. Then it fires the button, gives answer(null, null) to the dialog and waits for the
    // outcome status.
    workspace.waitFor(() -> text(lastRequest(workspace)).startsWith(action + " Quantity")
        && WorkspaceDriver.find(lastRequest(workspace), button) != null, "the pending request");
    fire(lastRequest(workspace), button);
    workspace.answer(null, null);
    workspace.waitForStatus(status);
  }

  static Node lastRequest(final WorkspaceDriver workspace) {
    final Pane items = workspace.node("inventoryTransactionItems");
    // The newest request card is the last child; an empty list makes getLast throw
    // NoSuchElementException.
    return WorkspaceDriver.fx(() -> items.getChildren().getLast());
  }

  /** The body of the sheet as the workspace last fetched it. */
  static String sheet(final WorkspaceDriver workspace, final String title) {
    final List<WorkspaceDtos.WorkspaceResource> resources = workspace.node("workspaceResourceCache");
    // Searches the workspace's cached resources, not the screen, and returns "" when no resource
    // has that title.
    return resources.stream().filter(resource -> resource.title().equals(title)).findFirst()
        .map(resource -> resource.body().toString()).orElse("");
  }

  static String item(final WorkspaceDriver workspace) {
    final List<WorkspaceDtos.WorkspaceResource> resources = workspace.node("workspaceResourceCache");
    // Throws if no World ITEM resource exists, which the first test creates.
    return resources.stream().filter(resource -> resource.title().equals("World ITEM")).findFirst()
        .orElseThrow().id().toString();
  }

  static List<String> choices() {
    // Keeps only the text before the first " · " in each combo-box choice, which leaves the sheet
    // title.
    return WorkspaceDriver.fx(() -> ((ComboBox<?>) WorkspaceDriver.dialog().lookup(".combo-box")).getItems()
        .stream().map(choice -> choice.toString().split(" · ")[0]).toList());
  }

  static void keys(final Stage stage, final String... codes) {
    WorkspaceDriver.fx(() -> {
      // Key events go to the first Canvas in the window; KeyCode.valueOf throws for a name that is
      // not a KeyCode constant.
      final Node canvas = stage.getScene().getRoot().lookupAll("*").stream().filter(Canvas.class::isInstance)
          .findFirst().orElseThrow();
      for (final String code : codes) {
        canvas.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.valueOf(code), false, false, false,
            false));
      }
      return null;
    });
  }
}
