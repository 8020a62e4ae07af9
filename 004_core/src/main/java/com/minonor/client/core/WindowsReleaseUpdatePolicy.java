/*
 * Decides whether a verified Windows release should be offered as an update by comparing its
 * semantic version with the running version. `offer` parses both strings through the private
 * `Version` record, which holds the numeric parts as BigInteger values and an optional prerelease
 * tag. Only a strictly newer manifest yields an `UpdateOffer`, built from the manifest's archive
 * details and the verified key id. The offer's constructor rejects null fields and non-HTTPS
 * archive URLs.
 */
package com.minonor.client.core;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts an already verified release manifest into an update offer. */
public final class WindowsReleaseUpdatePolicy {

    private WindowsReleaseUpdatePolicy() {
    }

    public static Optional<UpdateOffer> offer(
            ReleaseManifestVerifier.VerifiedWindowsRelease verified,
            String currentVersion) {
        Objects.requireNonNull(verified, "verified");
        // An equal or older manifest gives no offer. For example, 1.2.0 against 1.2.0 compares to
        // 0, and 1.2.0-beta against 1.2.0 compares to -1. An invalid or null version on either
        // side throws instead.
        if (compareVersions(verified.manifest().version(), currentVersion) <= 0) {
            return Optional.empty();
        }
        WindowsReleaseManifest manifest = verified.manifest();
        WindowsReleaseManifest.UpdateArchive archive = manifest.update();
        return Optional.of(new UpdateOffer(
                manifest.version(),
                archive.archiveUrl(),
                archive.size(),
                archive.sha256(),
                archive.expandedSize(),
                archive.entryCount(),
                verified.keyId()));
    }

    static int compareVersions(String candidate, String current) {
        return Version.parse(candidate).compareTo(Version.parse(current));
    }

    public record UpdateOffer(
            String version,
            URI archiveUrl,
            long size,
            String sha256,
            long expandedSize,
            int entryCount,
            String verifiedKeyId) {
        public UpdateOffer {
            version = Objects.requireNonNull(version, "version");
            archiveUrl = Objects.requireNonNull(archiveUrl, "archiveUrl");
            sha256 = Objects.requireNonNull(sha256, "sha256");
            verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
            // A URI without a scheme has a null scheme, which fails this check and is rejected.
            if (!"https".equalsIgnoreCase(archiveUrl.getScheme())) {
                throw new IllegalArgumentException("Windows update URL must use HTTPS");
            }
        }
    }

    private record Version(
            BigInteger major,
            BigInteger minor,
            BigInteger patch,
            String prerelease) implements Comparable<Version> {

        private static Version parse(String value) {
            // Numeric parts may not have leading zeros, the prerelease is dot-separated
            // identifiers of letters, digits and hyphens, and a "+build" suffix does not match.
            Matcher matcher = Pattern.compile(
                    "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                            + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$")
                    .matcher(Objects.requireNonNull(value, "version"));
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid semantic version");
            }
            // BigInteger keeps very long numeric parts from overflowing.
            return new Version(
                    new BigInteger(matcher.group(1)),
                    new BigInteger(matcher.group(2)),
                    new BigInteger(matcher.group(3)),
                    matcher.group(4));
        }

        @Override
        public int compareTo(Version other) {
            int result = major.compareTo(other.major);
            if (result == 0) {
                result = minor.compareTo(other.minor);
            }
            if (result == 0) {
                result = patch.compareTo(other.patch);
            }
            if (result != 0) {
                return result;
            }
            if (Objects.equals(prerelease, other.prerelease)) {
                return 0;
            }
            // A release ranks above any prerelease of the same core version, so 1.0.0 is greater
            // than 1.0.0-rc.1.
            if (prerelease == null) {
                return 1;
            }
            if (other.prerelease == null) {
                return -1;
            }
            String[] left = prerelease.split("\\.");
            String[] right = other.prerelease.split("\\.");
            int shared = Math.min(left.length, right.length);
            for (int index = 0; index < shared; index++) {
                // Only digit strings without leading zeros count as numeric, so "01" is compared
                // as text.
                boolean leftNumber = left[index].matches("0|[1-9][0-9]*");
                boolean rightNumber = right[index].matches("0|[1-9][0-9]*");
                int identifier;
                if (leftNumber && rightNumber) {
                    identifier = new BigInteger(left[index]).compareTo(new BigInteger(right[index]));
                } else if (leftNumber != rightNumber) {
                    // A numeric identifier sorts below an alphanumeric one, so "1" is less than
                    // "alpha".
                    identifier = leftNumber ? -1 : 1;
                } else {
                    // Text comparison uses UTF-16 code units, so "Beta" sorts before "alpha".
                    identifier = left[index].compareTo(right[index]);
                }
                if (identifier != 0) {
                    return identifier;
                }
            }
            // When all shared identifiers are equal, the longer list ranks higher, so alpha is
            // less than alpha.1.
            return Integer.compare(left.length, right.length);
        }
    }
}
