/*
 * Checks that DesktopUpdateHelper installs a zipped update over an install directory, rolls it
 * back when the new client fails, and restores a leftover backup on request. Each test builds a
 * zip through apply(): a "MinoNor" entry holding a shell launcher, plus one content entry whose
 * bytes are its own name. It then calls DesktopUpdateHelper.run with "--apply-update" and the
 * archive's size, its SHA-256 hex and the content length. The healthy launcher writes its second
 * argument into DesktopUpdateHealth's mark file. java.io.tmpdir and the health wait property are
 * set per test and reset afterwards.
 */
package com.minonor.desktop;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopUpdateHelperTest {
  /**
   * Saved before install() points java.io.tmpdir at the temp dir, so restore() can put it back for
   * other test classes.
   */
  private final String tmp = System.getProperty("java.io.tmpdir");
  @TempDir
  Path dir;
  private Path install;
  private String healthy;

  @BeforeEach
  void install() throws Exception {
    install = Files.createDirectories(dir.resolve("MinoNor"));
    Files.writeString(install.resolve("old.txt"), "old");
    // Set before markFile() is called below, so the mark path in the healthy script is asked for
    // with the temp dir as java.io.tmpdir.
    System.setProperty("java.io.tmpdir", dir.toString());
    System.setProperty(DesktopUpdateHelper.HEALTH_WAIT_PROPERTY, "20000");
    final var mark = DesktopUpdateHealth.markFile();
    // The script creates the mark's parent directory and writes the launcher's second argument
    // into the mark, which is what the health check waits for.
    healthy = "#!/bin/sh\nmkdir -p '" + mark.getParent() + "'\nprintf %s \"$2\" > '" + mark + "'\n";
  }

  @AfterEach
  void restore() {
    System.setProperty("java.io.tmpdir", tmp);
    System.clearProperty(DesktopUpdateHelper.HEALTH_WAIT_PROPERTY);
  }

  @Test
  void appliesAnArchiveWhoseClientStartsHealthy() throws Exception {
    // The new file's content equals its path because apply() writes each entry's name as its
    // content.
    assertEquals(0, apply(healthy, "app/new.txt"));
    assertEquals("app/new.txt", Files.readString(install.resolve("app/new.txt")));
    assertFalse(Files.exists(install.resolve("old.txt")));
    // A successful apply leaves no sibling backup directory behind.
    assertFalse(Files.exists(dir.resolve("MinoNor.backup")));
    // A cleanup that fails once the new client is healthy keeps the new installation.
    assertEquals(0, apply("#!/bin/sh\nrm '" + dir.resolve("update.zip") + "'\n" + healthy, "app/newer.txt"));
    assertTrue(Files.exists(install.resolve("app/newer.txt")));
  }

  @Test
  void rollsBackASilentClientOrAnEscapingEntryAndRecoversTheBackup() throws Exception {
    // A short wait makes the silent launcher below, which never writes the mark, fail quickly
    // instead of after the 20000 set in install().
    System.setProperty(DesktopUpdateHelper.HEALTH_WAIT_PROPERTY, "300");
    assertEquals(1, apply("#!/bin/sh\n", "app/new.txt"));
    // The entry resolves outside the install directory, so apply fails and nothing is written to
    // the parent directory.
    assertEquals(1, apply(healthy, "../escape.txt"));
    assertTrue(Files.exists(install.resolve("old.txt")));
    assertFalse(Files.exists(install.resolve("app")));
    assertFalse(Files.exists(dir.resolve("escape.txt")));
    // A hand-made backup containing prev.txt stands for an interrupted update; recovery must swap
    // it back in place of the current install.
    Files.writeString(Files.createDirectories(dir.resolve("MinoNor.backup")).resolve("prev.txt"), "");
    assertEquals(0, DesktopUpdateHelper.run(new String[] {"--recover-update", install.toString()}));
    assertTrue(Files.exists(install.resolve("prev.txt")));
    assertFalse(Files.exists(install.resolve("old.txt")));
  }

  private int apply(final String launcher, final String entry) throws Exception {
    final var bytes = new ByteArrayOutputStream();
    try (var zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("MinoNor"));
      zip.write(launcher.getBytes(UTF_8));
      zip.putNextEntry(new ZipEntry(entry));
      zip.write(entry.getBytes(UTF_8));
    }
    // Always the same path, which the second launcher in the first test deletes to make the
    // cleanup fail.
    final var archive = Files.write(dir.resolve("update.zip"), bytes.toByteArray());
    // Expected content length is launcher plus entry name in characters, which equals their UTF-8
    // byte count because both strings are ASCII.
    return DesktopUpdateHelper.run(new String[] {"--apply-update", archive.toString(),
        install.toString(), "MinoNor", Long.toString(Files.size(archive)),
        HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())),
        Long.toString(launcher.length() + entry.length()), "2"});
  }
}
