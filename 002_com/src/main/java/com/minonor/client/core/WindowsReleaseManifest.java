package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@JsonPropertyOrder({ "schemaVersion", "version", "platform", "architecture", "installerUrl", "size", "sha256",
        "authenticodeSigned", "update", "publishedAt" })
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
        @JsonFormat(shape = JsonFormat.Shape.STRING) Instant publishedAt) {

    private static final Pattern SEMVER = Pattern.compile(
            "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                    + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$");

    private static final Pattern SHA_256 = Pattern.compile("^[0-9a-f]{64}$");

    private static final long MAX_INSTALLER_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_ARCHIVE_BYTES = 512L * 1024L * 1024L;
    private static final long MAX_EXPANDED_BYTES = 2L * 1024L * 1024L * 1024L;

    public WindowsReleaseManifest {
        if (schemaVersion != 2) {
            throw new IllegalArgumentException("schemaVersion must be 2");
        }
        version = requireVersion(version);
        if (!"windows".equals(platform)) {
            throw new IllegalArgumentException("platform must be windows");
        }
        if (!"x64".equals(architecture)) {
            throw new IllegalArgumentException("architecture must be x64");
        }
        String channel = authenticodeSigned ? "" : "-unsigned";
        installerUrl = requireUrl(installerUrl, version,
                "minonor-" + version + "-windows-x64" + channel + ".exe", "installerUrl");
        requireSize(size, MAX_INSTALLER_BYTES, "size");
        sha256 = requireHash(sha256, "sha256");
        update = Objects.requireNonNull(update, "update");
        update.validate(version);
        publishedAt = Objects.requireNonNull(publishedAt, "publishedAt");
    }

    private static String requireVersion(String version) {
        String checked = Objects.requireNonNull(version, "version");
        Matcher matcher = SEMVER.matcher(checked);
        if (!matcher.matches() || checked.length() > 64 || hasNonCanonicalNumericIdentifier(matcher.group(4))) {
            throw new IllegalArgumentException("version must be a canonical SemVer without build metadata");
        }
        return checked;
    }

    private static URI requireUrl(URI url, String version, String fileName, String field) {
        URI normalized = Objects.requireNonNull(url, field).normalize();
        String expectedPath = "/downloads/" + version + "/" + fileName;
        if (!"https".equalsIgnoreCase(normalized.getScheme())
                || !"quest-loom.com".equalsIgnoreCase(normalized.getHost())
                || normalized.getPort() != -1
                || normalized.getUserInfo() != null
                || normalized.getQuery() != null
                || normalized.getFragment() != null
                || !expectedPath.equals(normalized.getRawPath())) {
            throw new IllegalArgumentException(field + " must be the canonical versioned MinoNor HTTPS URL");
        }
        return normalized;
    }

    private static String requireHash(String value, String field) {
        String checked = Objects.requireNonNull(value, field);
        if (!SHA_256.matcher(checked).matches()) {
            throw new IllegalArgumentException(field + " must be 64 lowercase hexadecimal characters");
        }
        return checked;
    }

    private static void requireSize(long value, long maximum, String field) {
        if (value < 1 || value > maximum) {
            throw new IllegalArgumentException(field + " is invalid");
        }
    }

    private static boolean hasNonCanonicalNumericIdentifier(String prerelease) {
        if (prerelease == null) {
            return false;
        }
        for (String identifier : prerelease.split("\\.")) {
            if (identifier.length() > 1 && identifier.charAt(0) == '0'
                    && identifier.chars().allMatch(Character::isDigit)) {
                return true;
            }
        }
        return false;
    }

    @JsonPropertyOrder({ "protocolVersion", "archiveUrl", "size", "sha256", "expandedSize", "entryCount" })
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public record UpdateArchive(
            int protocolVersion,
            URI archiveUrl,
            long size,
            String sha256,
            long expandedSize,
            int entryCount) {
        public UpdateArchive {
            if (protocolVersion != 1) {
                throw new IllegalArgumentException("update protocolVersion must be 1");
            }
            requireSize(size, MAX_ARCHIVE_BYTES, "update.size");
            sha256 = requireHash(sha256, "update.sha256");
            requireSize(expandedSize, MAX_EXPANDED_BYTES, "update.expandedSize");
            if (entryCount < 1 || entryCount > 10_000) {
                throw new IllegalArgumentException("update.entryCount is invalid");
            }
        }

        private void validate(String version) {
            String archiveFile = "minonor-" + version + "-windows-x64-update.zip";
            requireUrl(archiveUrl, version, archiveFile, "update.archiveUrl");
        }
    }

}
