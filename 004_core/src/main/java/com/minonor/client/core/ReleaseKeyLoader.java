/*
 * Turns a PEM-encoded public key and a key id into a ReleaseManifestVerifier pinned to that single
 * key. Input is checked in order: key id format, PEM byte size, single-block PEM shape, then
 * Base64 and X.509 decoding. Every rejection surfaces as IllegalArgumentException.
 */
package com.minonor.client.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads exactly one canonical P-256 SubjectPublicKeyInfo release key from a PEM block.
 */
public final class ReleaseKeyLoader {
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final Pattern PUBLIC_KEY_PEM = Pattern.compile(
            "^-----BEGIN PUBLIC KEY-----\\n([A-Za-z0-9+/=\\n]+)\\n-----END PUBLIC KEY-----\\n?$");

    private ReleaseKeyLoader() {
    }

    public static ReleaseManifestVerifier verifier(byte[] publicKeyPem, String keyId) {
        Objects.requireNonNull(publicKeyPem, "publicKeyPem");
        // The id is trimmed before matching, so " rel-1 " is accepted and pinned as "rel-1". It
        // must be 1 to 64 letters, digits, dots, underscores or hyphens, the same rule the
        // verifier applies.
        keyId = Objects.requireNonNull(keyId, "keyId").trim();
        if (!KEY_ID.matcher(keyId).matches()) {
            throw new IllegalArgumentException("Invalid release key id");
        }
        // The 100 to 4,096 byte bounds are checked on the raw bytes, before any String is built or
        // any regex runs.
        if (publicKeyPem.length < 100 || publicKeyPem.length > 4_096) {
            throw new IllegalArgumentException("Release public key PEM size is invalid");
        }
        // CRLF is folded to LF so that the pattern, which only knows \n, also matches files saved
        // with CRLF endings. Bytes outside ASCII decode to replacement characters, and the
        // pattern's character classes then reject them.
        String text = new String(publicKeyPem, StandardCharsets.US_ASCII).replace("\r\n", "\n");
        Matcher matcher = PUBLIC_KEY_PEM.matcher(text);
        if (text.contains("PRIVATE KEY") || !matcher.matches()) {
            throw new IllegalArgumentException("Release key must be one canonical PUBLIC KEY PEM block");
        }
        // Newlines are stripped because the basic Base64 decoder rejects line separators inside
        // its input.
        String base64 = matcher.group(1).replace("\n", "");
        try {
            byte[] encoded = Base64.getDecoder().decode(base64);
            // KeyFactory parses the bytes as an X.509 SubjectPublicKeyInfo for any EC curve. The
            // verifier constructor on the next line is what demands P-256.
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
            return new ReleaseManifestVerifier(Map.of(keyId, key));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Release public key is not a valid P-256 SubjectPublicKeyInfo",
                    exception);
        }
    }
}
