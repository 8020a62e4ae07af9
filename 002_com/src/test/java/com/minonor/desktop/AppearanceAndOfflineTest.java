/*
 * Drives the desktop workspace through WorkspaceDriver against a local Jetty server that is
 * started once for the class and stopped after all tests. The tests check that appearance choices
 * apply at once, are saved with rising preference versions and are reused at the next start. They
 * also check that a layout preset comes back at the next sign-in, that the external pages report a
 * missing browser, and that an encrypted offline snapshot file is shown read-only while its server
 * is down and deleted at sign-out. Each test opens its own workspace in try-with-resources, so it
 * is closed even when an assertion fails.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.server.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12, 13, 14 and 41: appearance, layout presets, external pages and offline snapshots. */
class AppearanceAndOfflineTest {
  /**
   * Shares the secret with WorkspaceShellTest, so this class starts its servers with the same
   * development credentials as that test.
   */
  private static final String SECRET = WorkspaceShellTest.SECRET;
  private static Server server;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the OS pick a free port; url reads the real port back from the running server.
    server = StandInServer.start(0, SECRET);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.stop();
  }

  private static String url(final Server running) {
    return "http://127.0.0.1:" + running.getURI().getPort();
  }

  private static void signIn(final WorkspaceDriver workspace, final Server running, final String name) {
    workspace.signIn(url(running), SECRET, name);
    // Sign-in counts as finished only once the seeded campaign's title shows, so later steps never
    // act on a half-loaded workspace.
    workspace.waitFor(() -> workspace.text("campaignTitle").equals("The Fractured Horizon"), "campaign");
  }

  private static List<String> rootClasses(final WorkspaceDriver workspace) {
    // The style classes are read on the FX thread and copied into an immutable list, so the
    // assertions see a fixed snapshot.
    return WorkspaceDriver.fx(() -> List.copyOf(workspace.<Node>node("rootStack").getStyleClass()));
  }

  private static WorkspaceDtos.UiPreferences preferences(final WorkspaceDriver workspace) {
    return workspace.node("uiPreferences");
  }

  /** Sets the appearance dialog's fields by their row label, then presses the button. */
  private static void appearance(final WorkspaceDriver workspace, final Map<String, Object> values,
      final String button) {
    // The dialog opens asynchronously, so the grid is searched only after the driver has seen it.
    workspace.click("Appearance");
    workspace.waitFor(() -> WorkspaceDriver.dialog() != null, "appearance dialog");
    WorkspaceDriver.fx(() -> {
      final DialogPane pane = WorkspaceDriver.dialog();
      final GridPane form = (GridPane) pane.getContent();
      // A row is either a checkbox that carries its own text or a label with one field in the same
      // grid row; values are looked up by that text, and rows whose text is not a key in the map
      // are left unchanged, which is why an empty map changes nothing.
      for (final Node child : form.getChildren()) {
        final Object value = child instanceof CheckBox box ? values.get(box.getText())
            : child instanceof Label label ? values.get(label.getText()) : null;
        if (child instanceof CheckBox box && value != null) {
          box.setSelected((Boolean) value);
        } else if (value != null) {
          // The field is the other child with the same row index as the label; orElseThrow fails
          // the test if a labelled row has no field.
          final Node field = form.getChildren().stream().filter(other -> other != child
              && GridPane.getRowIndex(other).equals(GridPane.getRowIndex(child))).findFirst().orElseThrow();
          if (field instanceof TextField text) {
            text.setText((String) value);
          } else {
            // Any field that is not a text field is cast to a combo box, so the map value must
            // match its items, for example ThemeMode.DARK for Theme or 150 for Text scale.
            @SuppressWarnings("unchecked")
            final ComboBox<Object> choice = (ComboBox<Object>) field;
            choice.setValue(value);
          }
        }
      }
      // Buttons are matched by their visible text, such as Save or Reset.
      final ButtonType pressed = pane.getButtonTypes().stream()
          .filter(type -> type.getText().equals(button)).findFirst().orElseThrow();
      // The press is posted to run later on the FX thread, so it happens after this block returns
      // and fx does not wait on whatever the button starts.
      Platform.runLater(((Button) pane.lookupButton(pressed))::fire);
      return null;
    });
  }

  @Test
  void appearanceAppliesAtOnceSavesWithVersionsResetsAndIsCachedForTheNextStart() {
    try (var workspace = WorkspaceDriver.open()) {
      signIn(workspace, server, "Aria Vale");
      // A near-white custom accent must be refused: the test waits for the refusal, dismisses it,
      // and checks that nothing was saved because the version is still 0.
      appearance(workspace, Map.of("Accent", "custom", "Custom accent", "#fffff0"), "Save");
      workspace.waitFor(() -> String.valueOf(WorkspaceDriver.dialogText()).contains("Accent is not accessible"),
          "refusal");
      workspace.answer(null, "OK");
      assertEquals(0, preferences(workspace).version());
      appearance(workspace, Map.of("Theme", WorkspaceDtos.ThemeMode.DARK, "Accent", "custom",
          "Custom accent", "#0a8a40", "Layout density", WorkspaceDtos.DensityMode.COMPACT, "Text scale", 150,
          "Contrast", WorkspaceDtos.ContrastMode.INCREASED, "Motion", WorkspaceDtos.MotionMode.REDUCED,
          "Appear offline in Social", true), "Save");
      workspace.waitFor(() -> preferences(workspace).version() == 1, "saved v1");
      assertTrue(rootClasses(workspace).containsAll(
          List.of("theme-dark", "density-compact", "contrast-increased", "motion-reduced")));
      // Text scale 150 yields 21.0px, which is a 14px base times 1.5, and the accent comes back
      // upper-cased.
      assertEquals("-fx-font-size: 21.0px; -ql-accent: #0A8A40;",
          WorkspaceDriver.fx(() -> workspace.<Node>node("rootStack").getStyle()));
      assertTrue(preferences(workspace).appearOffline());
      appearance(workspace, Map.of("Accent", "violet"), "Save");
      workspace.waitFor(() -> preferences(workspace).version() == 2, "saved v2");
      assertEquals("violet", preferences(workspace).accent().value());
    }
    // This second workspace must show the dark theme before any sign-in, so the first run's
    // appearance has to be cached locally.
    try (var restarted = WorkspaceDriver.open()) {
      assertTrue(rootClasses(restarted).contains("theme-dark"), "cached appearance before sign-in");
      signIn(restarted, server, "Aria Vale");
      // With an empty map no field is touched, and Reset saves version 3 with the system theme,
      // which shows here as theme-light with comfortable density.
      appearance(restarted, Map.of(), "Reset");
      restarted.waitFor(() -> preferences(restarted).version() == 3, "reset v3");
      assertEquals(WorkspaceDtos.ThemeMode.SYSTEM, preferences(restarted).themeMode());
      assertTrue(rootClasses(restarted).containsAll(List.of("theme-light", "density-comfortable")));
    }
  }

  @Test
  void layoutPresetOpensItsHubAndComesBackAtTheNextSignIn() {
    try (var workspace = WorkspaceDriver.open()) {
      signIn(workspace, server, "Bram Holt");
      // Choosing a preset both opens its hub and saves the layout as preference version 1; Review
      // then saves version 2.
      workspace.click("Run session");
      workspace.waitFor(() -> workspace.visible("liveView"), "live hub");
      workspace.waitFor(() -> preferences(workspace).desktopLayout().mode()
          == WorkspaceDtos.DesktopLayoutMode.RUN_SESSION && preferences(workspace).version() == 1, "saved layout");
      workspace.click("Review");
      workspace.waitFor(() -> workspace.visible("storyView") && preferences(workspace).version() == 2, "review");
    }
    // A fresh workspace must restore the last saved preset, Review, and show storyView after
    // sign-in.
    try (var workspace = WorkspaceDriver.open()) {
      signIn(workspace, server, "Bram Holt");
      workspace.waitFor(() -> workspace.visible("storyView"), "review layout after sign-in");
    }
  }

  @Test
  void privacyAndSupportSayWhenNoBrowserIsAvailable() {
    // There is no sign-in here because the Privacy link sits on the sign-in gate; the test expects
    // the failure text both in the status line and in authGateFailure.
    try (var workspace = WorkspaceDriver.open()) {
      workspace.click("Privacy");
      workspace.waitForStatus("Error: No system browser is available");
      assertEquals("No system browser is available", workspace.text("authGateFailure"));
    }
  }

  @Test
  void offlineSnapshotIsShownReadOnlyWhileTheServerIsDownAndWipedAtSignOut() throws Exception {
    // This test uses its own server, so it can stop it mid-test without affecting the shared
    // server that the other tests use.
    final Server offline = StandInServer.start(0, SECRET);
    // The snapshot file lives under the storageDir system property; it must exist while offline
    // and be gone after sign-out.
    final Path file = Path.of(System.getProperty("minonor.storageDir"), "offline-workspace.dpapi");
    try (var workspace = WorkspaceDriver.open()) {
      signIn(workspace, offline, "Aria Vale");
      workspace.waitFor(() -> workspace.node("currentHub") != null, "hub");
      workspace.type("liveComposer", "The gate hums.");
      // The wait checks the snapshot's draft text, not just that a snapshot exists, so the draft
      // is surely stored before the server stops.
      workspace.waitFor(() -> workspace.<OfflineWorkspaceSnapshot>node("offlineSnapshot") != null
          && "The gate hums.".equals(workspace.<OfflineWorkspaceSnapshot>node("offlineSnapshot").draft()),
          "draft saved");
      offline.stop();
      final ListView<Object> campaigns = workspace.node("campaignList");
      // A copy-on-write list is used because the listener adds on the FX thread while waitFor
      // reads on the test thread. Every status is kept because the wanted one may be replaced
      // quickly.
      final List<String> statuses = new CopyOnWriteArrayList<>();
      WorkspaceDriver.fx(() -> {
        workspace.<Label>node("statusText").textProperty().addListener((text, old, status) -> statuses.add(status));
        // Clearing the selection and selecting the first campaign again forces a reload that the
        // stopped server cannot serve. Emptying the composer first proves that the draft comes
        // back from the snapshot.
        campaigns.getSelectionModel().clearSelection();
        workspace.<TextArea>node("liveComposer").clear();
        campaigns.getSelectionModel().select(0);
        return null;
      });
      workspace.waitFor(() -> statuses.contains(
          "Showing an encrypted offline snapshot while current data is checked."), "offline snapshot");
      assertEquals("The gate hums.", workspace.text("liveComposer"));
      assertEquals("The Fractured Horizon", workspace.text("campaignTitle"));
      // Writes are refused while offline with a reconnect message, which is dismissed before
      // sign-out.
      workspace.click("New resource");
      workspace.waitFor(() -> String.valueOf(WorkspaceDriver.dialogText()).contains("Reconnect required"),
          "refusal");
      workspace.answer(null, "OK");
      assertTrue(Files.exists(file));
      // Signing out must delete the snapshot file from disk.
      workspace.click("signOutButton");
      workspace.waitForStatus("Signed out");
      assertFalse(Files.exists(file));
    }
  }
}
