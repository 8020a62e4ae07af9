package com.minonor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Optional;
import org.junit.jupiter.api.Test;

class ReleaseVerificationTest {
    private static final BigInteger ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static final String HASH = "ab".repeat(32);
    private static final Instant AT = Instant.parse("2026-01-02T03:04:05Z");

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    private static ReleaseManifestVerifier verifier(KeyPair keys) {
        String pem = "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        return ReleaseKeyLoader.verifier(pem.getBytes(StandardCharsets.US_ASCII), "release-1");
    }

    private static String header(String type) {
        return "{\"alg\":\"ES256\",\"kid\":\"release-1\",\"typ\":\"" + type + "\"}";
    }

    /** Signs a detached compact ES256 JWS (raw r||s), with s in low form unless highS is asked. */
    private static String sign(KeyPair keys, String header, byte[] payload, boolean highS) throws Exception {
        String encodedHeader = B64.encodeToString(header.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(keys.getPrivate());
        signer.update((encodedHeader + "." + B64.encodeToString(payload)).getBytes(StandardCharsets.US_ASCII));
        byte[] der = signer.sign();
        int rLength = der[3];
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(der, 4, 4 + rLength));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(der, 6 + rLength, der.length));
        if ((s.compareTo(ORDER.shiftRight(1)) > 0) != highS) {
            s = ORDER.subtract(s);
        }
        return encodedHeader + ".." + B64.encodeToString(HexFormat.of().parseHex(String.format("%064x%064x", r, s)));
    }

    private static ReleaseManifest android(String version, long size) {
        return new ReleaseManifest(version, new ReleaseManifest.Compatibility("v1", 30),
                URI.create("https://updates.example/downloads/" + version + "/minonor-" + version + ".apk"),
                size, HASH, "cd".repeat(32), AT);
    }

    private static WindowsReleaseManifest windows(String version) {
        String base = "https://quest-loom.com/downloads/" + version + "/minonor-" + version + "-windows-x64";
        return new WindowsReleaseManifest(2, version, "windows", "x64", URI.create(base + ".exe"), 10, HASH, true,
                new WindowsReleaseManifest.UpdateArchive(1, URI.create(base + "-update.zip"), 20, HASH, 40, 3), AT);
    }

    @Test
    void signedReleasesAreVerifiedAndOffered() throws Exception {
        KeyPair keys = keyPair();
        ReleaseManifestVerifier verifier = verifier(keys);
        byte[] manifest = verifier.canonicalBytes(android("1.3.0", 1234));
        var release = verifier.verify(manifest, sign(keys, header(ReleaseManifestVerifier.TYPE), manifest, false));
        assertEquals("release-1", release.keyId());
        var offer = ReleaseUpdatePolicy.offer(release, "1.2.9", "v1", 30).orElseThrow();
        assertEquals("1.3.0", offer.version());
        assertEquals(URI.create("https://updates.example/downloads/1.3.0/minonor-1.3.0.apk"), offer.httpsPage());
        assertEquals(1234, offer.size());
        assertEquals(HASH, offer.sha256());

        byte[] windowsManifest = verifier.canonicalBytes(windows("1.3.0"));
        var windowsRelease = verifier.verifyWindows(windowsManifest,
                sign(keys, header(ReleaseManifestVerifier.WINDOWS_TYPE), windowsManifest, false));
        var windowsOffer = WindowsReleaseUpdatePolicy.offer(windowsRelease, "1.2.0").orElseThrow();
        assertEquals(URI.create("https://quest-loom.com/downloads/1.3.0/minonor-1.3.0-windows-x64-update.zip"),
                windowsOffer.archiveUrl());
        assertEquals(20, windowsOffer.size());
        assertEquals("release-1", windowsOffer.verifiedKeyId());
    }

    @Test
    void forgedOrNonCanonicalSignaturesAreRefused() throws Exception {
        KeyPair keys = keyPair();
        ReleaseManifestVerifier verifier = verifier(keys);
        byte[] manifest = verifier.canonicalBytes(android("1.3.0", 1234));
        String header = header(ReleaseManifestVerifier.TYPE);
        String reordered = "{\"kid\":\"release-1\",\"alg\":\"ES256\",\"typ\":\"minonor-release+jws\"}";
        String valid = sign(keys, header, manifest, false);
        assertRefused("verification failed", () -> verifier(keyPair()).verify(manifest, valid));
        assertRefused("verification failed", () -> verifier.verify(
                verifier.canonicalBytes(android("1.3.0", 1235)), valid));
        assertRefused("not canonical", () -> verifier.verify(manifest, sign(keys, reordered, manifest, false)));
        assertRefused("low-S", () -> verifier.verify(manifest, sign(keys, header, manifest, true)));
        assertRefused("type", () -> verifier.verifyWindows(manifest, valid));
        assertRefused("not canonical exact", () -> verifier.verify(
                new String(manifest, StandardCharsets.UTF_8).replace(",", ", ").getBytes(StandardCharsets.UTF_8),
                valid));
        assertRefused("detached", () -> verifier.verify(manifest, valid.replace("..", "." + B64.encodeToString(manifest) + ".")));
        assertRefused("not pinned", () -> verifier.verify(manifest,
                sign(keys, header.replace("release-1", "release-2"), manifest, false)));
        assertRefused("canonical PUBLIC KEY", () -> ReleaseKeyLoader.verifier(
                ("-----BEGIN PRIVATE KEY-----\n" + "A".repeat(120) + "\n-----END PRIVATE KEY-----\n")
                        .getBytes(StandardCharsets.US_ASCII), "release-1"));
    }

    private static void assertRefused(String reason, org.junit.jupiter.api.function.Executable call) {
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, call);
        assertTrue(error.getMessage().contains(reason), error.getMessage());
    }

    @Test
    void onlyStrictlyNewerCompatibleVersionsAreOffered() {
        var release = new ReleaseManifestVerifier.VerifiedRelease(android("1.10.0", 1), "release-1");
        assertTrue(ReleaseUpdatePolicy.offer(release, "1.9.9", "v1", 30).isPresent());
        assertEquals(Optional.empty(), ReleaseUpdatePolicy.offer(release, "1.10.0", "v1", 30));
        assertEquals(Optional.empty(), ReleaseUpdatePolicy.offer(release, "1.11.0", "v1", 30));
        assertEquals(Optional.empty(), ReleaseUpdatePolicy.offer(release, "1.9.9", "v2", 30));
        assertEquals(Optional.empty(), ReleaseUpdatePolicy.offer(release, "1.9.9", "v1", 29));
        assertThrows(IllegalArgumentException.class, () -> ReleaseUpdatePolicy.offer(release, "1.9", "v1", 30));

        String[][] newerThan = {
            {"1.0.0", "1.0.0-rc.1"}, {"1.0.0-rc.10", "1.0.0-rc.9"}, {"1.0.0-rc.1.1", "1.0.0-rc.1"},
            {"1.0.0-alpha", "1.0.0-1"}, {"1.0.0-beta", "1.0.0-alpha.9"}};
        for (String[] pair : newerThan) {
            var candidate = new ReleaseManifestVerifier.VerifiedRelease(android(pair[0], 1), "release-1");
            assertTrue(ReleaseUpdatePolicy.offer(candidate, pair[1], "v1", 30).isPresent(), pair[0]);
            var older = new ReleaseManifestVerifier.VerifiedRelease(android(pair[1], 1), "release-1");
            assertEquals(Optional.empty(), ReleaseUpdatePolicy.offer(older, pair[0], "v1", 30), pair[1]);
            var windowsCandidate = new ReleaseManifestVerifier.VerifiedWindowsRelease(windows(pair[0]), "release-1");
            assertTrue(WindowsReleaseUpdatePolicy.offer(windowsCandidate, pair[1]).isPresent(), pair[0]);
            var windowsOlder = new ReleaseManifestVerifier.VerifiedWindowsRelease(windows(pair[1]), "release-1");
            assertEquals(Optional.empty(), WindowsReleaseUpdatePolicy.offer(windowsOlder, pair[0]), pair[1]);
        }
        var windowsSame = new ReleaseManifestVerifier.VerifiedWindowsRelease(windows("1.10.0"), "release-1");
        assertEquals(Optional.empty(), WindowsReleaseUpdatePolicy.offer(windowsSame, "1.10.0"));
        assertTrue(WindowsReleaseUpdatePolicy.offer(windowsSame, "1.9.0").isPresent());
    }
}
