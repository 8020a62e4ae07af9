/*
 * Shows a small progress window, checks the signed release on a background thread, and then either
 * asks the user to take a required update or loads the FXML workspace. Network and disk work runs
 * on the single "minonor-windows-update" executor, and every scene or dialog change is posted back
 * through Platform.runLater. Each call to showUpdateProgress replaces the updateStatus and
 * updateProgress fields, and the download callback writes to the current ones. A failed check
 * offers Retry or Exit, declining an update exits, and a downloaded update is handed to
 * DesktopUpdateHelper before the application exits. DesktopUpdateHealth.markHealthy runs only
 * after the workspace has opened.
 */
package com.minonor.desktop;

import com.minonor.protocol.ProtocolCodec;

import java.io.IOException;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** Native FXML presentation shell. */
public final class MinoNorApplication extends Application {
  /**
   * Shared by the progress scenes and the workspace scene, so both get the same appearance.
   */
  private final DesktopAppearanceManager appearance = new DesktopAppearanceManager(
      new ProtocolCodec().mapper());
  /**
   * With one thread, checks and downloads run one at a time in the order they are submitted. The
   * daemon flag means a queued task does not keep the JVM alive after JavaFX exits.
   */
  private final ExecutorService updater = Executors.newSingleThreadExecutor(runnable -> {
    final var thread = new Thread(runnable, "minonor-windows-update");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Because redirects are never followed, a redirect response is handed back to
   * DesktopReleaseUpdates as it is.
   */
  private final HttpClient updateClient = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .followRedirects(HttpClient.Redirect.NEVER).build();
  /**
   * Stays null until showWorkspace loads the FXML, which is why stop checks it before closing.
   */
  private AppController controller;
  private Stage stage;
  /**
   * Replaced each time showUpdateProgress builds a new scene.
   */
  private ProgressBar updateProgress;
  private Label updateStatus;

  @Override
  public void start(Stage stage) {
    this.stage = stage;
    this.stage.setTitle("MinoNor · Secure startup");
    this.stage.setMinWidth(520);
    this.stage.setMinHeight(300);
    applyIcon(this.stage);
    // A negative progress value makes the bar indeterminate while the check runs.
    showUpdateProgress("Checking the signed MinoNor release…", -1);
    this.stage.show();
    // The campaign workspace stays unreachable until a signed production release
    // proves it is not older than the installed client.
    updater.execute(() -> {
      try {
        // An empty result from either load or checkForUpdate leads to the workspace. Only a
        // present RequiredUpdate blocks it.
        final var required = DesktopReleaseUpdates.load().flatMap(verifier -> DesktopReleaseUpdates
            .checkForUpdate(updateClient, verifier, ClientBuildInfo.VERSION));
        // The result is computed on the updater thread, but the dialog or scene has to be built on
        // the JavaFX thread.
        Platform.runLater(() -> {
          if (required.isPresent()) {
            showRequiredUpdate(required.orElseThrow(), false);
          } else {
            showWorkspace();
          }
        });
      } catch (final RuntimeException ex) {
        // Only RuntimeException is caught here, and it leads to the Retry/Exit dialog.
        Platform.runLater(this::showStartupFailure);
      }
    });
  }

  private void showStartupFailure() {
    final var retry = new ButtonType("Retry");
    final var exit = new ButtonType("Exit");
    final var alert = new Alert(Alert.AlertType.ERROR,
        "MinoNor could not validate its embedded release trust. Reinstall the official "
            + "application or retry after checking the installation.",
        retry, exit);
    alert.initOwner(stage);
    alert.setTitle("Secure startup failed");
    alert.setHeaderText("Release verification is unavailable");
    // Closing the window without pressing a button leaves the result null. Consuming the close
    // event keeps the dialog open until Retry or Exit is chosen.
    alert.setOnCloseRequest(event -> {
      if (alert.getResult() == null) {
        event.consume();
      }
    });
    final var choice = alert.showAndWait();
    // Retry runs the same check as start. Another failure calls this method again from the JavaFX
    // thread.
    if (choice.isPresent() && choice.orElseThrow() == retry) {
      showUpdateProgress("Checking the signed MinoNor release…", -1);
      updater.execute(() -> {
        try {
          final var required = DesktopReleaseUpdates.load().flatMap(
              verifier -> DesktopReleaseUpdates.checkForUpdate(updateClient, verifier,
                  ClientBuildInfo.VERSION));
          Platform.runLater(() -> {
            if (required.isPresent()) {
              showRequiredUpdate(required.orElseThrow(), false);
            } else {
              showWorkspace();
            }
          });
        } catch (final RuntimeException ex) {
          Platform.runLater(this::showStartupFailure);
        }
      });
    } else {
      Platform.exit();
    }
  }

  private void showRequiredUpdate(
      final DesktopReleaseUpdates.RequiredUpdate required, final boolean failed) {
    // When failed is true, the same dialog is reused with a retry label and a failure message.
    final var download = new ButtonType(failed ? "Retry download" : "Download update");
    final var exit = new ButtonType("Exit");
    final var alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.initOwner(stage);
    alert.setTitle("MinoNor update required");
    alert.setHeaderText("Version " + required.offer().version() + " is required");
    alert.setContentText(failed ? "The update could not be downloaded or verified. Check your "
        + "connection and retry."
        : "This signed production release is newer than the installed version. Download it now? "
            + "MinoNor will verify it again, restart, and roll back automatically if the "
            + "replacement does not become healthy.");
    alert.getButtonTypes().setAll(download, exit);
    alert.setOnCloseRequest(event -> {
      if (alert.getResult() == null) {
        event.consume();
      }
    });
    final var choice = alert.showAndWait();
    if (choice.isPresent() && choice.orElseThrow() == download) {
      download(required);
    } else {
      Platform.exit();
    }
  }

  private void download(final DesktopReleaseUpdates.RequiredUpdate required) {
    showUpdateProgress("Downloading the verified update…", 0);
    updater.execute(() -> {
      try {
        // The callback runs on the updater thread and posts each update to the JavaFX thread. For
        // example, read 3,000,000 of total 12,000,000 sets the bar to 0.25 and the text to "25%".
        final var prepared = DesktopReleaseUpdates.download(updateClient, required, (read, total) -> {
          Platform.runLater(() -> {
            updateProgress.setProgress((double) read / total);
            updateStatus.setText("Downloading the verified update… "
                + Math.min(100, read * 100 / total) + "%");
          });
        });
        // If the helper cannot be launched, the application stays open and the update dialog
        // reappears in its failed form.
        Platform.runLater(() -> {
          try {
            updateStatus.setText("Starting the rollback-safe updater…");
            DesktopUpdateHelper.launch(prepared);
            Platform.exit();
          } catch (final IOException ex) {
            showRequiredUpdate(required, true);
          }
        });
      } catch (final IOException | InterruptedException ex) {
        // Restores the interrupt flag that was cleared when InterruptedException was thrown.
        if (ex instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        Platform.runLater(() -> showRequiredUpdate(required, true));
      }
    });
  }

  /**
   * Builds a whole new 560×320 scene on each call, replacing both progress fields.
   */
  private void showUpdateProgress(final String message, final double progress) {
    updateStatus = new Label(message);
    updateStatus.setWrapText(true);
    updateStatus.setAccessibleText(message);
    updateProgress = new ProgressBar(progress);
    updateProgress.setMaxWidth(Double.MAX_VALUE);
    final var root = new VBox(18, new Label("MINONOR · SECURE STARTUP"), updateStatus,
        updateProgress);
    root.setAlignment(Pos.CENTER_LEFT);
    root.setPadding(new Insets(32));
    final var scene = new Scene(root, 560, 320);
    final var css = MinoNorApplication.class
        .getResource("/com/minonor/desktop/minonor.css");
    // The stylesheet is optional here. If the resource is missing, the progress scene simply has
    // no CSS.
    if (css != null) {
      scene.getStylesheets().add(css.toExternalForm());
    }
    appearance.apply(scene);
    stage.setScene(scene);
  }

  private void showWorkspace() {
    try {
      final var loader = new FXMLLoader(MinoNorApplication.class
          .getResource("/com/minonor/desktop/minonor.fxml"));
      final Parent root = loader.load();
      // The controller is the one the FXML loader created for the loaded root.
      controller = loader.getController();
      final var scene = new Scene(root, 1280, 800);
      scene.getStylesheets().add(MinoNorApplication.class
          .getResource("/com/minonor/desktop/minonor.css").toExternalForm());
      appearance.apply(scene);
      stage.setTitle("MinoNor · Campaign Workspace");
      stage.setMinWidth(1024);
      stage.setMinHeight(680);
      stage.setScene(scene);
      // Resizes the window from the small progress scene up to the 1280×800 workspace scene.
      stage.sizeToScene();
      controller.attachAppearance(scene, appearance);
      // The controller is started only after the release check has let the workspace open.
      controller.startAfterUpdateGate();
      // Rollback approval waits until the workspace has opened successfully.
      DesktopUpdateHealth.markHealthy();
    } catch (final IOException e) {
      final var alert = new Alert(Alert.AlertType.ERROR,
          "MinoNor could not load its workspace.", ButtonType.CLOSE);
      alert.initOwner(stage);
      alert.showAndWait();
      Platform.exit();
    }
  }

  /**
   * Package-private and static so that other windows, such as the template builder, use the same
   * icon. Try-with-resources closes the stream once the image is read.
   */
  static void applyIcon(final Stage stage) {
    try (var icon = MinoNorApplication.class
        .getResourceAsStream("/com/minonor/desktop/minonor-icon.png")) {
      if (icon != null) {
        stage.getIcons().add(new Image(icon));
      }
    } catch (final IOException ignored) {
      // The window keeps the platform-provided icon if the packaged asset cannot be read.
    }
  }

  @Override
  public void stop() {
    // shutdownNow interrupts any check or download still running on the updater thread.
    updater.shutdownNow();
    if (controller != null) {
      controller.close();
    }
  }
}
