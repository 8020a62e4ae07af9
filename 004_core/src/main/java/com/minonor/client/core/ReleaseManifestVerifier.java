/*
 * Checks a release manifest against a detached compact JWS, signed with ES256 by one of a fixed
 * set of pinned P-256 keys. Both public verify methods run one generic pipeline. It splits the
 * JWS, decodes the protected header and requires it to re-serialize identically, then looks up the
 * kid among the pinned keys. It parses the manifest and requires re-serializing it to reproduce
 * the input bytes, range-checks r and s, and finally verifies the signature over the header
 * segment, a dot and the base64url manifest. The shared ObjectMapper defines canonical form, so
 * canonicalBytes gives signers exactly the bytes verification compares.
 */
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

/** Verifies detached ES256 compact JWS signatures over release manifests using pinned keys. */
public final class ReleaseManifestVerifier {
    /**
     * The expected typ values. verify and verifyWindows each demand their own, so a signature made
     * for one manifest kind is rejected when presented as the other.
     */
    public static final String TYPE = "minonor-release+jws";
    public static final String WINDOWS_TYPE = "minonor-windows-release-v2+jws";
    private static final Pattern KEY_ID = Pattern.compile("^[A-Za-z0-9._-]{1,64}$");
    /**
     * r must lie in 1 to P256_ORDER minus 1. s must also be at most P256_HALF_ORDER (the order
     * shifted right by one), which rejects the high-S twin (order minus s) of an otherwise valid
     * signature.
     */
    private static final BigInteger P256_ORDER = new BigInteger(
            "FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    private static final BigInteger P256_HALF_ORDER = P256_ORDER.shiftRight(1);

    /**
     * Dates are written as ISO strings rather than numbers, so Instant fields round-trip to the
     * same text. Reading and writing both use this one instance, which is what makes the canonical
     * comparisons meaningful.
     */
    private final ObjectMapper mapper = new ProtocolCodec().mapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    private final Map<String, PublicKey> trustedKeys;

    /**
     * Each entry needs an id matching KEY_ID and a P-256 EC key, and the first bad entry throws,
     * so no verifier is created. The stored map is an immutable copy, so later changes to the
     * caller's map have no effect.
     */
    public ReleaseManifestVerifier(Map<String, PublicKey> trustedKeys) {
        Objects.requireNonNull(trustedKeys, "trustedKeys");
        if (trustedKeys.isEmpty()) {
            throw new IllegalArgumentException("At least one pinned release key is required");
        }
        LinkedHashMap<String, PublicKey> keys = new LinkedHashMap<>();
        trustedKeys.forEach((id, key) -> {
            if (id == null || !KEY_ID.matcher(id).matches()) {
                throw new IllegalArgumentException("Invalid release key id");
            }
            requireP256(key);
            keys.put(id, key);
        });
        this.trustedKeys = Map.copyOf(keys);
    }

    public VerifiedRelease verify(byte[] manifestBytes, String detachedJws) {
        VerifiedPayload<ReleaseManifest> verified =
                verify(manifestBytes, detachedJws, TYPE, ReleaseManifest.class);
        return new VerifiedRelease(verified.manifest(), verified.keyId());
    }

    /** Verifies a Windows release manifest with the same pinned-key ES256 detached JWS scheme. */
    public VerifiedWindowsRelease verifyWindows(byte[] manifestBytes, String detachedJws) {
        VerifiedPayload<WindowsReleaseManifest> verified = verify(
                manifestBytes, detachedJws, WINDOWS_TYPE, WindowsReleaseManifest.class);
        return new VerifiedWindowsRelease(verified.manifest(), verified.keyId());
    }

    private <T> VerifiedPayload<T> verify(byte[] manifestBytes, String detachedJws,
                                          String expectedType, Class<T> manifestType) {
        byte[] payload = Objects.requireNonNull(manifestBytes, "manifestBytes");
        String signature = Objects.requireNonNull(detachedJws, "detachedJws");
        // The payload must be 1 to 65,536 bytes, checked before any parsing.
        if (payload.length == 0 || payload.length > 64 * 1024) {
            throw invalid("Release manifest size is invalid", null);
        }
        // The -1 limit keeps empty trailing parts, so "h..s" splits into three parts with an empty
        // middle. A non-empty middle would mean an attached payload and is rejected, as is any
        // number of dots other than two.
        String[] parts = signature.split("\\.", -1);
        if (parts.length != 3 || parts[0].isEmpty() || !parts[1].isEmpty() || parts[2].isEmpty()) {
            throw invalid("Release signature must be a compact detached JWS", null);
        }
        // The header is parsed, its typ is matched against this call's expected type, and it is
        // then re-serialized. Extra whitespace, reordered keys or additional fields make the bytes
        // differ and fail.
        byte[] headerBytes = decodeCanonical(parts[0], "protected header");
        Header header = read(headerBytes, Header.class);
        if (!expectedType.equals(header.typ())) {
            throw invalid("Release signature type is invalid", null);
        }
        if (!Arrays.equals(headerBytes, write(header))) {
            throw invalid("Release signature protected header is not canonical", null);
        }
        // The kid is used to pick a key only after the header is canonical. An unpinned kid fails
        // before the manifest is parsed.
        PublicKey key = trustedKeys.get(header.kid());
        if (key == null) {
            throw invalid("Release signature key id is not pinned", null);
        }

        // The manifest goes through the same canonical round trip, so the signed bytes and the
        // returned object describe the same content.
        T manifest = read(payload, manifestType);
        if (!Arrays.equals(payload, write(manifest))) {
            throw invalid("Release manifest is not canonical exact UTF-8 JSON", null);
        }
        // The signature part is raw JOSE r followed by s, 32 bytes each, not DER. For example, a
        // 63-byte value is rejected here.
        byte[] rawSignature = decodeCanonical(parts[2], "signature");
        if (rawSignature.length != 64) {
            throw invalid("ES256 signature must be 64 bytes", null);
        }
        BigInteger r = new BigInteger(1, Arrays.copyOfRange(rawSignature, 0, 32));
        BigInteger s = new BigInteger(1, Arrays.copyOfRange(rawSignature, 32, 64));
        if (r.signum() <= 0 || r.compareTo(P256_ORDER) >= 0
                || s.signum() <= 0 || s.compareTo(P256_HALF_ORDER) > 0) {
            throw invalid("ES256 signature is out of range or not low-S", null);
        }

        // The detached JWS omits the payload, so it is base64url-encoded here. The signing input
        // is the original header segment text, a dot, and that encoding.
        String encodedPayload = Base64.getUrlEncoder().withoutPadding().encodeToString(payload);
        byte[] signingInput = (parts[0] + "." + encodedPayload).getBytes(StandardCharsets.US_ASCII);
        try {
            // The JDK's SHA256withECDSA expects a DER SEQUENCE, hence the joseToDer conversion. A
            // false result and a provider exception both end as IllegalArgumentException.
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(signingInput);
            if (!verifier.verify(joseToDer(r, s))) {
                throw invalid("Release signature verification failed", null);
            }
        } catch (GeneralSecurityException e) {
            throw invalid("Release signature could not be verified", e);
        }
        return new VerifiedPayload<>(manifest, header.kid());
    }

    /** Returns the exact canonical UTF-8 bytes that a manifest signature must cover. */
    public byte[] canonicalBytes(ReleaseManifest manifest) {
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    /**
     * Windows counterpart of the method above, serialized under the same mapper rules.
     */
    public byte[] canonicalBytes(WindowsReleaseManifest manifest) {
        return write(Objects.requireNonNull(manifest, "manifest"));
    }

    /**
     * Any Jackson failure, including validation errors thrown by the record constructors, becomes
     * one IllegalArgumentException that keeps the cause.
     */
    private <T> T read(byte[] json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (Exception e) {
            throw invalid("Release JSON is invalid or not strict", e);
        }
    }

    private byte[] write(Object value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (Exception e) {
            throw invalid("Release JSON could not be canonicalized", e);
        }
    }

    /**
     * Padding is rejected outright. The decoded bytes are then re-encoded without padding and must
     * equal the input, so only the one spelling the encoder itself produces is accepted.
     * Characters outside the URL-safe alphabet make the decoder throw and land in the catch.
     */
    private static byte[] decodeCanonical(String value, String label) {
        if (value.indexOf('=') >= 0) {
            throw invalid(label + " must not use Base64 padding", null);
        }
        try {
            byte[] decoded = Base64.getUrlDecoder().decode(value);
            String reencoded = Base64.getUrlEncoder().withoutPadding().encodeToString(decoded);
            if (!reencoded.equals(value)) {
                throw invalid(label + " is not canonical Base64url", null);
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            throw invalid(label + " is not valid Base64url", e);
        }
    }

    /**
     * Accepts only an EC key whose curve order equals P256_ORDER on a 256-bit field. A null key
     * throws NullPointerException rather than IllegalArgumentException.
     */
    private static void requireP256(PublicKey key) {
        if (Objects.requireNonNull(key, "key") instanceof ECPublicKey ec
                && ec.getParams() != null && P256_ORDER.equals(ec.getParams().getOrder())
                && ec.getParams().getCurve().getField().getFieldSize() == 256) {
            return;
        }
        throw new IllegalArgumentException("Pinned release keys must be P-256 EC public keys");
    }

    /**
     * Builds SEQUENCE { INTEGER r, INTEGER s } with one-byte lengths. That suffices because each
     * integer is at most 33 bytes: two 32-byte values give a 70-byte array with content length 68,
     * and two 33-byte values give 72 and 70, both under 128.
     */
    private static byte[] joseToDer(BigInteger r, BigInteger s) {
        byte[] rBytes = unsignedDerInteger(r);
        byte[] sBytes = unsignedDerInteger(s);
        byte[] der = new byte[4 + rBytes.length + 2 + sBytes.length];
        int offset = 0;
        der[offset++] = 0x30;
        der[offset++] = (byte) (der.length - 2);
        der[offset++] = 0x02;
        der[offset++] = (byte) rBytes.length;
        System.arraycopy(rBytes, 0, der, offset, rBytes.length);
        offset += rBytes.length;
        der[offset++] = 0x02;
        der[offset++] = (byte) sBytes.length;
        System.arraycopy(sBytes, 0, der, offset, sBytes.length);
        return der;
    }

    /**
     * toByteArray returns two's complement, so a value whose top bit is set gains a leading zero
     * byte, which DER needs to keep the INTEGER positive. A leading zero is dropped only when the
     * next byte's top bit is clear.
     */
    private static byte[] unsignedDerInteger(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0 && (bytes[1] & 0x80) == 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    private static IllegalArgumentException invalid(String message, Throwable cause) {
        return cause == null ? new IllegalArgumentException(message)
                : new IllegalArgumentException(message, cause);
    }

    /**
     * Generic carrier that lets the two public methods share one pipeline before wrapping the
     * result in their own record types.
     */
    private record VerifiedPayload<T>(T manifest, String keyId) {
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

    @JsonPropertyOrder({"alg", "kid", "typ"})
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    private record Header(String alg, String kid, String typ) {
        // Either typ is accepted at this point, and the per-call expectedType check narrows it.
        // The alg, kid, typ order is part of the canonical header bytes.
        private Header {
            if (!"ES256".equals(alg) || kid == null || !KEY_ID.matcher(kid).matches()
                    || !(TYPE.equals(typ) || WINDOWS_TYPE.equals(typ))) {
                throw new IllegalArgumentException("invalid protected release header");
            }
        }
    }
}
