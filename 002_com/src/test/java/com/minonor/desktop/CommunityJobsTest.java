/*
 * Checks the community library flows through the desktop UI against a local Jetty server started
 * once per class. A user without campaigns can browse and inspect approved resources, but cannot
 * report them. A user with a live campaign can report, publish and submit a correction. Each
 * WorkspaceDriver.answer call handles the next dialog, so the order of answer calls must match the
 * dialogs the app shows. The second test seeds data through JdkDurableTransport and checks a stale
 * revision through it as well.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.TransportException;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.server.StandInServer;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 50 to 53: browse, report, publish and correct community resources against the stand-in. */
class CommunityJobsTest {
  private static final String SECRET = "development-secret-1234";
  private static Server server;

  @BeforeAll
  static void startServer() throws Exception {
    server = StandInServer.start(0, SECRET);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.stop();
  }

  private static String url() {
    return "http://127.0.0.1:" + server.getURI().getPort();
  }

  @Test
  void browsesTheSeededLibraryWithoutACampaignAndReportsNeedALiveOne() {
    try (var workspace = WorkspaceDriver.open()) {
      workspace.signIn(url(), SECRET, "Cora Lind");
      // This user has no campaign, yet the community button must still be visible.
      workspace.waitForStatus("No campaigns yet.");
      assertTrue(workspace.visible("navCommunityButton"));
      workspace.click("navCommunityButton");
      // A search with no match shows a message, and the next answer dismisses it.
      workspace.answer("kraken", null);
      workspace.waitFor(() -> showing("No approved resources match"), "no match");
      workspace.answer(null, null);
      workspace.click("navCommunityButton");
      workspace.answer("tide", null);
      // Results are picked by their label text: name, kind and version.
      workspace.answer("Lantern of the Quiet Tide · item · v1.0.0", null);
      // The details must end with the version and a 64-digit lowercase hex SHA-256; (?s) lets .*
      // span line breaks.
      assertTrue(WorkspaceDriver.dialogText().matches("(?s).*Version 1\\.0\\.0 · SHA-256 [0-9a-f]{64}"));
      workspace.answer(null, "Report resource");
      // Reporting without a live campaign is refused with a reconnect message.
      workspace.waitFor(() -> showing("Reconnect required"), "live gate");
      workspace.answer(null, null);
    }
  }

  @Test
  void reportsPublishesAndCorrectsFromALiveCampaign() throws Exception {
    final var transport = new JdkDurableTransport();
    final var profile = new ServerProfile(URI.create(url()), true);
    final var session = WorkspaceDriver.developmentSession(transport, profile, SECRET, "Aria Vale");
    // Seeds an item in the first campaign through a separate session before the UI opens, so the
    // UI finds it in its cache; the random suffix keeps the key unique on each run.
    final UUID campaignId = transport.listCampaigns(profile, session).join().get(0).id();
    transport.createResource(profile, session, campaignId, "desktop-resource-" + UUID.randomUUID(),
        new WorkspaceDtos.WorkspaceResourceCreate(WorkspaceDtos.ResourceKind.ITEM, "Tidecaller Compass",
            Map.of("effect", "The needle points to the nearest tide pool."),
            new WorkspaceDtos.Audience(WorkspaceDtos.AudienceKind.EVERYONE, List.of(), List.of()))).join();
    try (var workspace = WorkspaceDriver.open()) {
      workspace.signIn(url(), SECRET, "Aria Vale");
      // The test waits for both the live connection and a non-empty resource cache before
      // reporting from the campaign.
      workspace.waitFor(() -> workspace.<Boolean>node("realtimeConnected")
          && !workspace.<List<?>>node("workspaceResourceCache").isEmpty(), "live campaign");

      // Details that are too short trip the details rule, and that dialog is dismissed before the
      // valid report is sent.
      report(workspace, "too short");
      workspace.waitFor(() -> showing("Details required"), "details rule");
      workspace.answer(null, null);
      report(workspace, "The ferry map copies a published adventure.");
      workspace.waitForStatus("Community report submitted · ");

      workspace.click("Publish to community");
      workspace.answer("Tidecaller Compass", null);
      workspace.answer("A compass whose needle always finds the nearest tide pool.", null);
      // The next two dialogs of the publish flow are answered with no text and no named button.
      workspace.answer(null, null);
      workspace.answer(null, null);
      workspace.waitForStatus("Community submission sent for review · ");

      workspace.click("My community submissions");
      workspace.answer("Tidecaller Compass · draft · review submitted", null);
      workspace.answer(null, "Submit correction");
      workspace.answer("Tidecaller Compass", null);
      workspace.waitFor(() -> WorkspaceDriver.dialog() != null, "version dialog");
      // The correction version is filled in one patch level above the submission, so 1.0.0 becomes
      // 1.0.1.
      assertEquals("1.0.1", WorkspaceDriver.fx(() ->
          ((TextInputControl) WorkspaceDriver.dialog().lookup(".text-input")).getText()));
      // Four more dialogs are answered unchanged to send the correction.
      for (int step = 0; step < 4; step++) {
        workspace.answer(null, null);
      }
      workspace.waitForStatus("Community correction sent for review · v1.0.1.");
    }
    final var mine = transport.listMyCommunitySubmissions(profile, session, 100).join().items();
    assertEquals("1.0.1", mine.get(0).submissionVersion());
    // This revision reuses 1.0.1, which is already submitted, so the server must refuse it as a
    // conflict.
    final var stale = transport.reviseCommunityEntry(profile, session, mine.get(0).id(),
        new WorkspaceDtos.CommunitySubmission("Tidecaller Compass", "An older wording of the compass.",
            WorkspaceDtos.CommunityContentType.ITEM, "en", "", "1.0.1",
            Map.of("description", "Older", "tags", List.of(), "systemData", Map.of()),
            new WorkspaceDtos.RightsAttestation(true, "I created every part of it.", "Free to use.")));
    // join wraps the failure in a CompletionException, and its cause carries the HTTP status 409.
    final var refused = assertThrows(CompletionException.class, stale::join).getCause();
    assertEquals(409, ((TransportException) refused).statusCode());
  }

  private static boolean showing(final String fragment) {
    // Returns false rather than failing when no dialog is open.
    final String text = WorkspaceDriver.dialogText();
    return text != null && text.contains(fragment);
  }

  /** Opens the library from the command palette (a campaign is open) and reports the ferry encounter. */
  private static void report(final WorkspaceDriver workspace, final String details) {
    workspace.click("Commands");
    workspace.waitFor(() -> WorkspaceDriver.dialog() != null, "command palette");
    WorkspaceDriver.fx(() -> {
      @SuppressWarnings("unchecked")
      final ListView<Object> results = (ListView<Object>) WorkspaceDriver.dialog().lookup(".list-view");
      // Selects the palette action whose text contains community.browse, then posts an Enter key
      // event to run after this FX block, so the palette's own key handling opens the library.
      results.getSelectionModel().select(results.getItems().stream()
          .filter(action -> action.toString().contains("community.browse")).findFirst().orElseThrow());
      Platform.runLater(() -> results.fireEvent(
          new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false)));
      return null;
    });
    workspace.waitFor(() -> showing("Optional search"), "library search");
    // An empty search lists everything; the next answers pick the ferry encounter, the report
    // action, the SAFETY category and the details.
    workspace.answer("", null);
    workspace.answer("Glasswing Ferry Ambush", null);
    workspace.answer(null, "Report resource");
    workspace.answer("SAFETY", null);
    workspace.answer(details, null);
  }
}
