/*
 * Checks for and downloads signed Windows releases. load builds a verifier from the key packaged
 * beside this class. checkForUpdate fetches the manifest and its detached JWS signature, verifies
 * them, and lets the update policy decide whether the release is an offer. download then streams
 * the offered archive to the temporary update folder, hashing it as it goes, and returns it only
 * if both the byte count and the SHA-256 match the signed offer. Every request is built against
 * one base URL, which a system property can override.
 */
package com.minonor.desktop;

import com.minonor.client.core.ReleaseKeyLoader;
import com.minonor.client.core.ReleaseManifestVerifier;
import com.minonor.client.core.WindowsReleaseUpdatePolicy;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Optional;

/** Signed Windows release checks and verified update downloads. */
final class DesktopReleaseUpdates {
  /** Release origin; a run or a test may point the manifest and archive fetches elsewhere. */
  static final String BASE_URL_PROPERTY = "minonor.releaseBaseUrl";
  /**
   * The signature is fetched from this path with ".jws" appended.
   */
  private static final String MANIFEST_PATH = "/downloads/windows/latest.json";

  private DesktopReleaseUpdates() {
  }

  /** Returns the verifier for the packaged release key, or empty when this build packages none. */
  static Optional<ReleaseManifestVerifier> load() {
    // Both resources are opened together so that try-with-resources closes whichever of them
    // exist.
    try (var pem = DesktopReleaseUpdates.class.getResourceAsStream("release-key.pem");
        var keyId = DesktopReleaseUpdates.class.getResourceAsStream("release-key.id")) {
      // A build with no key yields empty rather than failing, and the key id is then never
      // checked.
      if (pem == null) {
        return Optional.empty();
      }
      // A key without its id is a broken package, not a missing one, so this case throws.
      if (keyId == null) {
        throw new IllegalStateException("The packaged release key has no key id");
      }
      return Optional.of(ReleaseKeyLoader.verifier(pem.readAllBytes(),
          new String(keyId.readAllBytes(), StandardCharsets.US_ASCII)));
    } catch (final IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Throws UncheckedIOException on any HTTP or I/O failure, including a non-200 answer. An
   * interrupt is turned into IllegalStateException after the thread's interrupt flag is restored.
   */
  static Optional<RequiredUpdate> checkForUpdate(final HttpClient client,
      final ReleaseManifestVerifier verifier, final String currentVersion) {
    try {
      final var manifest = fetch(client, MANIFEST_PATH);
      // The signature is read as ASCII and trimmed, so a trailing newline in the served file does
      // not break verification.
      final var jws = new String(fetch(client, MANIFEST_PATH + ".jws"), StandardCharsets.US_ASCII);
      // Verification runs before the policy sees the manifest, so an unsigned or tampered manifest
      // never reaches the version comparison.
      return WindowsReleaseUpdatePolicy.offer(verifier.verifyWindows(manifest, jws.trim()),
          currentVersion).map(RequiredUpdate::new);
    } catch (final IOException ex) {
      throw new UncheckedIOException(ex);
    } catch (final InterruptedException ex) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("The release check was interrupted", ex);
    }
  }

  /** Streams the offered archive into the update folder, refusing any size or digest mismatch. */
  static PreparedUpdate download(final HttpClient client, final RequiredUpdate required,
      final Progress progress) throws IOException, InterruptedException {
    final var offer = required.offer();
    // Only the raw path of the offered URL is used, so the archive is fetched from the same base
    // origin as the manifest.
    final var response = client.send(request(offer.archiveUrl().getRawPath()),
        HttpResponse.BodyHandlers.ofInputStream());
    if (response.statusCode() != 200) {
      // The unread body stream is closed here because nothing else will consume it.
      response.body().close();
      throw new IOException("The release server answered HTTP " + response.statusCode());
    }
    final var folder = Files.createDirectories(DesktopUpdateHelper.stateDirectory());
    // Example: version 1.4.0 is saved as "minonor-1.4.0-update.zip". An earlier file of the same
    // name is overwritten.
    final var archive = folder.resolve("minonor-" + offer.version() + "-update.zip");
    final var digest = sha256();
    var read = 0L;
    try (var in = response.body(); var out = Files.newOutputStream(archive)) {
      final var buffer = new byte[64 * 1024];
      // The loop stops at end of stream or once more bytes than the signed size have arrived.
      // Example: for a size of 100000 with 64 KiB reads, it stops after 131072 bytes, and the
      // check below then rejects the file.
      for (var count = in.read(buffer); count >= 0 && read <= offer.size(); count = in.read(buffer)) {
        read += count;
        digest.update(buffer, 0, count);
        out.write(buffer, 0, count);
        // Clamped so progress never reports more than the total, even on the read that overshoots.
        progress.update(Math.min(read, offer.size()), offer.size());
      }
    }
    // Size and digest must both match. The comparison uses lowercase hex, as HexFormat.of()
    // produces it.
    if (read != offer.size() || !HexFormat.of().formatHex(digest.digest()).equals(offer.sha256())) {
      Files.delete(archive);
      throw new IOException("The downloaded update does not match the signed release");
    }
    return new PreparedUpdate(archive, offer);
  }

  /**
   * Every Java platform must provide SHA-256, so the checked exception is rethrown unchecked. The
   * update helper reuses this method.
   */
  static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (final NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  private static byte[] fetch(final HttpClient client, final String path)
      throws IOException, InterruptedException {
    final var response = client.send(request(path), HttpResponse.BodyHandlers.ofByteArray());
    if (response.statusCode() != 200) {
      throw new IOException("The release server answered HTTP " + response.statusCode());
    }
    return response.body();
  }

  /**
   * The base defaults to the public release site. A 30-second timeout applies to each request.
   */
  private static HttpRequest request(final String path) {
    return HttpRequest.newBuilder(URI.create(
        System.getProperty(BASE_URL_PROPERTY, "https://quest-loom.com") + path))
        .timeout(Duration.ofSeconds(30)).GET().build();
  }

  /** Receives the downloaded and total byte counts. */
  @FunctionalInterface
  interface Progress {
    void update(long read, long total);
  }

  /** A signed release newer than the installed client. */
  record RequiredUpdate(WindowsReleaseUpdatePolicy.UpdateOffer offer) {
  }

  /** A downloaded archive that matched its offer. */
  record PreparedUpdate(Path archive, WindowsReleaseUpdatePolicy.UpdateOffer offer) {
  }
}
