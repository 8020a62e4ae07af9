package com.minonor.desktop;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Confirms to a waiting updater that the freshly installed client opened its workspace. */
final class DesktopUpdateHealth {
  private DesktopUpdateHealth() {
  }

  static Path markFile() {
    return DesktopUpdateHelper.stateDirectory().resolve("health");
  }

  static void markHealthy() {
    final var nonce = System.getProperty("minonor.updateHealthNonce");
    if (nonce == null) {
      return;
    }
    try {
      Files.createDirectories(markFile().getParent());
      Files.writeString(markFile(), nonce);
    } catch (final IOException ex) {
      // Without the mark the updater restores the previous installation, which is the safe outcome.
    }
  }
}
