/*
 * Drives the live play, story and studio views of one owner workspace against a plain-HTTP
 * StandInServer. The workspace is signed in once in signIn() and shared by tests that run in
 * @Order sequence, so later tests build on earlier state. The second test needs a session-free
 * story, and the last test stops the server. texts() flattens every label under a node into one "
 * | "-joined string that the assertions match. send() sets the audience on the FX thread, types
 * the text and clicks Send.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.stubs.server.StandInServer;

import java.util.regex.Pattern;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 30 to 34: chat, sessions, dice, formulas and the story timeline, signed in once as the owner. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LivePlayTest {
  private static final String SECRET = "development-secret-1234";
  private static Server server;
  /**
   * Shared across the ordered tests and closed in stop().
   */
  private static WorkspaceDriver owner;

  @BeforeAll
  static void signIn() throws Exception {
    server = StandInServer.start(0, SECRET);
    owner = signedIn("Aria Vale");
  }

  @AfterAll
  static void stop() throws Exception {
    owner.close();
    server.stop();
  }

  private static WorkspaceDriver signedIn(final String name) {
    final var workspace = WorkspaceDriver.open();
    workspace.signIn("http://127.0.0.1:" + server.getURI().getPort(), SECRET, name);
    // Waits for both the realtime link and a current hub before switching to the live view.
    workspace.waitFor(() -> workspace.<Boolean>node("realtimeConnected") && workspace.node("currentHub") != null,
        "realtime");
    open(workspace, "navLiveButton", "liveView");
    return workspace;
  }

  private static void open(final WorkspaceDriver workspace, final String button, final String view) {
    workspace.click(button);
    workspace.waitFor(() -> workspace.visible(view), view);
  }

  /** Every label under the node, joined with " | ". */
  private static String texts(final WorkspaceDriver workspace, final String id) {
    final Node root = workspace.node(id);
    // The node is fetched first; the tree walk itself runs on the FX thread.
    return WorkspaceDriver.fx(() -> labels(root, new StringBuilder()).toString());
  }

  /**
   * Appends a label's text without looking inside it and recurses only into non-label parents,
   * each text followed by " | ". Labels "A" and "B" give "A | B | ", whose trailing separator the
   * exact equals checks rely on.
   */
  private static StringBuilder labels(final Node node, final StringBuilder into) {
    if (node instanceof Label label) {
      into.append(label.getText()).append(" | ");
    } else if (node instanceof Parent parent) {
      parent.getChildrenUnmodifiable().forEach(child -> labels(child, into));
    }
    return into;
  }

  private static void send(final String text, final String audience) {
    WorkspaceDriver.fx(() -> {
      owner.<ComboBox<String>>node("liveAudienceChoice").setValue(audience);
      return null;
    });
    owner.type("liveComposer", text);
    owner.click("Send");
  }

  /** Fills and confirms the showing text dialog, then waits for whatever dialog follows it. */
  private static void waitForFeed(final String fragment) {
    // Polls the flattened feed until the fragment appears; the wait is described as "feed" plus
    // the fragment.
    owner.waitFor(() -> texts(owner, "liveFeedItems").contains(fragment), "feed " + fragment);
  }

  @Test
  @Order(1)
  void postsToEveryoneAndTheDmTeamWhoAloneSeeTheirItems() {
    send("Hello table", "Everyone");
    waitForFeed("Hello table | Everyone · version 1");
    // A successful send clears the composer.
    assertEquals("", owner.text("liveComposer"));
    send("Secret plan", "DM team");
    waitForFeed("Secret plan | DM team · version 1");
    // A second workspace signed in as a player sees the Everyone item. The absence of the DM-team
    // item is checked only after that item has arrived.
    try (var player = signedIn("Bram Holt")) {
      player.waitFor(() -> texts(player, "liveFeedItems").contains("Hello table"), "player feed");
      assertFalse(texts(player, "liveFeedItems").contains("Secret plan"));
    }
  }

  @Test
  @Order(2)
  void startsAndEndsASessionThatLiveAndStoryFollow() {
    // Needs a story with no sessions, so it depends on the first test not having started one.
    owner.waitFor(() -> texts(owner, "storyTimelineItems").contains("No sessions yet"), "empty story");
    owner.click("Start session");
    owner.answer("Night Watch", null);
    owner.waitFor(() -> owner.text("liveFeedStatus").equals("Active session · Night Watch"), "active session");
    owner.waitFor(() -> texts(owner, "storyTimelineItems").equals(
        "Night Watch | Active session · version 1 | Scene 1 · Opening scene · active | "), "story");
    assertTrue(texts(owner, "liveFeedItems").contains("System event | Session started: Night Watch"));
    // Slash commands in the composer are refused with a status: a second start while one is
    // active, and a sound cue with an unknown title.
    send("/start Second", "Everyone");
    owner.waitForStatus("End the active session before starting another");
    send("/sound Thunder", "DM team");
    owner.waitForStatus("No audio cue is titled Thunder");
    send("/end", "Everyone");
    owner.waitFor(() -> owner.text("liveFeedStatus").startsWith("No active session"), "ended session");
    // Ending the session bumps the story entry from version 1 to 2 and marks the scene ended.
    owner.waitFor(() -> texts(owner, "storyTimelineItems").equals(
        "Night Watch | Ended session · version 2 | Scene 1 · Opening scene · ended | "), "ended story");
  }

  @Test
  @Order(3)
  void rollsDiceOnTheServer() {
    owner.click("Roll");
    // The Roll button only prefills the composer; Send submits it.
    owner.waitFor(() -> owner.text("liveComposer").equals("/roll 1d20"), "roll prefill");
    owner.click("Send");
    // Captures the single die and the total. With one d20 they must be equal and within 1 to 20,
    // for example "[14] = 14".
    final var result = Pattern.compile("Verified server roll \\| 1d20 → \\[(\\d+)] = (\\d+)");
    owner.waitFor(() -> result.matcher(texts(owner, "liveFeedItems")).find(), "the roll result");
    final var roll = result.matcher(texts(owner, "liveFeedItems"));
    assertTrue(roll.find());
    final int total = Integer.parseInt(roll.group(2));
    assertTrue(total >= 1 && total <= 20 && roll.group(1).equals(roll.group(2)), roll.group());
    send("/roll 0d20", "Everyone");
    // A zero dice count is refused with a usage hint in the status.
    owner.waitForStatus("Roll NdM+K");
  }

  @Test
  @Order(4)
  void evaluatesFormulasOnTheServerAndRefusesMalformedInput() {
    open(owner, "navStudioButton", "studioView");
    owner.click("Formula calculator");
    owner.answer("agility=4", null);
    owner.answer("guard=agility*2+3, ward=(guard-1)/2", null);
    // With agility 4, guard = 4*2+3 = 11 and ward = (11-1)/2 = 5. The replace accepts either order
    // of the two result lines.
    assertEquals("Formula results guard = 11\nward = 5", owner.awaitDialog()
        .replace("ward = 5\nguard = 11", "guard = 11\nward = 5"));
    owner.answer(null, null);
    owner.click("Formula calculator");
    owner.answer("agility=four", null);
    owner.answer("guard=agility", null);
    // A non-numeric variable value ends in an error dialog.
    assertTrue(owner.awaitDialog().startsWith("Invalid formula input"));
    owner.answer(null, null);
    owner.click("Formula calculator");
    owner.answer("agility=4", null);
    owner.answer("guard=agility*(2", null);
    // An unbalanced parenthesis ends in a status rather than a dialog.
    owner.waitForStatus("lacks a closing parenthesis");
  }

  @Test
  @Order(5)
  void keepsTheMessageAsADraftWhileDisconnected() throws Exception {
    open(owner, "navLiveButton", "liveView");
    // Must run last, since it leaves the shared server stopped.
    server.stop();
    owner.waitFor(() -> !owner.<Boolean>node("realtimeConnected"), "disconnection");
    send("Still here", "Everyone");
    assertTrue(owner.awaitDialog().startsWith("Reconnect required"));
    owner.answer(null, null);
    // The refused message stays in the composer as a draft.
    assertEquals("Still here", owner.text("liveComposer"));
  }
}
