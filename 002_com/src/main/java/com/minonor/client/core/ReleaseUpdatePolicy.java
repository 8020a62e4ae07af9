package com.minonor.client.core;

import java.math.BigInteger;
import java.net.URI;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decides whether a locally verified manifest should be offered to a user. */
public final class ReleaseUpdatePolicy {
    private ReleaseUpdatePolicy() {
    }

    public static Optional<UpdateOffer> offer(
            ReleaseManifestVerifier.VerifiedRelease verified,
            String currentVersion,
            String apiVersion,
            int androidSdk) {
        Objects.requireNonNull(verified, "verified");
        SemVer current = SemVer.parse(currentVersion);
        SemVer candidate = SemVer.parse(verified.manifest().version());
        ReleaseManifest.Compatibility compatibility = verified.manifest().compatibility();
        if (!compatibility.apiVersion().equals(apiVersion)
                || androidSdk < compatibility.minimumAndroidSdk()
                || candidate.compareTo(current) <= 0) {
            return Optional.empty();
        }
        ReleaseManifest manifest = verified.manifest();
        return Optional.of(new UpdateOffer(manifest.version(), manifest.apkUrl(), manifest.size(),
                manifest.sha256(), manifest.androidSigningCertificateSha256(),
                verified.keyId()));
    }

    /** An update that may be offered; its link must use HTTPS. */
    public record UpdateOffer(String version, URI httpsPage, long size, String sha256,
                              String signingCertificateSha256, String verifiedKeyId) {
        public UpdateOffer {
            version = Objects.requireNonNull(version, "version");
            httpsPage = Objects.requireNonNull(httpsPage, "httpsPage");
            verifiedKeyId = Objects.requireNonNull(verifiedKeyId, "verifiedKeyId");
            sha256 = Objects.requireNonNull(sha256, "sha256");
            signingCertificateSha256 = Objects.requireNonNull(signingCertificateSha256,
                    "signingCertificateSha256");
            if (size < 1) {
                throw new IllegalArgumentException("Update size must be positive");
            }
            if (!"https".equalsIgnoreCase(httpsPage.getScheme())) {
                throw new IllegalArgumentException("Update offers must open HTTPS");
            }
        }
    }

    private record SemVer(BigInteger major, BigInteger minor, BigInteger patch, String preRelease)
            implements Comparable<SemVer> {
        static SemVer parse(String input) {
            Matcher m = Pattern.compile("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)"
                            + "(?:-([0-9A-Za-z-]+(?:\\.[0-9A-Za-z-]+)*))?$")
                    .matcher(Objects.requireNonNull(input, "version"));
            if (!m.matches()) {
                throw new IllegalArgumentException("Invalid semantic version");
            }
            String pre = m.group(4);
            if (pre != null) {
                for (String identifier : pre.split("\\.")) {
                    if (identifier.length() > 1 && identifier.charAt(0) == '0'
                            && identifier.chars().allMatch(Character::isDigit)) {
                        throw new IllegalArgumentException("Invalid semantic version");
                    }
                }
            }
            return new SemVer(new BigInteger(m.group(1)), new BigInteger(m.group(2)),
                    new BigInteger(m.group(3)), pre);
        }

        @Override
        public int compareTo(SemVer o) {
            int c = major.compareTo(o.major);
            if (c == 0) c = minor.compareTo(o.minor);
            if (c == 0) c = patch.compareTo(o.patch);
            if (c != 0) return c;
            if (Objects.equals(preRelease, o.preRelease)) return 0;
            if (preRelease == null) return 1;
            if (o.preRelease == null) return -1;
            String[] a = preRelease.split("\\.");
            String[] b = o.preRelease.split("\\.");
            for (int i = 0; i < Math.min(a.length, b.length); i++) {
                boolean an = a[i].matches("0|[1-9][0-9]*");
                boolean bn = b[i].matches("0|[1-9][0-9]*");
                if (an && bn) {
                    c = new BigInteger(a[i]).compareTo(new BigInteger(b[i]));
                } else if (an != bn) {
                    c = an ? -1 : 1;
                } else {
                    c = a[i].compareTo(b[i]);
                }
                if (c != 0) return c;
            }
            return Integer.compare(a.length, b.length);
        }
    }
}
