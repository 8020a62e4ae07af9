/*
 * Runs a headless start check and returns the process exit code: 0 when every bundled workspace
 * resource is present and the release key loads (or is absent), 1 otherwise.
 */
package com.minonor.desktop;

import java.util.List;

/** Headless check that this installation has what a normal start needs. */
final class DesktopSelfTest {
  private DesktopSelfTest() {
  }

  static int run() {
    var failures = 0;
    // Every missing resource is reported, not just the first.
    for (final var resource : List.of("minonor.fxml", "minonor.css", "minonor-icon.png")) {
      if (DesktopSelfTest.class.getResource("/com/minonor/desktop/" + resource) == null) {
        System.err.println("Self-test failed: missing workspace resource " + resource);
        failures++;
      }
    }
    try {
      // A missing key is fine, but a key without its id or an unreadable key counts as a failure.
      DesktopReleaseUpdates.load();
    } catch (final RuntimeException ex) {
      System.err.println("Self-test failed: release trust is invalid: " + ex.getMessage());
      failures++;
    }
    return failures == 0 ? 0 : 1;
  }
}
