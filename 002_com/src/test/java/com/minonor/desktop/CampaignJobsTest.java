/*
 * Exercises the campaign, member and character workflows through WorkspaceDriver against a local
 * Jetty server started once per class, including version conflicts caused by a second client. Each
 * test calls signIn, which opens a workspace and stores it, together with its status recorder, in
 * the instance fields that the helpers use. seen waits for a fragment in that recorded history and
 * then for the UI to settle. secondClient signs in with a separate transport, so a test can raise
 * a version on the server between the UI's load and its save.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.protocol.ApiDtos;
import com.minonor.stubs.server.StandInServer;

import java.net.URI;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 17–19, 22, 23 and 27 (issue 11): campaigns, members and characters against the stand-in. */
class CampaignJobsTest {
  /**
   * The server is started with this secret, and both sign-in and secondClient's development
   * session must use the same value.
   */
  private static final String SECRET = "development-secret-1234";
  private static Server server;
  /**
   * Every status the current workspace has shown, filled by recordStatuses; signIn replaces it for
   * each test.
   */
  private List<String> statuses;
  /**
   * Set by signIn and read by seen, choose and fire, so signIn must run before any of them.
   */
  private WorkspaceDriver workspace;

  @BeforeAll
  static void startServer() throws Exception {
    server = StandInServer.start(0, SECRET);
  }

  @AfterAll
  static void stopServer() throws Exception {
    server.stop();
  }

  @Test
  void ownerCreatesEditsAndArchivesACampaign() {
    // The variable exists so that try-with-resources closes the workspace; the body uses the
    // workspace field, which holds the same object.
    try (var opened = signIn()) {
      workspace.click("newCampaignButton");
      workspace.answer("The Glass Meridian", null);
      seen("Campaign created at version 1.");
      workspace.waitFor(() -> workspace.text("campaignTitle").equals("The Glass Meridian"), "new campaign");
      // The meta line reads state · version · system key; a new campaign starts at version 1 with
      // minonor.freeform.
      assertEquals("active · version 1 · minonor.freeform", workspace.text("campaignMeta"));

      workspace.type("campaignName", "Meridian Reforged");
      workspace.type("campaignSystemKey", "minonor.tides");
      workspace.type("campaignDescription", "Tides over glass.");
      workspace.type("campaignSystemData", "{\"tone\": \"stormy\"}");
      workspace.click("Save campaign");
      seen("Campaign saved as v2.");
      assertEquals("active · version 2 · minonor.tides", workspace.text("campaignMeta"));

      // Truncated JSON in the system data must fail the save with an error status and leave the
      // version at 2.
      workspace.type("campaignSystemData", "{\"tone\": ");
      workspace.click("Save campaign");
      seen("Error:");
      assertEquals("active · version 2 · minonor.tides", workspace.text("campaignMeta"));

      // The campaign is captured at version 2 so that the other client can save against that same
      // version.
      final Campaign campaign = workspace.node("currentCampaign");
      final var other = secondClient("Aria Vale");
      workspace.type("campaignSystemData", "{}");
      // Both steps run inside one FX block: the other client's rename is joined first, making the
      // campaign v3, and only then does the button fire, so the UI's save still carries version 2.
      WorkspaceDriver.fx(() -> {
        other.transport.updateCampaign(other.profile, other.session, campaign.id(), 2,
            new ApiDtos.PatchCampaignRequest(null, "Elsewhere", null, null, null)).join();
        fire("Save campaign");
        return null;
      });
      // The UI reports the conflict and reloads the server's v3, taking over the other client's
      // name.
      seen("current version is v3");
      workspace.waitFor(() -> workspace.text("campaignMeta").contains("version 3"), "the server's version");
      assertEquals("Elsewhere", workspace.text("campaignTitle"));

      // Archiving raises the version to 4, and any later save must be refused as read-only.
      workspace.click("Archive");
      workspace.answer(null, null);
      seen("Campaign archived.");
      assertEquals("archived · version 4 · minonor.tides", workspace.text("campaignMeta"));
      workspace.type("campaignName", "Still editable?");
      workspace.click("Save campaign");
      seen("archived campaign is read-only");

      // Job 10: after those live updates, Home closes the campaign at the first click.
      workspace.click("navHomeButton");
      workspace.waitFor(() -> workspace.text("campaignTitle").equals("Campaign library"), "Home");
    }
  }

  @Test
  void ownerManagesMembersAndCharacters() {
    try (var opened = signIn()) {
      // The role is chosen before Add member, so the new member joins as scribe.
      workspace.click("Campaign access");
      choose("memberRoleChoice", MemberRole.SCRIBE);
      workspace.click("Add member");
      workspace.answer("Cora Lind", null);
      seen("Cora Lind joined as scribe.");
      final TableView<CampaignMember> table = workspace.node("memberTable");
      final CampaignMember cora = WorkspaceDriver.fx(() -> table.getItems().stream()
          .filter(member -> member.displayName().equals("Cora Lind")).findFirst().orElseThrow());
      assertEquals(MemberRole.SCRIBE, cora.role());

      // Live updates drop first: a character refetch they start re-selects the character, which
      // silently drops a pending save's outcome (the save itself still lands) and hides the banner.
      WorkspaceDriver.fx(() -> {
        // closeRealtime is private and is reached by reflection on the controller instance; fx
        // returns the invoke result.
        final var close = AppController.class.getDeclaredMethod("closeRealtime");
        close.setAccessible(true);
        return close.invoke(workspace.controller());
      });
      workspace.click("navStudioButton");
      workspace.click("New character");
      workspace.type("characterName", "Sel Ardent");
      workspace.type("characterNotes", "Cartographer.");
      // The character is assigned to the new member, so the removal later can show that it becomes
      // unassigned.
      choose("characterAssignee", cora);
      workspace.click("Save character");
      seen("Character created as v1.");
      final ListView<CampaignCharacter> list = workspace.node("characterList");
      workspace.type("characterNotes", "Cartographer of glass.");
      workspace.click("Save character");
      seen("Character saved as v2.");
      assertEquals("Cartographer of glass.", WorkspaceDriver.fx(() -> list.getItems().get(0).notes()));

      // This is the same conflict pattern as for campaigns: the other client saves at version 2
      // while the UI holds an unsaved name draft.
      final CampaignCharacter sel = workspace.node("currentCharacter");
      final var other = secondClient("Bram Holt");
      workspace.type("characterName", "My draft");
      WorkspaceDriver.fx(() -> {
        other.transport.updateCharacter(other.profile, other.session, sel.campaignId(), sel.id(), 2,
            new ApiDtos.PatchCharacterRequest.Builder().name("Sel the Bold").notes("Theirs.").systemData(
                sel.systemData()).build()).join();
        fire("Save character");
        return null;
      });
      workspace.waitFor(() -> workspace.visible("conflictBanner"), "the conflict banner");
      assertTrue(workspace.text("conflictBanner").startsWith("Another client saved first."));
      // The conflict path replaces the local draft with the other client's name and version 3.
      assertEquals("Sel the Bold", workspace.text("characterName"));
      assertEquals(3, workspace.<CampaignCharacter>node("currentCharacter").version());

      workspace.click("Campaign access");
      WorkspaceDriver.fx(() -> {
        table.getSelectionModel().select(cora);
        return null;
      });
      choose("memberRoleChoice", MemberRole.SPECTATOR);
      workspace.click("Change role");
      seen("Member role updated.");
      // A role change raises the member to version 2, so the wait checks both the role and the
      // version.
      workspace.waitFor(() -> table.getItems().stream().anyMatch(member -> member.role() == MemberRole.SPECTATOR
          && member.version() == 2), "the new role");
      WorkspaceDriver.fx(() -> {
        // The member is selected again by id rather than through the earlier object, which still
        // holds the old role and version 1.
        table.getSelectionModel().select(table.getItems().stream()
            .filter(member -> member.id().equals(cora.id())).findFirst().orElseThrow());
        return null;
      });
      workspace.click("Remove");
      workspace.answer(null, null);
      seen("Member removed and their live connections closed.");
      workspace.waitFor(() -> table.getItems().stream().noneMatch(member -> member.id().equals(cora.id())),
          "the row to go");
      // Removing the member unassigns their character on the server, which raises the character to
      // version 4.
      workspace.waitFor(() -> list.getItems().get(0).version() == 4, "the unassigned character");
      assertNull(WorkspaceDriver.fx(() -> list.getItems().get(0).assignedMemberId()));

      workspace.click("navStudioButton");
      WorkspaceDriver.fx(() -> {
        // Delete works on the selected character, so the first and only row is selected before the
        // click.
        list.getSelectionModel().select(0);
        return null;
      });
      workspace.click("Delete");
      workspace.answer(null, null);
      seen("Character deleted.");
      assertTrue(WorkspaceDriver.fx(() -> list.getItems().isEmpty()));
    }
  }

  private WorkspaceDriver signIn() {
    workspace = WorkspaceDriver.open();
    // Recording starts before sign-in so no status shown during sign-in is lost; settled lets
    // pending UI work finish before the test acts.
    statuses = workspace.recordStatuses();
    workspace.signIn(url(), SECRET, "Aria Vale");
    workspace.waitFor(() -> workspace.text("campaignTitle").equals("The Fractured Horizon"), "campaign");
    workspace.settled();
    return workspace;
  }

  private static String url() {
    return "http://127.0.0.1:" + server.getURI().getPort();
  }

  /** Waits until the status line has shown the fragment (later statuses may have replaced it). */
  private void seen(final String fragment) {
    // Matches against the whole history rather than the current text, because a later status may
    // already have replaced the wanted one.
    workspace.seen(statuses, fragment);
    workspace.settled();
  }

  private <T> void choose(final String id, final T value) {
    final ComboBox<T> box = workspace.node(id);
    // Sets the value on the FX thread; value listeners fire just as they do for a user's choice.
    WorkspaceDriver.fx(() -> {
      box.setValue(value);
      return null;
    });
  }

  /** Fires a button by its text at once, on the FX thread. */
  private void fire(final String text) {
    // Any node in the scene leads to the root, and find searches from there; callers run this
    // inside fx, because firing must happen on the FX thread.
    final Parent root = workspace.<Node>node("campaignTitle").getScene().getRoot();
    WorkspaceDriver.find(root, text).fire();
  }

  private record Client(JdkDurableTransport transport, ServerProfile profile, AuthSession session) {
  }

  /** Another signed-in client: the first commit's own transport with its own development session. */
  private static Client secondClient(final String name) {
    // A fresh transport and profile share nothing with the UI's session, so this client's writes
    // reach the UI only through the server.
    final var transport = new JdkDurableTransport();
    final var profile = new ServerProfile(URI.create(url()), true);
    return new Client(transport, profile, WorkspaceDriver.developmentSession(transport, profile, SECRET, name));
  }
}
