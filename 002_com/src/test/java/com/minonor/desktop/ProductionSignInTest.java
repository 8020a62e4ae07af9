/*
 * Checks browser-based production sign-in against a TLS StandInServer, and runs only when a hosts
 * file maps the production host name. startDisplayAndBus() starts Xvfb and a D-Bus session daemon
 * once per JVM; GovernanceJobsTest calls it too. Every test starts with the refresh token store
 * cleared. The tests cover sign-in, restoring the session in a fresh workspace, sign-out that
 * retries until the server revokes, and account export. They also cover scheduling and cancelling
 * account deletion, and its refusal while the user owns a campaign.
 */
package com.minonor.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.AuthSession;
import com.minonor.stubs.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Labeled;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/**
 * Jobs 5 to 9: Antimatter Zone sign-in against the stand-in on 127.0.0.1:443 (the production host
 * name is mapped there), with the browser stand-in opening the sign-in page under this test's Xvfb.
 */
@EnabledIfSystemProperty(named = "jdk.net.hosts.file", matches = ".+")
class ProductionSignInTest {
  private static Server server;

  /**
   * Read and set under the method's class lock, so two test classes in one JVM start the display
   * and bus once.
   */
  private static boolean displayStarted;

  @BeforeAll
  static void start() throws Exception {
    startDisplayAndBus();
    server = StandInServer.start(0, WorkspaceShellTest.SECRET, Path.of("target/tls/stand-in.p12"),
        StandInServer.PRODUCTION_USER);
  }

  /** This JVM's Xvfb and session bus, once for all production tests (the browse action needs both). */
  static synchronized void startDisplayAndBus() throws Exception {
    if (displayStarted) {
      return;
    }
    displayStarted = true;
    final String address = System.getenv("DBUS_SESSION_BUS_ADDRESS");
    // Requires DBUS_SESSION_BUS_ADDRESS of the form "unix:path=…"; for "unix:path=/tmp/bus" the
    // socket is /tmp/bus.
    final Path socket = Path.of(address.substring("unix:path=".length()));
    // Removes a stale socket, so the wait below sees only the socket of the daemon started here.
    Files.deleteIfExists(socket);
    // Both outlive the tests: the display ends with its last client, this JVM; the bus on exit.
    new ProcessBuilder("Xvfb", System.getenv("DISPLAY"), "-nolisten", "tcp", "-terminate").inheritIO().start();
    final Process bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=" + address)
        .inheritIO().start();
    // Destroys the bus daemon when the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(bus::destroy));
    // Polls every 100 ms, at most 100 times (about 10 seconds), until both the bus socket and the
    // X47 display socket exist.
    for (int i = 0; i < 100 && !(Files.exists(socket) && Files.exists(Path.of("/tmp/.X11-unix/X47"))); i++) {
      Thread.sleep(100);
    }
  }

  @BeforeEach
  void signedOut() {
    // Each test begins signed out, with no refresh token to restore.
    new WindowsDpapiRefreshTokenStore().clear();
  }

  @AfterAll
  static void stop() throws Exception {
    server.stop();
  }

  @Test
  void signsInRestoresTheSessionAndRetriesSignOutUntilTheServerRevokes() throws Exception {
    try (var workspace = WorkspaceDriver.open()) {
      workspace.click("signInAmzButton");
      connectedAsDara(workspace);
    }
    try (var workspace = WorkspaceDriver.open()) {
      // No sign-in click: the second workspace reconnects from the token the first one stored.
      connectedAsDara(workspace);
      final List<String> statuses = workspace.recordStatuses();
      // With the server down, sign-out completes only locally and the button turns into a retry.
      // After the restart the retry completes it.
      server.stop();
      workspace.click("signOutButton");
      workspace.seen(statuses, "Signed out locally; server revocation is pending.");
      assertEquals("Retry sign out", text(workspace, "signOutButton"));
      server.start();
      workspace.click("signOutButton");
      workspace.seen(statuses, "Signed out of MinoNor.");
      assertEquals("Sign out", text(workspace, "signOutButton"));
      assertEquals("SIGNED OUT", workspace.text("connectionBadge"));
    }
    try (var workspace = WorkspaceDriver.open()) {
      // A third workspace finds no session to restore and shows the authentication gate.
      assertTrue(workspace.visible("authenticationGate"));
    }
  }

  @Test
  void exportsSchedulesAndCancelsDeletionAfterMfaAndRefusesItToACampaignOwner() throws Exception {
    try (var workspace = WorkspaceDriver.open()) {
      final List<String> statuses = workspace.recordStatuses();
      workspace.click("signInAmzButton");
      connectedAsDara(workspace);
      // The save dialog has no headless form: the export goes straight to the client's transport.
      final var export = new ByteArrayOutputStream();
      // Waits up to 20 seconds for the export to finish before reading the JSON.
      workspace.<JdkDurableTransport>node("platformTransport").exportAccount(workspace.node("profile"),
          workspace.node("session"), export).get(20, TimeUnit.SECONDS);
      assertTrue(export.toString(StandardCharsets.UTF_8).contains("\"displayName\":\"Dara Quill\""));

      // Scheduling deletion also signs the workspace out.
      workspace.click("deleteAccountButton");
      workspace.answer(null, "OK");
      workspace.seen(statuses, "Account deletion is scheduled for");
      workspace.waitFor(() -> workspace.text("connectionBadge").equals("SIGNED OUT"), "signed out");

      // Cancelling signs back in after MFA, which connectedAsDara then confirms.
      workspace.click("cancelDeletionButton");
      workspace.seen(statuses, "Account deletion was cancelled after recent MFA.");
      connectedAsDara(workspace);

      // Owning a campaign makes the next deletion request be refused while the session stays
      // connected.
      workspace.click("newCampaignButton");
      workspace.answer("Dara's Vault", null);
      workspace.seen(statuses, "Campaign created");
      workspace.click("deleteAccountButton");
      workspace.answer(null, "OK");
      workspace.seen(statuses, "Transfer or delete the campaigns you own first");
      assertEquals("CONNECTED", workspace.text("connectionBadge"));

      // With none scheduled, a cancellation still signs in; its text outlasts those of the campaign it opens.
      workspace.click("signOutButton");
      workspace.seen(statuses, "Signed out of MinoNor.");
      workspace.click("cancelDeletionButton");
      connectedAsDara(workspace);
      workspace.settled();
      assertEquals("Account deletion was cancelled after recent MFA.", workspace.text("statusText"));
    }
  }

  private static void connectedAsDara(final WorkspaceDriver workspace) {
    // Waits for a connected session before checking who it belongs to.
    workspace.waitFor(() -> workspace.text("connectionBadge").equals("CONNECTED"), "a production session");
    assertEquals("Dara Quill", workspace.<AuthSession>node("session").user().displayName());
  }

  private static String text(final WorkspaceDriver workspace, final String id) {
    final Labeled control = workspace.node(id);
    // The control's text is read on the FX thread.
    return WorkspaceDriver.fx(control::getText);
  }
}
