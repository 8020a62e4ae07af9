package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonPropertyOrder({
        "version", "compatibility", "apkUrl", "size", "sha256",
        "androidSigningCertificateSha256", "publishedAt"
})
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record ReleaseManifest(
        String version,
        Compatibility compatibility,
        URI apkUrl,
        long size,
        String sha256,
        String androidSigningCertificateSha256,
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt) {
    private static final Pattern SEMVER = Pattern.compile(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");
    private static final Pattern SHA_256 = Pattern.compile("^[0-9a-f]{64}$");

    public ReleaseManifest {
        version = Objects.requireNonNull(version, "version");
        Matcher semanticVersion = SEMVER.matcher(version);
        if (!semanticVersion.matches() || version.length() > 64
                || hasNonCanonicalNumericIdentifier(semanticVersion.group(4))) {
            throw new IllegalArgumentException("version must be a canonical SemVer without build metadata");
        }
        compatibility = Objects.requireNonNull(compatibility, "compatibility");
        apkUrl = requireApkUrl(apkUrl, version);
        if (size < 1L || size > 1024L * 1024L * 1024L) {
            throw new IllegalArgumentException("size must be between 1 byte and 1 GiB");
        }
        sha256 = requireHash(sha256, "sha256");
        androidSigningCertificateSha256 = requireHash(androidSigningCertificateSha256,
                "androidSigningCertificateSha256");
        publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
    }

    private static URI requireApkUrl(URI value, String version) {
        var normalized = Objects.requireNonNull(value, "apkUrl").normalize();
        String expectedPath = "/downloads/" + version + "/minonor-" + version + ".apk";
        if (!"https".equalsIgnoreCase(normalized.getScheme())
                || !"updates.example".equalsIgnoreCase(normalized.getHost())
                || normalized.getPort() != -1
                || normalized.getUserInfo() != null
                || normalized.getQuery() != null
                || normalized.getFragment() != null
                || !expectedPath.equals(normalized.getRawPath())) {
            throw new IllegalArgumentException("apkUrl must be the canonical versioned MinoNor HTTPS APK URL");
        }
        return normalized;
    }

    private static String requireHash(String value, String name) {
        value = Objects.requireNonNull(value, name);
        if (!SHA_256.matcher(value).matches()) {
            throw new IllegalArgumentException(name + " must be 64 lowercase hexadecimal characters");
        }
        return value;
    }

    private static boolean hasNonCanonicalNumericIdentifier(String preRelease) {
        if (preRelease == null) return false;
        for (var identifier : preRelease.split("\\.")) {
            if (identifier.length() > 1 && identifier.charAt(0) == '0'
                    && identifier.chars().allMatch(Character::isDigit)) return true;
        }
        return false;
    }

    @JsonPropertyOrder({ "apiVersion", "minimumAndroidSdk" })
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
