package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.server.StandInServer;

import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/**
 * Issue 18: jobs 20, 22, 25, 26, 43 and 54-56 in production sessions against the stand-in on
 * 127.0.0.1:443, each MFA step-up confirmed by the browser stand-in as the person the test names.
 */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".+")
class GovernanceJobsTest {
  /**
   * Shared by both tests; started once in start() and stopped in stop().
   */
  private static Server server;

  @BeforeAll
  static void start() throws Exception {
    ProductionSignInTest.startDisplayAndBus();
    // Set before the server starts; it is why communityAdminButton is visible for this user in the
    // second test.
    System.setProperty("minonor.standin.communityAdmins", "Aria Vale");
    server = StandInServer.start(0, WorkspaceShellTest.SECRET, Path.of("target/tls/stand-in.p12"), "Aria Vale");
  }

  @AfterAll
  static void stop() throws Exception {
    System.clearProperty("minonor.standin.communityAdmins");
    System.clearProperty("minonor.standin.browserUser");
    // Removes the last signed-in person's refresh token so no later workspace restores it.
    new WindowsDpapiRefreshTokenStore().clear();
    server.stop();
  }

  @Test
  void sharesOwnershipStepsDownAndDeletesTheArchivedCampaignAfterMfa() {
    // Aria's newer campaign is listed first: the MFA actions act on the second, the Fractured Horizon.
    final var transport = new JdkDurableTransport();
    final var profile = new ServerProfile(URI.create("https://api.tabletop-service.example"));
    // Created through the transport with a development session, outside the UI, before any browser
    // sign-in happens.
    transport.createCampaign(profile, WorkspaceDriver.developmentSession(transport, profile,
        WorkspaceShellTest.SECRET, "Aria Vale"), new ApiDtos.CreateCampaignRequest(
        "Glass Archipelago", "Islands of glass.", "minonor.freeform", Map.of())).join();
    final String invitation;
    try (var aria = signIn("Aria Vale")) {
      open(aria, "The Fractured Horizon");
      final List<String> statuses = aria.recordStatuses();
      // The role choice gives the role the owner steps down to, as the later "changed to gm"
      // status shows.
      role(aria, MemberRole.GM);
      aria.click("Step down as owner");
      aria.answer(null, "OK");
      // Refused because the signed-in user is the only active owner at this point.
      aria.seen(statuses, "Another active owner must remain");
      // Selects the other member in the table on the FX thread, so the following owner invitation
      // targets that member.
      WorkspaceDriver.fx(() -> {
        final TableView<CampaignMember> table = aria.node("memberTable");
        table.getSelectionModel().select(table.getItems().stream()
            .filter(member -> member.displayName().equals("Bram Holt")).findFirst().orElseThrow());
        return null;
      });
      aria.click("Invite as owner");
      aria.answer(null, "OK");
      // The status reads "Owner invitation <id> …", so the third space-separated word is the
      // invitation id typed in later.
      invitation = stays(aria, statuses, "Owner invitation ").split(" ")[2];
    }
    try (var bram = signIn("Bram Holt")) {
      final List<String> statuses = bram.recordStatuses();
      bram.click("Accept owner invitation");
      // The invitation id from the first session is entered in the acceptance dialog.
      bram.answer(invitation, null);
      bram.seen(statuses, "Owner invitation accepted.");
      role(bram, MemberRole.GM);
      bram.click("Step down as owner");
      bram.answer(null, "OK");
      // Stepping down now succeeds because the first user remains an active owner.
      bram.seen(statuses, "Your owner role was changed to gm.");
    }
    try (var aria = signIn("Aria Vale")) {
      open(aria, "The Fractured Horizon");
      final List<String> statuses = aria.recordStatuses();
      aria.click("Request deletion");
      // Deletion of an unarchived campaign ends in an alert dialog rather than a status, so the
      // test waits on the dialog text.
      aria.waitFor(() -> String.valueOf(WorkspaceDriver.dialogText()).contains("Archive required"), "an alert");
      aria.answer(null, "OK");
      aria.click("Archive");
      aria.answer(null, "OK");
      aria.seen(statuses, "Campaign archived.");
      aria.click("Request deletion");
      aria.answer(null, "OK");
      // The fourth space-separated word of the awaiting_approvals status is the deletion id
      // entered in the approval dialog.
      final String deletion = stays(aria, statuses, "is awaiting_approvals").split(" ")[3];
      aria.click("Approve deletion");
      aria.answer(deletion, null);
      aria.seen(statuses, "Campaign deletion is scheduled (1/1 approvals).");
    }
  }

  @Test
  void sendsFriendAndCampaignInvitationsAndCuratesTheCommunityAsAdmin() throws Exception {
    try (var aria = signIn("Aria Vale")) {
      final List<String> statuses = aria.recordStatuses();
      final JdkDurableTransport transport = aria.node("platformTransport");
      final ServerProfile profile = aria.node("profile");
      final AuthSession session = aria.node("session");
      // Called directly without an MFA step-up; handle() turns the failure into its message so the
      // refusal text can be asserted.
      final String refused = transport.listDirectReports(profile, session, 100).handle((list, failure) ->
          failure.getMessage()).get();
      assertTrue(refused.contains("Sign in again with MFA first"), refused);

      // The dialogs take the friend action name and then the target handle.
      aria.click("Manage AZAS friends");
      aria.answer("SEND_REQUEST", null);
      aria.answer("cora.lind", null);
      aria.seen(statuses, "Confirm the AZAS friend action in your browser.");
      final ListView<WorkspaceDtos.SocialPerson> outgoing = aria.node("outgoingFriendRequestList");
      aria.waitFor(() -> outgoing.getItems().stream().anyMatch(person -> person.handle().equals("cora.lind")),
          "the friend request");

      role(aria, MemberRole.PLAYER);
      aria.click("Add member");
      // Entered in mixed case; the status names the handle in lower case.
      aria.answer("Cora.Lind", null);
      aria.seen(statuses, "Invitation sent to @cora.lind; membership begins only after acceptance.");

      // Visible because the server was told this user is a community admin.
      assertTrue(aria.visible("communityAdminButton"));
      // From Home: the reload after the step-up opens the first campaign again, before the decision shows.
      aria.click("navHomeButton");
      aria.click("communityAdminButton");
      aria.answer("Submission queue", null);
      aria.answer(null, null);
      aria.answer("UNLIST", null);
      aria.answer("Unlisted while its rights are checked.", null);
      stays(aria, statuses, "Community entry unlisted.");

      // Picks an already approved entry and files a rights report through the transport, so the
      // reports queue has something to resolve.
      final var entry = transport.listCommunityReviewQueue(profile, aria.node("session"), 100).get().items().stream()
          .filter(item -> item.publicationStatus() == WorkspaceDtos.CommunityPublicationStatus.APPROVED)
          .findFirst().orElseThrow();
      transport.reportCommunityEntry(profile, aria.node("session"), entry.id(), new WorkspaceDtos
          .CommunityReportCreate(WorkspaceDtos.CommunityReportCategory.RIGHTS, "Copied from a printed module.")).get();
      aria.click("communityAdminButton");
      aria.answer("Community reports", null);
      aria.answer(null, null);
      aria.answer("RESOLVE", null);
      aria.answer("The source statement checks out.", null);
      aria.seen(statuses, "Community report is now resolved.");

      // A second person's development session opens a conversation with the admin and sends a
      // threatening message, which the admin then reports with that message id as evidence.
      final var bram = WorkspaceDriver.developmentSession(transport, profile, WorkspaceShellTest.SECRET, "Bram Holt");
      final var conversation = transport.createDirectConversation(profile, bram, "governance-conversation-1",
          new WorkspaceDtos.DirectConversationCreate(session.user().id())).get();
      final var message = transport.createDirectMessage(profile, bram, conversation.id(), "governance-message-1",
          new WorkspaceDtos.DirectMessageCreate("Hand over the map or else.", null, List.of())).get();
      transport.createDirectReport(profile, aria.node("session"), conversation.id(), "governance-report-1",
          new WorkspaceDtos.DirectReportCreate(WorkspaceDtos.DirectReportCategory.THREAT, "A threat.",
              List.of(message.id()))).get();
      aria.click("communityAdminButton");
      aria.answer("Direct-message reports", null);
      aria.answer(null, null);
      // Waits until the evidence dialog shows the reported message text before choosing the
      // outcome.
      aria.waitFor(() -> String.valueOf(WorkspaceDriver.dialogText()).contains("Hand over the map"), "evidence");
      aria.answer("RESOLVED", null);
      aria.answer("Warned the sender.", null);
      aria.seen(statuses, "Direct-message report is now resolved.");
    }
  }

  /** A fresh workspace signed in through the browser as that person, with their first campaign open. */
  private static WorkspaceDriver signIn(final String name) {
    // Without this, opening the workspace would restore the previous person's session instead of
    // signing in through the browser.
    new WindowsDpapiRefreshTokenStore().clear();
    System.setProperty("minonor.standin.browserUser", name);
    final var workspace = WorkspaceDriver.open();
    workspace.click("signInAmzButton");
    // Both a connected badge and an open campaign are needed before any test step touches the
    // campaign views.
    workspace.waitFor(() -> workspace.text("connectionBadge").equals("CONNECTED")
        && workspace.node("currentCampaign") != null, "a production session with a campaign");
    workspace.settled();
    assertEquals(name, workspace.<AuthSession>node("session").user().displayName());
    return workspace;
  }

  /** Opens the named campaign from the list, as a click on it does. */
  private static void open(final WorkspaceDriver workspace, final String name) {
    // The selection runs on the FX thread; orElseThrow fails the test if no campaign has that
    // name.
    WorkspaceDriver.fx(() -> {
      final ListView<Campaign> campaigns = workspace.node("campaignList");
      campaigns.getSelectionModel().select(campaigns.getItems().stream()
          .filter(campaign -> campaign.name().equals(name)).findFirst().orElseThrow());
      return null;
    });
    // Waits for the title to switch and the workspace to settle, so later clicks act on this
    // campaign.
    workspace.waitFor(() -> workspace.text("campaignTitle").equals(name), name);
    workspace.settled();
  }

  /** The action's result after its MFA step-up is the status left on screen once the workspace settles. */
  private static String stays(final WorkspaceDriver workspace, final List<String> statuses, final String fragment) {
    final String result = workspace.seen(statuses, fragment);
    workspace.settled();
    // Fails if a later status replaced the result after settling.
    assertEquals(result, workspace.text("statusText"));
    return result;
  }

  private static void role(final WorkspaceDriver workspace, final MemberRole role) {
    // Set on the FX thread; the next member action reads this choice.
    WorkspaceDriver.fx(() -> {
      workspace.<ComboBox<MemberRole>>node("memberRoleChoice").setValue(role);
      return null;
    });
  }
}
