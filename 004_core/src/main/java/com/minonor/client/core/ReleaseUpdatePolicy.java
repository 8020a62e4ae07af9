/*
 * Decides whether a verified release should be offered to the running client. offer parses both
 * versions with the local SemVer record. It rejects the release when the API version differs, the
 * device SDK is below the minimum, or the release is not strictly newer. Otherwise it copies the
 * manifest's download fields and the verifying key id into an UpdateOffer. SemVer follows
 * semantic-version precedence with numeric parts of any size.
 */
package com.minonor.client.core;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

/** Offers an update only for a newer, compatible, verified release. */
public final class ReleaseUpdatePolicy {
    private ReleaseUpdatePolicy() {
    }

    /**
     * Returns empty rather than throwing for an incompatible or not-newer release. A malformed
     * currentVersion throws IllegalArgumentException and a null one throws NullPointerException. A
     * null apiVersion never equals and yields empty.
     */
    public static Optional<UpdateOffer> offer(ReleaseManifestVerifier.VerifiedRelease verified,
                                              String currentVersion,
                                              String apiVersion,
                                              int androidSdk) {
        Objects.requireNonNull(verified, "verified");
        var current = SemVer.parse(currentVersion);
        var available = SemVer.parse(verified.manifest().version());
        var compatibility = verified.manifest().compatibility();
        // Example: a manifest at 1.2.0 against current 1.2.0 compares as 0 and gives empty. A
        // manifest at 1.3.0-rc.1 against current 1.2.0 is newer by minor, so it is offered when
        // the API matches and the SDK meets the minimum.
        if (!compatibility.apiVersion().equals(apiVersion)
                || androidSdk < compatibility.minimumAndroidSdk()
                || available.compareTo(current) <= 0) {
            return Optional.empty();
        }
        var manifest = verified.manifest();
        // The manifest's apkUrl becomes httpsPage, and the key id records which pinned key vouched
        // for the release.
        return Optional.of(new UpdateOffer(manifest.version(), manifest.apkUrl(), manifest.size(),
                manifest.sha256(), manifest.androidSigningCertificateSha256(), verified.keyId()));
    }

    /** Verified artifact metadata for an available update. */
    public record UpdateOffer(String version, URI httpsPage, long size, String sha256,
                              String signingCertificateSha256, String verifiedKeyId) {
        /**
         * Rechecks the rules that callers depend on: non-null fields, positive size and an https
         * scheme. Offers built outside offer() are held to the same rules.
         */
        public UpdateOffer {
            version = Objects.requireNonNull(version, "version");
            httpsPage = Objects.requireNonNull(httpsPage, "httpsPage");
            verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
            sha256 = Objects.requireNonNull(sha256, "sha256");
            signingCertificateSha256 = Objects.requireNonNull(signingCertificateSha256,
                    "signingCertificateSha256");
            if (size < 1L) throw new IllegalArgumentException("Update size must be positive");
            if (!"https".equalsIgnoreCase(httpsPage.getScheme())) {
                throw new IllegalArgumentException("Update offers must open HTTPS");
            }
        }
    }

    /**
     * The numeric parts are BigInteger, so 99999999999999999999.0.0 parses and compares without
     * overflow.
     */
    private record SemVer(BigInteger major, BigInteger minor, BigInteger patch, String preRelease)
            implements Comparable<SemVer> {
        /**
         * Uses the same grammar as ReleaseManifest and likewise rejects leading-zero numeric
         * pre-release identifiers. The pattern is compiled anew on each call.
         */
        static SemVer parse(String text) {
            var matcher = Pattern.compile(
                    "^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$")
                    .matcher(Objects.requireNonNull(text, "version"));
            if (!matcher.matches()) throw new IllegalArgumentException("Invalid semantic version");
            var preRelease = matcher.group(4);
            if (preRelease != null) {
                for (String identifier : preRelease.split("\\.")) {
                    if (identifier.length() > 1 && identifier.charAt(0) == '0'
                            && identifier.chars().allMatch(Character::isDigit)) {
                        throw new IllegalArgumentException("Invalid semantic version");
                    }
                }
            }
            return new SemVer(new BigInteger(matcher.group(1)), new BigInteger(matcher.group(2)),
                    new BigInteger(matcher.group(3)), preRelease);
        }

        /**
         * Major, minor and patch are compared numerically. When they are equal, a release without
         * a pre-release outranks one with it, so 1.0.0 is greater than 1.0.0-rc.1, and two
         * pre-releases go to comparePreRelease.
         */
        @Override
        public int compareTo(SemVer other) {
            int value = major.compareTo(other.major);
            if (value == 0) value = minor.compareTo(other.minor);
            if (value == 0) value = patch.compareTo(other.patch);
            if (value != 0) return value;
            if (Objects.equals(preRelease, other.preRelease)) return 0;
            if (preRelease == null) return 1;
            if (other.preRelease == null) return -1;
            return comparePreRelease(preRelease, other.preRelease);
        }

        /**
         * Walks the identifiers pairwise. Two numeric identifiers compare as numbers, so rc.2 is
         * less than rc.10. A numeric identifier sorts below an alphanumeric one, so 1 is less than
         * alpha. Otherwise plain string order applies, so alpha is less than beta.
         */
        private static int comparePreRelease(String left, String right) {
            var leftParts = left.split("\\.");
            var rightParts = right.split("\\.");
            for (int index = 0; index < Math.min(leftParts.length, rightParts.length); index++) {
                boolean leftNumber = leftParts[index].matches("0|[1-9][0-9]*");
                boolean rightNumber = rightParts[index].matches("0|[1-9][0-9]*");
                int value;
                if (leftNumber && rightNumber) {
                    value = new BigInteger(leftParts[index]).compareTo(new BigInteger(rightParts[index]));
                } else if (leftNumber != rightNumber) {
                    value = leftNumber ? -1 : 1;
                } else {
                    value = leftParts[index].compareTo(rightParts[index]);
                }
                if (value != 0) return value;
            }
            // When all shared identifiers are equal, the longer list ranks higher, so alpha is
            // less than alpha.1.
            return Integer.compare(leftParts.length, rightParts.length);
        }
    }
}
