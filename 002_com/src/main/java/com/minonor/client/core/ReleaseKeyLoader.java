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

/** Validates a bundled public-key PEM and builds a verifier pinned to that key. */
public final class ReleaseKeyLoader {
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final Pattern PUBLIC_KEY_PEM = Pattern.compile(
            "^-----BEGIN PUBLIC KEY-----\\n([A-Za-z0-9+/=\\n]+)\\n-----END PUBLIC KEY-----\\n?$");

    private ReleaseKeyLoader() {
    }

    public static ReleaseManifestVerifier verifier(byte[] publicKeyPem, String keyId) {
        byte[] material = Objects.requireNonNull(publicKeyPem, "publicKeyPem");
        String trustedKeyId = Objects.requireNonNull(keyId, "keyId").trim();
        if (!KEY_ID.matcher(trustedKeyId).matches()) {
            throw new IllegalArgumentException("Invalid release key id");
        }
        if (material.length < 100 || material.length > 4096) {
            throw new IllegalArgumentException("Release public key PEM size is invalid");
        }
        String text = new String(material, StandardCharsets.US_ASCII).replace("\r\n", "\n");
        // Ignore only trailing newline whitespace; never trim inside the PEM boundary lines.
        Matcher matcher = PUBLIC_KEY_PEM.matcher(text);
        if (text.contains("PRIVATE KEY") || !matcher.matches()) {
            throw new IllegalArgumentException("Release key must be one canonical PUBLIC KEY PEM block");
        }
        String body = matcher.group(1).replace("\n", "");
        try {
            byte[] der = Base64.getDecoder().decode(body);
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(der));
            return new ReleaseManifestVerifier(Map.of(trustedKeyId, key));
        } catch (Exception e) {
            throw new IllegalArgumentException("Release public key is not a valid P-256 SubjectPublicKeyInfo", e);
        }
    }
}
