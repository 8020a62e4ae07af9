/*
 * Drives the desktop workspace end to end against a StandInServer that runs for the whole class
 * and is stopped after it. The single long test follows one session from the sign-in gate through
 * sign-in, navigation, a delivered notification, the command palette, a character created by a
 * second transport client, and sign-out. Every UI step goes through WorkspaceDriver, which looks
 * up nodes by id or button text and polls with waitFor until a condition holds.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.protocol.ApiDtos;
import com.minonor.stubs.server.StandInServer;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2–4, 6, 10, 11, 15, 16 and 21: start, sign-in, navigation, palette, sync and sign-out. */
class WorkspaceShellTest {
  /**
   * The same value starts the server and is typed at sign-in, so the two must match for the
   * development sign-in to succeed.
   */
  static final String SECRET = "development-secret-1234";
  private static Server server;

  @BeforeAll
  static void startServer() throws Exception {
    // Port 0 lets the operating system pick a free port; url() reads the chosen port back from the
    // running server.
    server = StandInServer.start(0, SECRET);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.stop();
  }

  static String url() {
    // Built from the live port on every call, so it only works between startServer and stopServer.
    return "http://127.0.0.1:" + server.getURI().getPort();
  }

  @Test
  void selfTestPassesWithoutAWindow() {
    // The test passes as long as main returns without throwing when given the self-test flag.
    MinoNorLauncher.main(new String[] {"--self-test"});
  }

  @Test
  void signsInOpensTheFirstCampaignNavigatesAndSignsOut() {
    // try-with-resources closes the workspace even when an assertion fails part way through.
    try (var workspace = WorkspaceDriver.open()) {
      // Before sign-in only the authentication gate may show; the application shell appears once a
      // session exists.
      assertTrue(workspace.visible("authenticationGate"));
      assertFalse(workspace.visible("applicationShell"));
      workspace.signIn(url(), SECRET, "Aria Vale");
      // Polls until both the content host is visible and the title shows the first campaign, so
      // later steps find a loaded campaign.
      workspace.waitFor(() -> workspace.visible("workspaceContentHost")
          && workspace.text("campaignTitle").equals("The Fractured Horizon"), "the first campaign");
      assertEquals("CONNECTED", workspace.text("connectionBadge"));
      final List<String> all = List.of("dashboardView", "liveView", "storyView", "worldView",
          "rosterView", "studioView");
      Map.of("navDashboardButton", "dashboardView", "navLiveButton", "liveView",
          "navStoryButton", "storyView", "navWorldButton", "worldView",
          "navStudioButton", "studioView", "Campaign access", "rosterView").forEach((button, view) -> {
            workspace.click(button);
            workspace.waitFor(() -> workspace.visible(view), view);
            all.stream().filter(other -> !other.equals(view))
                .forEach(other -> assertFalse(workspace.visible(other), other + " beside " + view));
            assertTrue(button.startsWith("Campaign")
                || workspace.<Node>node(button).getStyleClass().contains("selected"), button);
          });

      // Job 15: the notification the stand-in holds for Aria is delivered once.
      workspace.waitFor(() -> !workspace.<Set<UUID>>node("deliveredNotificationIds").isEmpty(),
          "the notification");

      // Job 11: the palette lists the actions, filters them and runs the chosen one.
      workspace.click("Commands");
      // The palette opens asynchronously, so the test waits for the dialog before touching its
      // controls.
      workspace.waitFor(() -> WorkspaceDriver.dialog() != null, "the palette");
      // The list, text field and key event are touched inside fx, which runs the block on the
      // JavaFX thread.
      WorkspaceDriver.fx(() -> {
        final var pane = WorkspaceDriver.dialog();
        @SuppressWarnings("unchecked")
        final ListView<Object> results = (ListView<Object>) pane.lookup(".list-view");
        // Counts the unfiltered list first, so the filter below is seen to narrow it.
        assertEquals(17, results.getItems().size());
        ((TextField) pane.lookup(".text-field")).setText("story");
        // Selects the first entry left after the "story" filter; ENTER on the list then runs that
        // entry.
        results.getSelectionModel().select(0);
        results.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER,
            false, false, false, false));
        return null;
      });
      workspace.waitFor(() -> WorkspaceDriver.dialog() == null && workspace.visible("storyView"),
          "the story hub from the palette");

      // Job 21: a character that a second client creates appears without a refresh.
      final var other = new JdkDurableTransport();
      final var profile = new ServerProfile(URI.create(url()), true);
      final AuthSession bram = WorkspaceDriver.developmentSession(other, profile, SECRET, "Bram Holt");
      final Campaign campaign = other.listCampaigns(profile, bram).join().get(0);
      other.createCharacter(profile, bram, campaign.id(),
          new ApiDtos.CreateCharacterRequest("Sable Wren", "", null, Map.of())).join();
      // Passes only if the pushed change reaches the character list with no manual refresh.
      workspace.waitFor(() -> workspace.<ListView<CampaignCharacter>>node("characterList").getItems()
          .stream().anyMatch(found -> found.name().equals("Sable Wren")), "the other client's character");
      // The presence list must include a line for the signed-in user while the session is live.
      assertTrue(workspace.<ListView<String>>node("presenceList").getItems().stream()
          .anyMatch(line -> line.startsWith("Aria Vale")));

      // Job 6: a development sign-out is local and returns to the gate.
      workspace.click("signOutButton");
      // A development sign-out ends with this status and needs no server round trip.
      workspace.waitForStatus("Signed out of the local development workspace.");
      assertTrue(workspace.visible("authenticationGate"));
      assertEquals("SIGNED OUT", workspace.text("connectionBadge"));
    }
  }
}
