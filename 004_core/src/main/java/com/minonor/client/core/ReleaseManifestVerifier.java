package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.minonor.protocol.ProtocolCodec;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Verifies the public EC P-256 SHA-256 detached-JWS release manifest signature.
 * The application must pin its release trust roots; this class intentionally accepts no keys from a manifest.
 */
public final class ReleaseManifestVerifier {
    public static final String TYPE = "minonor-release+jws";
    public static final String WINDOWS_TYPE = "minonor-windows-release-v2+jws";
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    private static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final BigInteger P256_HALF_ORDER = P256_ORDER.shiftRight(1);

    private final ObjectMapper mapper = new ProtocolCodec().mapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private final Map<String, PublicKey> trustedKeys;

    public ReleaseManifestVerifier(Map<String, PublicKey> trustedKeys) {
        var keys = Objects.requireNonNull(trustedKeys, "trustedKeys");
        if (keys.isEmpty()) throw new IllegalArgumentException("At least one pinned release key is required");
        var checked = new LinkedHashMap<String, PublicKey>();
        keys.forEach((kid, key) -> {
            if (kid == null || !KEY_ID.matcher(kid).matches()) {
                throw new IllegalArgumentException("Invalid release key id");
            }
            requireP256(key);
            checked.put(kid, key);
        });
        this.trustedKeys = Map.copyOf(checked);
    }

    public VerifiedRelease verify(byte[] manifestBytes, String detachedJws) {
        var verified = verify(manifestBytes, detachedJws, TYPE, ReleaseManifest.class);
        return new VerifiedRelease(verified.manifest(), verified.keyId());
    }

    public VerifiedWindowsRelease verifyWindows(byte[] manifestBytes, String detachedJws) {
        var verified = verify(manifestBytes, detachedJws, WINDOWS_TYPE, WindowsReleaseManifest.class);
        return new VerifiedWindowsRelease(verified.manifest(), verified.keyId());
    }

    private <T> VerifiedPayload<T> verify(byte[] manifestBytes, String detachedJws, String expectedType,
                                          Class<T> manifestType) {
        Objects.requireNonNull(manifestBytes, "manifestBytes");
        Objects.requireNonNull(detachedJws, "detachedJws");
        if (manifestBytes.length == 0 || manifestBytes.length > 64 * 1024) {
            throw invalid("Release manifest size is invalid", null);
        }
        String[] parts = detachedJws.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || !parts[1].isEmpty() || parts[2].isEmpty()) {
            throw invalid("Release signature must be a compact detached JWS", null);
        }

        byte[] headerBytes = decodeCanonical(parts[0], "protected header");
        var header = read(headerBytes, Header.class);
        if (!expectedType.equals(header.typ())) throw invalid("Release signature type is invalid", null);
        byte[] canonicalHeader = write(header);
        if (!Arrays.equals(headerBytes, canonicalHeader)) {
            throw invalid("Release signature protected header is not canonical", null);
        }
        PublicKey trustedKey = trustedKeys.get(header.kid());
        if (trustedKey == null) throw invalid("Release signature key id is not pinned", null);

        T manifest = read(manifestBytes, manifestType);
        byte[] canonicalManifest = write(manifest);
        if (!Arrays.equals(manifestBytes, canonicalManifest)) {
            throw invalid("Release manifest is not canonical exact UTF-8 JSON", null);
        }
        byte[] joseSignature = decodeCanonical(parts[2], "signature");
        if (joseSignature.length != 64) throw invalid("ES256 signature must be 64 bytes", null);
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(joseSignature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(joseSignature, 32, 64));
        if (r.signum() <= 0 || r.compareTo(P256_ORDER) >= 0 || s.signum() <= 0
                || s.compareTo(P256_HALF_ORDER) > 0) {
            throw invalid("ES256 signature is out of range or not low-S", null);
        }

        String signingInput = parts[0] + "."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(manifestBytes);
        try {
            var signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(trustedKey);
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            if (!signature.verify(joseToDer(r, s))) {
                throw invalid("Release signature verification failed", null);
            }
        } catch (GeneralSecurityException exception) {
            throw invalid("Release signature could not be verified", exception);
        }
        return new VerifiedPayload<>(manifest, header.kid());
    }

    /** Produces the exact canonical bytes that a release signature must cover. */
    public byte[] canonicalBytes(ReleaseManifest manifest) {
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    /** Produces the exact canonical bytes that a Windows release signature must cover. */
    public byte[] canonicalBytes(WindowsReleaseManifest manifest) {
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    public record VerifiedRelease(ReleaseManifest manifest, String keyId) {
        public VerifiedRelease {
            manifest = Objects.requireNonNull(manifest, "manifest");
            keyId = Objects.requireNonNull(keyId, "keyId");
        }
    }
    public record VerifiedWindowsRelease(WindowsReleaseManifest manifest, String keyId) {
        public VerifiedWindowsRelease {
            manifest = Objects.requireNonNull(manifest, "manifest");
            keyId = Objects.requireNonNull(keyId, "keyId");
        }
    }
    private record VerifiedPayload<T>(T manifest, String keyId) {}

    @JsonPropertyOrder({ "alg", "kid", "typ" })
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record Header(String alg, String kid, String typ) {
        private Header {
            if (!"ES256".equals(alg) || kid == null || !KEY_ID.matcher(kid).matches()
                    || (!TYPE.equals(typ) && !WINDOWS_TYPE.equals(typ))) {
                throw new IllegalArgumentException("invalid protected release header");
            }
        }
    }

    private <T> T read(byte[] value, Class<T> type) {
        try { return mapper.readValue(value, type); }
        catch (Exception exception) { throw invalid("Release JSON is invalid or not strict", exception); }
    }

    private byte[] write(Object value) {
        try { return mapper.writeValueAsBytes(value); }
        catch (Exception exception) { throw invalid("Release JSON could not be canonicalized", exception); }
    }

    private static byte[] decodeCanonical(String segment, String name) {
        if (segment.indexOf('=') >= 0) throw invalid(name + " must not use Base64 padding", null);
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(segment);
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded).equals(segment)) {
                throw invalid(name + " is not canonical Base64url", null);
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw invalid(name + " is not valid Base64url", exception);
        }
    }

    private static void requireP256(PublicKey value) {
        Objects.requireNonNull(value, "key");
        if (!(value instanceof ECPublicKey ecKey) || ecKey.getParams() == null
                || !P256_ORDER.equals(ecKey.getParams().getOrder())
                || ecKey.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("Pinned release keys must be P-256 EC public keys");
        }
    }

    private static byte[] joseToDer(BigInteger r, BigInteger s) {
        byte[] rBytes = unsignedDerInteger(r), sBytes = unsignedDerInteger(s);
        byte[] result = new byte[4 + rBytes.length + 2 + sBytes.length];
        int offset = 0;
        result[offset++] = 0x30;
        result[offset++] = (byte) (result.length - 2);
        result[offset++] = 0x02;
        result[offset++] = (byte) rBytes.length;
        System.arraycopy(rBytes, 0, result, offset, rBytes.length);
        offset += rBytes.length;
        result[offset++] = 0x02;
        result[offset++] = (byte) sBytes.length;
        System.arraycopy(sBytes, 0, result, offset, sBytes.length);
        return result;
    }

    private static byte[] unsignedDerInteger(BigInteger value) {
        byte[] encoded = value.toByteArray();
        if (encoded.length > 1 && encoded[0] == 0 && (encoded[1] & 0x80) == 0) {
            return Arrays.copyOfRange(encoded, 1, encoded.length);
        }
        return encoded;
    }

    private static IllegalArgumentException invalid(String message, Throwable cause) {
        return cause == null ? new IllegalArgumentException(message)
                : new IllegalArgumentException(message, cause);
    }
}
