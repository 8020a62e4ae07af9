/*
 * Drives the desktop workspace headlessly against an in-process server to check campaign
 * invitations, the social dock and direct messages between two users. Each test first seeds server
 * state through a shared JdkDurableTransport, acting as other users by display name. It then opens
 * a WorkspaceDriver window signed in as the recipient and steers its controls by fx:id, checking
 * both the view and what the server returns. A new server starts before each test and stops after
 * it, so the helpers that build URLs, profiles and sessions read the static server field and work
 * only between those hooks.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.AuthSession;
import com.minonor.client.core.RealtimeTransport;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.stubs.server.StandInServer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.scene.control.ListView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Region;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 24 and 42 to 49: invitations from the social inbox and direct messages with a second user. */
class SocialTest {
  /**
   * The same bootstrap secret as WorkspaceShellTest, needed both to list development identities
   * and to create their sessions.
   */
  private static final String SECRET = WorkspaceShellTest.SECRET;
  /**
   * Shared by every test; each seeding call passes the current profile and a session explicitly.
   */
  private static final JdkDurableTransport SERVER = new JdkDurableTransport();
  /**
   * Static so the static helpers can reach it; startServer replaces it before each test.
   */
  private static Server server;

  @BeforeEach
  void startServer() throws Exception {
    // Port 0 lets the operating system pick a free port; url() reads the actual port back from the
    // server.
    server = StandInServer.start(0, SECRET);
  }

  @AfterEach
  void stopServer() throws Exception {
    server.stop();
  }

  private static String url() {
    return "http://127.0.0.1:" + server.getURI().getPort();
  }

  private static ServerProfile profile() {
    // Built anew on each call, so it always points at the current test's server.
    return new ServerProfile(URI.create(url()), true);
  }

  /** The second user, acting through the first commit's transport. */
  private static AuthSession as(final String name) {
    // Looks the user up by exact display name and creates a development session; an unknown name
    // makes developmentSession throw.
    return WorkspaceDriver.developmentSession(SERVER, profile(), SECRET, name);
  }

  private static WorkspaceDtos.DirectConversation conversation(final AuthSession from, final UUID to) {
    // A fresh UUIDv7 suffix gives each call a distinct key string; join blocks, so any server
    // failure surfaces here as a CompletionException.
    return SERVER.createDirectConversation(profile(), from, "desktop-conversation-" + UuidV7.next(),
        new WorkspaceDtos.DirectConversationCreate(to)).join();
  }

  private static WorkspaceDtos.DirectMessage post(final AuthSession from, final UUID conversationId,
      final String content, final List<UUID> attachments) {
    // Posts with no reply target; the blocking test relies on join throwing a CompletionException
    // when the server refuses the post.
    return SERVER.createDirectMessage(profile(), from, conversationId, "desktop-message-" + UuidV7.next(),
        new WorkspaceDtos.DirectMessageCreate(content, null, attachments)).join();
  }

  private static <T> List<T> items(final WorkspaceDriver workspace, final String listId) {
    final ListView<T> list = workspace.node(listId);
    // Copies the items on the FX thread so the caller can inspect them without racing updates to
    // the view.
    return WorkspaceDriver.fx(() -> List.copyOf(list.getItems()));
  }

  @Test
  void coraDeclinesOneCampaignInvitationAndAcceptsAnotherIntoHerLibrary() {
    final AuthSession aria = as("Aria Vale");
    // The user's first existing campaign, which the assertions below expect to be named "The
    // Fractured Horizon".
    final Campaign horizon = SERVER.listCampaigns(profile(), aria).join().get(0);
    final Campaign archipelago = SERVER.createCampaign(profile(), aria, new ApiDtos.CreateCampaignRequest(
        "Glass Archipelago", "Islands of glass.", "minonor.freeform", Map.of())).join();
    // One player invitation per campaign, addressed by exact handle, leaves two pending
    // invitations, which the badge shows as "Social · 2".
    for (final Campaign campaign : List.of(horizon, archipelago)) {
      SERVER.createCampaignInvitation(profile(), aria, campaign.id(),
          new WorkspaceDtos.CampaignInvitationCreate("exact_handle", "cora.lind", "player")).join();
    }
    try (var cora = WorkspaceDriver.open()) {
      cora.signIn(url(), SECRET, "Cora Lind");
      cora.waitFor(() -> cora.label("socialButton").equals("Social · 2"), "two pending invitations");
      cora.click("socialButton");
      cora.click("socialRequestsTab");
      // Accepting with no invitation selected must raise a warning instead of acting.
      cora.clickBelow("campaignInvitationList", "Accept");
      cora.waitFor(() -> WorkspaceDriver.dialog() != null, "the selection warning");
      assertTrue(WorkspaceDriver.dialogText().contains("Invitation required"));
      // A null value fills nothing and just presses OK.
      cora.answer(null, "OK");
      cora.select("campaignInvitationList", "Glass Archipelago");
      cora.clickBelow("campaignInvitationList", "Decline");
      // Declining removes that invitation, leaving one of the two.
      cora.waitFor(() -> items(cora, "campaignInvitationList").size() == 1, "the declined invitation to go");
      cora.select("campaignInvitationList", "The Fractured Horizon");
      cora.clickBelow("campaignInvitationList", "Accept");
      // Accepting opens the accepted campaign in the workspace.
      cora.waitFor(() -> cora.text("campaignTitle").equals("The Fractured Horizon"), "the accepted campaign");
      cora.waitFor(() -> items(cora, "campaignInvitationList").isEmpty(), "no invitations left");
      // The library then holds only the accepted campaign; the declined one never joins it.
      assertEquals(List.of("The Fractured Horizon"), items(cora, "campaignList").stream()
          .map(campaign -> ((Campaign) campaign).name()).toList());
    }
  }

  @Test
  void bramReadsTypesRepliesReactsEditsAndDeletesInTheSocialDock() throws Exception {
    final AuthSession aria = as("Aria Vale");
    final UUID bramId = as("Bram Holt").user().id();
    // Thread-safe list because the socket listener adds messages on the transport's thread while
    // the test thread streams them.
    final List<RealtimeMessages.ServerMessage> ariaSocket = new CopyOnWriteArrayList<>();
    final RealtimeTransport.Connection ariaSocial = new JdkRealtimeTransport().connectSocial(profile(), aria,
        new RealtimeTransport.Listener() {
          @Override
          public void onMessage(final RealtimeMessages.ServerMessage message) {
            ariaSocket.add(message);
          }

          // State changes are ignored; only received messages matter here.
          @Override
          public void onStateChanged(final RealtimeTransport.ConnectionState state, final String detail) {
          }
        }).join();
    final var conversation = conversation(aria, bramId);
    // Notes 0 to 100 inclusive make 101 messages, one more than the 100-row latest page, so
    // loading older pages fetches exactly one more.
    for (int note = 0; note <= 100; note++) {
      post(aria, conversation.id(), "note " + note, List.of());
    }
    try (var bram = WorkspaceDriver.open()) {
      bram.signIn(url(), SECRET, "Bram Holt");
      // Job 42: badge, people with presence, search, tabs, resize, Esc.
      bram.waitFor(() -> bram.label("socialButton").equals("Social · 101"), "101 unread");
      bram.click("socialButton");
      bram.waitFor(() -> bram.visible("utilityDock"), "the social dock");
      // The sender is the only eligible person, and all 101 notes are unread.
      bram.waitFor(() -> bram.text("socialSummary").equals("1 eligible people · 101 unread"), "summary");
      assertEquals(WorkspaceDtos.DirectPresence.ONLINE,
          SocialTest.<WorkspaceDtos.DirectPerson>items(bram, "socialPeopleList").get(0).presence());
      bram.type("socialSearch", "nobody");
      assertTrue(items(bram, "socialPeopleList").isEmpty());
      // A fragment of the sender's handle matches exactly one person; the empty search below
      // restores the full list.
      bram.type("socialSearch", "aria.v");
      assertEquals(1, items(bram, "socialPeopleList").size());
      bram.type("socialSearch", "");
      bram.click("socialMessagesTab");
      bram.waitFor(() -> bram.visible("socialMessagesPane") && !bram.visible("socialPeoplePane"), "messages");
      assertEquals(101, SocialTest.<WorkspaceDtos.DirectConversation>items(bram, "directConversationList").get(0)
          .unreadCount());
      final Region dock = bram.node("utilityDock");
      // A 4000-pixel drag to the left pushes the dock past its widest size, so 560 shows the upper
      // clamp; the 4000-pixel drag to the right shows the lower clamp of 400.
      bram.drag("socialResizeHandle", 1000, -3000);
      assertEquals(560, WorkspaceDriver.fx(dock::getPrefWidth));
      bram.drag("socialResizeHandle", 1000, 5000);
      assertEquals(400, WorkspaceDriver.fx(dock::getPrefWidth));
      // Job 44: open, load older, read state, draft kept.
      bram.doubleClick("directConversationList", "Aria Vale");
      // Opening the conversation loads the latest 100 messages and marks them read, which clears
      // the unread badge.
      bram.waitFor(() -> items(bram, "directMessageList").size() == 100, "the latest page");
      bram.waitFor(() -> bram.label("socialButton").equals("Social"), "the unread badge to clear");
      bram.click("directLoadOlder");
      // The older page adds the 101st message, and the button hides because nothing older remains.
      bram.waitFor(() -> items(bram, "directMessageList").size() == 101 && !bram.visible("directLoadOlder"),
          "the older page");
      bram.type("directMessageComposer", "half-written");
      // Escape leaves the conversation; reopening it must bring back the unsent draft.
      bram.key(KeyCode.ESCAPE);
      bram.waitFor(() -> bram.visible("directConversationList"), "the conversation list");
      bram.doubleClick("directConversationList", "Aria Vale");
      bram.waitFor(() -> bram.text("directMessageComposer").equals("half-written"), "the draft");
      // Job 45: typing both ways, reply, send.
      bram.waitFor(() -> ariaSocket.stream().anyMatch(message -> message
          instanceof RealtimeMessages.DirectTypingEvent typing && typing.userId().equals(bramId)
          && typing.active()), "Aria to see Bram typing");
      // Typing in the other direction, sent from the other user's socket, must show in the dock's
      // indicator.
      ariaSocial.send(new RealtimeMessages.DirectTyping(UuidV7.next(), conversation.id(), true)).join();
      bram.waitFor(() -> bram.text("directTypingIndicator").equals("Aria Vale is typing…"), "typing indicator");
      // The trailing comma keeps the fragment exact: "content=note 10," would not also match "note
      // 100".
      bram.rowMenu("directMessageList", "content=note 100,", "Reply");
      bram.waitFor(() -> bram.text("directConversationTitle").startsWith("Aria Vale · replying to "), "reply");
      bram.type("directMessageComposer", "On my way");
      bram.clickBelow("directTypingIndicator", "Send");
      bram.waitFor(() -> bram.text("directMessageComposer").isEmpty(), "the composer to clear");
      // Reads the newest message back from the server as the other user, with a page size of 1.
      final var sent = SERVER.listDirectMessages(profile(), aria, conversation.id(), 1).join().items().get(0);
      assertEquals("On my way", sent.content());
      assertTrue(sent.replyToId() != null && sent.authorUserId().equals(bramId));
      // Job 47: acknowledge, edit, delete for everyone.
      bram.rowMenu("directMessageList", "content=On my way,", "Acknowledge");
      bram.waitFor(() -> SocialTest.<WorkspaceDtos.DirectMessage>items(bram, "directMessageList").stream()
          .anyMatch(message -> !message.reactions().isEmpty()), "the reaction");
      bram.rowMenu("directMessageList", "content=On my way,", "Edit");
      bram.answer("On my way, soon", "OK");
      bram.waitFor(() -> SocialTest.<WorkspaceDtos.DirectMessage>items(bram, "directMessageList").stream()
          .anyMatch(message -> message.content().equals("On my way, soon") && message.editedAt() != null),
          "the edit");
      // The note was written by the other user, so its menu offers no Edit item and rowMenu fails
      // with an AssertionError.
      assertThrows(AssertionError.class, () -> bram.rowMenu("directMessageList", "content=note 5,", "Edit"));
      bram.rowMenu("directMessageList", "content=On my way, soon,", "Delete for everyone");
      bram.answer(null, "OK");
      // Deleting for everyone keeps a tombstone row with the same id and deletedAt set, instead of
      // removing the row.
      bram.waitFor(() -> SocialTest.<WorkspaceDtos.DirectMessage>items(bram, "directMessageList").stream()
          .anyMatch(message -> message.id().equals(sent.id()) && message.deletedAt() != null), "the tombstone");
    } finally {
      // Closes the socket even when an assertion above fails.
      ariaSocial.close();
    }
  }

  @Test
  void bramReportsMutesBlocksAndSavesAPrivateAttachment(@TempDir final Path folder) throws Exception {
    final AuthSession aria = as("Aria Vale");
    final AuthSession bramSession = as("Bram Holt");
    final var conversation = conversation(aria, bramSession.user().id());
    final byte[] notes = "Map of the northern pass".getBytes(StandardCharsets.UTF_8);
    // The upload is declared first with its name, type, byte length and hex SHA-256 of the exact
    // bytes that follow.
    final var initiated = SERVER.initiateDirectAttachment(profile(), aria, conversation.id(),
        "desktop-direct-attachment-" + UuidV7.next(), new WorkspaceDtos.DirectAttachmentInitiate("pass.txt",
            WorkspaceDtos.UploadContentType.TEXT_PLAIN, notes.length,
            HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(notes))))
        .join();
    final var ready = SERVER.transferDirectAttachment(profile(), aria, conversation.id(), initiated.id(),
        new WorkspaceTransport.UploadContent(notes.length, () -> new java.io.ByteArrayInputStream(notes))).join();
    // The transfer must end with the attachment in the "ready" state before a message can refer to
    // it.
    assertEquals("ready", ready.status());
    // One message carries the attachment and one is written by the recipient, so the conversation
    // holds two messages, one from each side.
    post(aria, conversation.id(), "unwanted offer", List.of(ready.id()));
    post(bramSession, conversation.id(), "my own words", List.of());
    try (var bram = WorkspaceDriver.open()) {
      bram.signIn(url(), SECRET, "Bram Holt");
      bram.click("socialButton");
      bram.click("socialMessagesTab");
      bram.doubleClick("directConversationList", "Aria Vale");
      // Job 46: the attachment arrives; saving downloads it privately (the FileChooser itself cannot run headless).
      bram.waitFor(() -> items(bram, "directMessageList").size() == 2, "the messages");
      final Path saved = folder.resolve("pass.txt");
      SERVER.downloadDirectAttachment(profile(), bramSession, conversation.id(), ready.id(), saved,
          ready.receivedSize()).join();
      // The downloaded file must match the uploaded bytes exactly.
      assertArrayEquals(notes, Files.readAllBytes(saved));
      // Job 49: only a visible message from the other person is evidence.
      bram.select("directMessageList", "content=my own words,");
      bram.menu("directConversationActions", "Report selected message");
      bram.waitFor(() -> WorkspaceDriver.dialog() != null, "the evidence warning");
      assertTrue(WorkspaceDriver.dialogText().contains("Select report evidence"));
      bram.answer(null, "OK");
      bram.select("directMessageList", "content=unwanted offer,");
      bram.menu("directConversationActions", "Report selected message");
      // The first dialog picks the category whose choice text contains SPAM; the second fills in
      // the free-text reason.
      bram.answer("SPAM", "OK");
      bram.answer("Advertising in private messages", "OK");
      bram.waitForStatus("Report submitted with only the selected evidence.");
      // Job 48: mute flips the label; block closes the conversation and stops sending both ways.
      bram.menu("directConversationActions", "Mute");
      // Muting flips the menu item's label from Mute to Unmute.
      bram.waitFor(() -> bram.<javafx.scene.control.MenuItem>node("muteConversationItem").getText()
          .equals("Unmute"), "Unmute");
      bram.menu("directConversationActions", "Block");
      bram.waitFor(() -> !bram.visible("directComposer"), "the conversation to close");
      // After the block, the sender's post is refused; join wraps the server's refusal in a
      // CompletionException whose cause carries the message.
      final var refused = assertThrows(CompletionException.class,
          () -> post(aria, conversation.id(), "are you there?", List.of()));
      assertTrue(refused.getCause().getMessage().contains("no longer send"));
      // Reopening the blocked conversation shows a disabled composer and an Unblock item.
      bram.doubleClick("directConversationList", "Aria Vale");
      bram.waitFor(() -> bram.<TextInputControl>node("directMessageComposer").isDisabled()
          && bram.<javafx.scene.control.MenuItem>node("blockConversationItem").getText().equals("Unblock"),
          "the blocked conversation");
    }
  }
}
