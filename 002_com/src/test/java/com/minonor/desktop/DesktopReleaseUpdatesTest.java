/*
 * Tests the desktop update check and download against a local HTTP server that serves bytes from
 * an in-memory map by request path. Before each test a fresh P-256 key is generated, a verifier is
 * set to trust it under one key id, and system properties point the update base URL at the server
 * and the temp directory at a per-test folder. After each test both properties are restored.
 * publish builds a manifest, signs it as a detached JWS, and stores the manifest, signature and
 * archive under the paths served.
 */
package com.minonor.desktop;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.client.core.ReleaseManifestVerifier;
import com.minonor.client.core.WindowsReleaseManifest;
import com.minonor.client.core.WindowsReleaseUpdatePolicy.UpdateOffer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopReleaseUpdatesTest {
  /**
   * Fixed archive content; its length and SHA-256 go into the manifest, and the download must
   * reproduce it byte for byte.
   */
  private static final byte[] ARCHIVE = "archive bytes".getBytes(US_ASCII);
  /**
   * Saved so that stop can restore the temp directory property that each test overrides.
   */
  private final String tmp = System.getProperty("java.io.tmpdir");
  private final Map<String, byte[]> served = new ConcurrentHashMap<>();
  /**
   * Redirect responses are handed back to the caller instead of being followed.
   */
  private final HttpClient client = HttpClient.newBuilder()
      .followRedirects(HttpClient.Redirect.NEVER).build();
  private HttpServer server;
  private KeyPair keys;
  private ReleaseManifestVerifier verifier;
  @TempDir
  Path state;

  @BeforeEach
  void serve() throws Exception {
    final var generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"));
    keys = generator.generateKeyPair();
    verifier = new ReleaseManifestVerifier(Map.of("test-key", keys.getPublic()));
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      final var body = served.get(exchange.getRequestURI().getPath());
      // Unknown paths get a 404 with length -1, meaning no body; known paths send exactly the
      // stored bytes.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
      if (body != null) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    System.setProperty(DesktopReleaseUpdates.BASE_URL_PROPERTY,
        "http://127.0.0.1:" + server.getAddress().getPort());
    // Redirecting java.io.tmpdir keeps anything the update code writes there inside this test's
    // own folder.
    System.setProperty("java.io.tmpdir", state.toString());
  }

  @AfterEach
  void stop() {
    server.stop(0);
    System.clearProperty(DesktopReleaseUpdates.BASE_URL_PROPERTY);
    System.setProperty("java.io.tmpdir", tmp);
  }

  @Test
  void offersAndDownloadsANewerSignedRelease() throws Exception {
    publish("1.2.0");
    // 1.2.0 is newer than the running 1.1.2, so an offer is expected.
    final var required = DesktopReleaseUpdates.checkForUpdate(client, verifier, "1.1.2")
        .orElseThrow();
    assertEquals("1.2.0", required.offer().version());
    final var progress = new ArrayList<Long>();
    final var prepared = DesktopReleaseUpdates.download(client, required,
        (read, total) -> progress.add(read));
    assertArrayEquals(ARCHIVE, Files.readAllBytes(prepared.archive()));
    // For this small archive, progress is reported once, with the full length.
    assertEquals(List.of((long) ARCHIVE.length), progress);
  }

  @Test
  void refusesAnOlderReleaseAndAWrongArchiveDigest() throws Exception {
    publish("1.0.0");
    // When the published release 1.0.0 is older than the running one, no offer is made.
    assertTrue(DesktopReleaseUpdates.checkForUpdate(client, verifier, "1.1.2").isEmpty());
    publish("1.2.0");
    final var offer = DesktopReleaseUpdates.checkForUpdate(client, verifier, "1.1.2")
        .orElseThrow().offer();
    // Keeps every field of the real offer except the digest, which no longer matches the archive,
    // so the download must throw and leave no update file in the state directory.
    final var wrong = new DesktopReleaseUpdates.RequiredUpdate(new UpdateOffer(offer.version(),
        offer.archiveUrl(), offer.size(), "0".repeat(64), offer.expandedSize(),
        offer.entryCount(), offer.verifiedKeyId()));
    assertThrows(IOException.class,
        () -> DesktopReleaseUpdates.download(client, wrong, (read, total) -> { }));
    assertFalse(Files.exists(DesktopUpdateHelper.stateDirectory()
        .resolve("minonor-1.2.0-update.zip")));
  }

  private void publish(final String version) throws Exception {
    // Lowercase hex SHA-256 of the archive, used for both the installer and the update-archive
    // entries.
    final var sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(ARCHIVE));
    final var base = "https://quest-loom.com/downloads/" + version + "/minonor-" + version
        + "-windows-x64";
    // canonicalBytes gives the exact bytes that are both served and signed, so the signature
    // covers what the client reads.
    final var manifest = verifier.canonicalBytes(new WindowsReleaseManifest(2, version, "windows",
        "x64", URI.create(base + "-unsigned.exe"), 1, sha, false,
        new WindowsReleaseManifest.UpdateArchive(1, URI.create(base + "-update.zip"),
            ARCHIVE.length, sha, 1, 1), Instant.parse("2026-12-01T00:00:00Z")));
    // URL-safe base64 without padding, as the JWS compact form uses.
    final var encoder = Base64.getUrlEncoder().withoutPadding();
    final var header = encoder.encodeToString(
        "{\"alg\":\"ES256\",\"kid\":\"test-key\",\"typ\":\"minonor-windows-release-v2+jws\"}"
            .getBytes(US_ASCII));
    // The P1363 format gives the raw 64-byte r followed by s that ES256 uses, rather than DER.
    final var signer = Signature.getInstance("SHA256withECDSAinP1363Format");
    signer.initSign(keys.getPrivate());
    signer.update((header + "." + encoder.encodeToString(manifest)).getBytes(US_ASCII));
    final var signature = signer.sign();
    final var order = ((ECPublicKey) keys.getPublic()).getParams().getOrder();
    // s is the second 32 bytes. If it is above half the curve order it is replaced by order minus
    // s, the low-s form. The bytes are zero-filled first so that a shorter value can be
    // right-aligned.
    final var s = new BigInteger(1, signature, 32, 32);
    if (s.compareTo(order.shiftRight(1)) > 0) {
      final var low = order.subtract(s).toByteArray();
      java.util.Arrays.fill(signature, 32, 64, (byte) 0);
      System.arraycopy(low, 0, signature, 64 - low.length, low.length);
    }
    served.put("/downloads/windows/latest.json", manifest);
    // The detached form, header, two dots, signature, leaves the payload out; the client pairs it
    // with latest.json.
    served.put("/downloads/windows/latest.json.jws",
        (header + ".." + encoder.encodeToString(signature)).getBytes(US_ASCII));
    // The archive path follows the manifest's update URL pattern, with /downloads/, the version,
    // and a file name ending -windows-x64-update.zip.
    served.put("/downloads/" + version + "/minonor-" + version + "-windows-x64-update.zip",
        ARCHIVE);
  }
}
