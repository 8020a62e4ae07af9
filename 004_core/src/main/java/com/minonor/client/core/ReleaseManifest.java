/*
 * Immutable description of one signed APK release, validated entirely in its canonical
 * constructor, so every instance satisfies the format rules. The version must be SemVer without
 * build metadata, the APK URL is fixed by the version, the size is bounded and both digests are
 * lowercase hex. The annotations fix the serialized key order and let Jackson read the private
 * record fields. ReleaseManifestVerifier relies on this when it re-serializes a parsed manifest
 * and compares the result byte for byte.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The listed order is the serialized key order. Changing it changes the canonical bytes, so
 * manifests signed under the old order would fail the verifier's byte comparison.
 */
@JsonPropertyOrder({"version", "compatibility", "apkUrl", "size", "sha256", "androidSigningCertificateSha256", "publishedAt"})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record ReleaseManifest(
        String version,
        Compatibility compatibility,
        URI apkUrl,
        long size,
        String sha256,
        String androidSigningCertificateSha256,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt) {
    // Major, minor and patch forbid leading zeros, and group 4 captures an optional dot-separated
    // pre-release; no '+' build part is allowed. Example: 1.2.0-rc.1 matches with group 4 equal to
    // "rc.1", while 1.02.0 and 1.2.0+b1 do not match.
    private static final Pattern SEMVER = Pattern.compile(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                    + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");
    // Exactly 64 lowercase hex digits. Uppercase is rejected, so each digest has a single accepted
    // spelling.
    private static final Pattern SHA_256 = Pattern.compile("^[0-9a-f]{64}$");

    public ReleaseManifest(String version, Compatibility compatibility, URI apkUrl, long size,
                           String sha256, String androidSigningCertificateSha256,
                           @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt) {
        String normalizedVersion = Objects.requireNonNull(version, "version");
        Matcher semver = SEMVER.matcher(normalizedVersion);
        // The 64-character cap is tested after matching. Numeric pre-release identifiers with
        // leading zeros, such as the 01 in 1.0.0-rc.01, pass the regex and are rejected by the
        // helper instead. Short-circuiting means group(4) is only read after a successful match.
        if (!semver.matches() || normalizedVersion.length() > 64
                || hasNonCanonicalNumericIdentifier(semver.group(4))) {
            throw new IllegalArgumentException("version must be a canonical SemVer without build metadata");
        }
        Compatibility validatedCompatibility = Objects.requireNonNull(compatibility, "compatibility");
        URI url = requireApkUrl(apkUrl, normalizedVersion);
        // 1024L * 1024 * 1024 is 1,073,741,824 bytes, so both zero and anything above 1 GiB are
        // rejected.
        if (size < 1 || size > 1024L * 1024 * 1024) {
            throw new IllegalArgumentException("size must be between 1 byte and 1 GiB");
        }
        this.version = normalizedVersion;
        this.compatibility = validatedCompatibility;
        this.apkUrl = url;
        this.size = size;
        this.sha256 = requireHash(sha256, "sha256");
        this.androidSigningCertificateSha256 =
                requireHash(androidSigningCertificateSha256, "androidSigningCertificateSha256");
        this.publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
    }

    // normalize() first collapses dot segments, then scheme and host are compared
    // case-insensitively, and the raw path must equal the derived path exactly. For version 1.2.0
    // that path is /downloads/1.2.0/minonor-1.2.0.apk. Any explicit port, user info, query or
    // fragment is rejected, and a percent-encoded path never matches because the raw form is
    // compared.
    private static URI requireApkUrl(URI apkUrl, String version) {
        URI url = Objects.requireNonNull(apkUrl, "apkUrl").normalize();
        String expectedPath = "/downloads/" + version + "/minonor-" + version + ".apk";
        if (!"https".equalsIgnoreCase(url.getScheme())
                || !"updates.example".equalsIgnoreCase(url.getHost())
                || !(url.getPort() == -1)
                || url.getUserInfo() != null
                || url.getQuery() != null
                || url.getFragment() != null
                || !expectedPath.equals(url.getRawPath())) {
            throw new IllegalArgumentException("apkUrl must be the canonical versioned MinoNor HTTPS APK URL");
        }
        return url;
    }

    private static String requireHash(String value, String name) {
        String hash = Objects.requireNonNull(value, name);
        if (!SHA_256.matcher(hash).matches()) {
            throw new IllegalArgumentException(name + " must be 64 lowercase hexadecimal characters");
        }
        return hash;
    }

    // Returns true for an identifier such as "01" (longer than one character, a leading zero, all
    // digits) but not for "0" or "0a". Null means there is no pre-release part.
    private static boolean hasNonCanonicalNumericIdentifier(String preRelease) {
        if (preRelease == null) {
            return false;
        }
        for (String identifier : preRelease.split("\\.")) {
            if (identifier.length() > 1 && identifier.charAt(0) == '0'
                    && identifier.chars().allMatch(Character::isDigit)) {
                return true;
            }
        }
        return false;
    }

    @JsonPropertyOrder({"apiVersion", "minimumAndroidSdk"})
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public record Compatibility(String apiVersion, int minimumAndroidSdk) {
        public Compatibility {
            if (!"v1".equals(apiVersion)) {
                throw new IllegalArgumentException("only API compatibility v1 is supported");
            }
            if (minimumAndroidSdk != 30) {
                throw new IllegalArgumentException("MinoNor 0.1.x requires minimumAndroidSdk 30");
            }
        }
    }
}
