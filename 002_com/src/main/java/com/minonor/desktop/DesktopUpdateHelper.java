/*
 * Installs an update from a separate process, with rollback. launch copies the installation into a
 * helper folder under the temp directory and starts the copied launcher with --apply-update, so
 * the original folder can be replaced. run waits for the old client to exit and checks the
 * archive's size and digest again. It then moves the installation to a sibling ".backup" folder,
 * unpacks the archive within its signed entry count and expanded size, and starts the new client
 * with a random nonce. The backup is kept unless the client writes that nonce to the health mark
 * in time.
 */
package com.minonor.desktop;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

/** Out-of-process updater: swaps in a verified archive and rolls back unless it starts healthy. */
final class DesktopUpdateHelper {
  /** Milliseconds the updater waits for the new client's health mark. */
  static final String HEALTH_WAIT_PROPERTY = "minonor.updateHealthMillis";

  private DesktopUpdateHelper() {
  }

  /**
   * Shared by the download, the helper copy and the health mark, so all of them live under one
   * temp-directory folder.
   */
  static Path stateDirectory() {
    return Path.of(System.getProperty("java.io.tmpdir"), "minonor-update");
  }

  /** Starts the updater from a copy of this installation so the installation can be replaced. */
  static void launch(final DesktopReleaseUpdates.PreparedUpdate prepared) throws IOException {
    // The packaged launcher sets this property; a client run from a plain classpath has none and
    // cannot update.
    final var appPath = System.getProperty("jpackage.app-path");
    if (appPath == null) {
      throw new IOException("Only an installed MinoNor client can update itself");
    }
    final var executable = Path.of(appPath).toAbsolutePath();
    final var install = executable.getParent();
    final var helper = stateDirectory().resolve("helper");
    // A helper copy left over from an earlier attempt is removed first, because Files.copy refuses
    // existing targets.
    deleteTree(helper);
    try (var paths = Files.walk(install)) {
      for (final var path : paths.toList()) {
        // Files.walk lists a parent before its children, and the install root itself maps to the
        // helper folder. Each directory is therefore created (empty) before anything inside it is
        // copied.
        Files.copy(path, helper.resolve(install.relativize(path).toString()));
      }
    }
    final var offer = prepared.offer();
    // The positional arguments match the indices that run reads: archive at +1, install +2,
    // launcher name +3, size +4, digest +5, expanded size +6, entry count +7, client pid +8.
    // Output is discarded because nobody reads it.
    new ProcessBuilder(helper.resolve(executable.getFileName().toString()).toString(),
        "--apply-update", prepared.archive().toString(), install.toString(),
        executable.getFileName().toString(), Long.toString(offer.size()), offer.sha256(),
        Long.toString(offer.expandedSize()), Integer.toString(offer.entryCount()),
        Long.toString(ProcessHandle.current().pid()))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
  }

  /**
   * {@code --apply-update archive install launcher size sha256 expandedSize entryCount [pid]} or
   * {@code --recover-update install}; returns the process exit code.
   */
  static int run(final String[] args) {
    // The arguments are only searched for flags; their values are read by the positions that
    // follow each flag.
    final var arguments = Arrays.asList(args);
    try {
      if (arguments.contains("--recover-update")) {
        restore(Path.of(args[arguments.indexOf("--recover-update") + 1]).toAbsolutePath());
        return 0;
      }
      final var at = arguments.indexOf("--apply-update");
      // The pid is optional. If present, the helper waits up to 60 seconds for that client to
      // exit; on timeout, join throws and the outer catch returns 1 before anything is moved.
      if (at + 8 < args.length) {
        ProcessHandle.of(Long.parseLong(args[at + 8])).ifPresent(
            client -> client.onExit().orTimeout(60, TimeUnit.SECONDS).join());
      }
      final var archive = Path.of(args[at + 1]);
      final var install = Path.of(args[at + 2]).toAbsolutePath().normalize();
      final var size = Long.parseLong(args[at + 4]);
      final var digest = DesktopReleaseUpdates.sha256();
      // The archive is hashed again here, in the process that replaces the installation.
      try (var in = new DigestInputStream(Files.newInputStream(archive), digest)) {
        in.transferTo(OutputStream.nullOutputStream());
      }
      if (Files.size(archive) != size
          || !HexFormat.of().formatHex(digest.digest()).equals(args[at + 5])) {
        throw new IOException("The staged update does not match the signed release");
      }
      final var backup = backupOf(install);
      deleteTree(backup);
      // The backup must exist before unpacking starts, because every failure after this point is
      // answered by restoring it.
      Files.move(install, backup);
      try {
        unpack(archive, install, Long.parseLong(args[at + 6]), Integer.parseInt(args[at + 7]));
        // The launcher name is resolved inside the freshly unpacked folder, not in the helper
        // copy.
        if (startsHealthy(install.resolve(args[at + 3]))) {
          try {
            deleteTree(backup);
            Files.delete(archive);
          } catch (final IOException | RuntimeException ex) {
            System.err.println("MinoNor updated, but its cleanup failed: " + ex.getMessage());
          }
          return 0;
        }
      } catch (final IOException | RuntimeException ex) {
        System.err.println("MinoNor update failed: " + ex.getMessage());
      }
      // Reached when unpacking fails or the new client never marks itself healthy. If restoring
      // fails too, the outer catch reports it and returns 1.
      restore(install);
      System.err.println("MinoNor update rolled back to the previous installation.");
      return 1;
    } catch (final IOException | RuntimeException ex) {
      System.err.println("MinoNor update failed: " + ex.getMessage());
      return 1;
    } catch (final InterruptedException ex) {
      Thread.currentThread().interrupt();
      return 1;
    }
  }

  private static void unpack(final Path archive, final Path target, final long expandedSize,
      final int entryCount) throws IOException {
    Files.createDirectories(target);
    var entries = 0;
    var expanded = 0L;
    try (var zip = new ZipInputStream(Files.newInputStream(archive))) {
      final var buffer = new byte[64 * 1024];
      for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        // Normalizing before the prefix check refuses names such as "../x" that would escape the
        // target, as well as an entry that resolves to the target itself.
        final var path = target.resolve(entry.getName()).normalize();
        // Entries are counted as they arrive, so an archive with more entries than signed fails at
        // the first extra one.
        if (++entries > entryCount || !path.startsWith(target) || path.equals(target)) {
          throw new IOException("Update archive entry is not allowed: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(path);
          continue;
        }
        Files.createDirectories(path.getParent());
        // CREATE_NEW makes a second entry with the same name fail instead of overwriting the
        // first.
        try (var out = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW)) {
          for (var count = zip.read(buffer); count >= 0; count = zip.read(buffer)) {
            expanded += count;
            // The running total covers the bytes of all files, so the limit holds for the archive
            // as a whole, not per entry.
            if (expanded > expandedSize) {
              throw new IOException("Update archive expands beyond its signed size");
            }
            out.write(buffer, 0, count);
          }
        }
      }
    }
    // Totals must match exactly: an archive with fewer entries or fewer bytes than signed is
    // refused too.
    if (entries != entryCount || expanded != expandedSize) {
      throw new IOException("Update archive does not match its signed contents");
    }
  }

  private static boolean startsHealthy(final Path launcher)
      throws IOException, InterruptedException {
    final var random = new byte[32];
    new SecureRandom().nextBytes(random);
    // 32 random bytes give a 43-character URL-safe token without padding.
    final var nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    final var mark = DesktopUpdateHealth.markFile();
    // Any old mark is deleted first, so a mark left by an earlier run cannot pass this check.
    Files.deleteIfExists(mark);
    launcher.toFile().setExecutable(true);
    final var client = new ProcessBuilder(launcher.toString(), "--update-health-nonce", nonce)
        .directory(launcher.getParent().toFile())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    final var deadline = System.nanoTime()
        + TimeUnit.MILLISECONDS.toNanos(Long.getLong(HEALTH_WAIT_PROPERTY, 120_000));
    while (System.nanoTime() < deadline) {
      if (Files.exists(mark) && nonce.equals(Files.readString(mark))) {
        return true;
      }
      Thread.sleep(100);
    }
    // A client that never confirmed is killed before the rollback replaces its folder.
    client.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
    return false;
  }

  private static void restore(final Path install) throws IOException {
    final var backup = backupOf(install);
    if (!Files.isDirectory(backup)) {
      throw new IOException("No previous installation to restore");
    }
    // The failed installation is removed only after the backup has been confirmed present.
    deleteTree(install);
    Files.move(backup, install);
  }

  private static Path backupOf(final Path install) {
    // Example: an installation at ...\MinoNor is backed up to ...\MinoNor.backup in the same
    // parent folder.
    return install.resolveSibling(install.getFileName() + ".backup");
  }

  private static void deleteTree(final Path root) throws IOException {
    if (Files.exists(root)) {
      try (var paths = Files.walk(root)) {
        // Reverse order puts children before their parents, so each directory is already empty
        // when it is deleted.
        for (final var path : paths.sorted(Comparator.reverseOrder()).toList()) {
          Files.delete(path);
        }
      }
    }
  }
}
