/*
 * Checks a Windows x64 release description in its compact constructor, so every constructed
 * instance has passed these checks. It requires schema 2, canonical SemVer, a download URL derived
 * from the version and signing flag, bounded sizes and lowercase SHA-256 hex. The nested archive
 * checks its own numbers, but its URL depends on the version, so the outer constructor calls
 * validate afterwards. The Jackson annotations fix property order, let private fields be detected
 * and write publishedAt as a string.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Pattern;

/** Windows release manifest; only schema version 2 is accepted. */
@JsonPropertyOrder({
  "schemaVersion",
  "version",
  "platform",
  "architecture",
  "installerUrl",
  "size",
  "sha256",
  "authenticodeSigned",
  "update",
  "publishedAt"
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record WindowsReleaseManifest(
  int schemaVersion,
  String version,
  String platform,
  String architecture,
  URI installerUrl,
  long size,
  String sha256,
  boolean authenticodeSigned,
  UpdateArchive update,
  @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt
) {
  // Group 4 captures the optional pre-release. The pattern rejects leading zeros in major, minor
  // and patch, but in pre-release parts only hasNonCanonicalNumericIdentifier does; a + build
  // suffix never matches.
  private static final Pattern SEMVER =
    Pattern.compile(
      "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
        + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$"
    );

  private static final Pattern SHA_256 = Pattern.compile("^[0-9a-f]{64}$");

  // 512 MiB is 536,870,912 bytes for the installer and archive, and expanded contents may reach 2
  // GiB, which is 2,147,483,648 bytes.
  private static final long MAX_INSTALLER_BYTES = 512L * 1024L * 1024L;
  private static final long MAX_ARCHIVE_BYTES = 512L * 1024L * 1024L;
  private static final long MAX_EXPANDED_BYTES = 2L * 1024L * 1024L * 1024L;

  public WindowsReleaseManifest {
    if (schemaVersion != 2) throw new IllegalArgumentException("schemaVersion must be 2");
    version = requireVersion(version);
    if (!"windows".equals(platform))
      throw new IllegalArgumentException("platform must be windows");
    if (!"x64".equals(architecture))
      throw new IllegalArgumentException("architecture must be x64");
    // Example: an unsigned 1.2.3 must live at
    // /downloads/1.2.3/minonor-1.2.3-windows-x64-unsigned.exe, and a signed one drops -unsigned.
    String suffix = authenticodeSigned ? "" : "-unsigned";
    installerUrl =
      requireUrl(installerUrl, version, "minonor-" + version + "-windows-x64" + suffix + ".exe", "installerUrl");
    requireSize(size, MAX_INSTALLER_BYTES, "size");
    sha256 = requireHash(sha256, "sha256");
    update = Objects.requireNonNull(update, "update");
    // This must run after version is checked, since the archive path is built from it;
    // UpdateArchive's own constructor cannot check its URL.
    update.validate(version);
    publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
  }

  private static String requireVersion(String value) {
    value = Objects.requireNonNull(value, "version");
    var matcher = SEMVER.matcher(value);
    // The || short-circuits, so group(4) is read only after matches() succeeded; the 64-character
    // cap covers the whole version.
    if (!matcher.matches() || value.length() > 64 || hasNonCanonicalNumericIdentifier(matcher.group(4))) {
      throw new IllegalArgumentException(
        "version must be a canonical SemVer without build metadata"
      );
    }
    return value;
  }

  private static URI requireUrl(URI value, String version, String fileName, String field) {
    // The path is compared raw after normalize, so dot segments collapse first but percent-encoded
    // names never match. getPort must be -1, so even an explicit :443 fails.
    value = Objects.requireNonNull(value, field).normalize();
    String path = "/downloads/" + version + "/" + fileName;
    if (
      !"https".equalsIgnoreCase(value.getScheme())
        || !"quest-loom.com".equalsIgnoreCase(value.getHost())
        || value.getPort() != -1
        || value.getUserInfo() != null
        || value.getQuery() != null
        || value.getFragment() != null
        || !path.equals(value.getRawPath())
    ) {
      throw new IllegalArgumentException(field + " must be the canonical versioned MinoNor HTTPS URL");
    }
    return value;
  }

  private static String requireHash(String value, String field) {
    value = Objects.requireNonNull(value, field);
    if (!SHA_256.matcher(value).matches()) {
      throw new IllegalArgumentException(field + " must be 64 lowercase hexadecimal characters");
    }
    return value;
  }

  private static void requireSize(long value, long maximum, String field) {
    if (value < 1 || value > maximum) {
      throw new IllegalArgumentException(field + " is invalid");
    }
  }

  private static boolean hasNonCanonicalNumericIdentifier(String preRelease) {
    if (preRelease == null) return false;
    // Example: 1.0.0-rc.01 fails on 01, while 0, 0a and rc pass.
    for (String identifier : preRelease.split("\\.")) {
      if (
        identifier.length() > 1
          && identifier.charAt(0) == '0'
          && identifier.chars().allMatch(Character::isDigit)
      ) {
        return true;
      }
    }
    return false;
  }

  @JsonFormat(shape = JsonFormat.Shape.STRING)
  public Instant publishedAt() {
    return publishedAt;
  }

  /** Metadata for the separate update archive. */
  @JsonPropertyOrder({
    "protocolVersion",
    "archiveUrl",
    "size",
    "sha256",
    "expandedSize",
    "entryCount"
  })
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  public record UpdateArchive(
    int protocolVersion,
    URI archiveUrl,
    long size,
    String sha256,
    long expandedSize,
    int entryCount
  ) {

    public UpdateArchive {
      if (protocolVersion != 1)
        throw new IllegalArgumentException("update protocolVersion must be 1");
      requireSize(size, MAX_ARCHIVE_BYTES, "update.size");
      sha256 = requireHash(sha256, "update.sha256");
      requireSize(expandedSize, MAX_EXPANDED_BYTES, "update.expandedSize");
      // Allows between 1 and 10,000 entries, inclusive.
      if (entryCount < 1 || entryCount > 10_000) {
        throw new IllegalArgumentException("update.entryCount is invalid");
      }
    }

    private void validate(String version) {
      requireUrl(archiveUrl, version, "minonor-" + version + "-windows-x64-update.zip", "update.archiveUrl");
    }
  }
}
