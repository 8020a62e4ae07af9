package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.stubs.server.StandInServer;

import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 3, 4, 10 and 16: the workspace opens behind the sign-in gate, signs in and navigates. */
class WorkspaceShellTest {
  static final String SECRET = "development-secret-1234";
  private static Server server;

  @BeforeAll
  static void startServer() throws Exception {
    server = StandInServer.start(0, SECRET);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.stop();
  }

  static String url() {
    return "http://127.0.0.1:" + server.getURI().getPort();
  }

  @Test
  void signsInOpensTheFirstCampaignAndEveryHubButtonShowsItsView() {
    try (var workspace = WorkspaceDriver.open()) {
      assertTrue(workspace.visible("authenticationGate"));
      assertFalse(workspace.visible("applicationShell"));
      workspace.signIn(url(), SECRET, "Aria Vale");
      workspace.waitForStatus("Campaigns synchronized.");
      workspace.waitFor(() -> workspace.text("campaignTitle").equals("The Fractured Horizon"), "campaign");
      assertEquals("CONNECTED", workspace.text("connectionBadge"));
      final Map<String, String> views = Map.of("navDashboardButton", "dashboardView",
          "navLiveButton", "liveView", "navStoryButton", "storyView", "navWorldButton", "worldView",
          "navStudioButton", "studioView");
      final List<String> all = List.of("dashboardView", "liveView", "storyView", "worldView",
          "rosterView", "studioView");
      views.forEach((button, view) -> {
        workspace.click(button);
        workspace.waitFor(() -> workspace.visible(view), view);
        all.stream().filter(other -> !other.equals(view))
            .forEach(other -> assertFalse(workspace.visible(other), other + " beside " + view));
        assertTrue(workspace.<javafx.scene.Node>node(button).getStyleClass().contains("selected"));
      });
      workspace.click("Campaign access");
      workspace.waitFor(() -> workspace.visible("rosterView"), "roster");
    }
  }
}
