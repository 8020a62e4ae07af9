/*
 * Chooses the process mode from the arguments. The update flags exit with the helper's status, and
 * a self-test exits only on a non-zero status. Otherwise the JavaFX application is launched.
 */
package com.minonor.desktop;

import java.util.Arrays;

import javafx.application.Application;

/** Process entry point dispatching the updater, self-test and application modes. */
public final class MinoNorLauncher {
  private MinoNorLauncher() {
  }

  public static void main(final String[] args) {
    if (Arrays.asList(args).contains("--apply-update")
        || Arrays.asList(args).contains("--recover-update")) {
      System.exit(DesktopUpdateHelper.run(args));
    }
    if (Arrays.asList(args).contains("--self-test")) {
      final int status = DesktopSelfTest.run();
      if (status != 0) {
        System.exit(status);
      }
      return;
    }
    // A nonce is accepted only if it is exactly 43 characters from A–Z, a–z, 0–9, "_" and "-". If
    // several pairs match, the last one wins.
    for (var index = 0; index + 1 < args.length; index++) {
      if ("--update-health-nonce".equals(args[index])
          && args[index + 1].matches("[A-Za-z0-9_-]{43}")) {
        System.setProperty("minonor.updateHealthNonce", args[index + 1]);
      }
    }
    Application.launch(MinoNorApplication.class, args);
  }
}
