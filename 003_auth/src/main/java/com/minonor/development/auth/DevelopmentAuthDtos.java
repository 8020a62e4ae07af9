/*
 * Immutable records for the development-token exchange, each checking its fields in a compact
 * constructor and throwing NullPointerException or IllegalArgumentException on bad input. Two
 * private helpers check length bounds and the UUID layout, and the toString overrides keep the
 * token and secret out of printed output.
 */
package com.minonor.development.auth;

import java.util.Objects;
import java.util.UUID;

/** Development-token authentication request/response records. */
public final class DevelopmentAuthDtos {

    private DevelopmentAuthDtos() {
    }

    /** Development token issued for a development user. */
    public record DevTokenResponse(String accessToken, String tokenType, long expiresIn) {

        public DevTokenResponse {
            accessToken = text(accessToken, "accessToken", 1, 16384);
            // Only the exact, case-sensitive "Bearer" passes, and a null type fails too; expiresIn
            // must lie between 1 and 86,400 inclusive.
            if (!"Bearer".equals(tokenType) || expiresIn < 1L || expiresIn > 86_400L) {
                throw new IllegalArgumentException("invalid development token response");
            }
        }

        @Override
        public String toString() {
            return "DevTokenResponse[accessToken=<redacted>, tokenType=" + tokenType
                    + ", expiresIn=" + expiresIn + "]";
        }
    }

    /** Request for a development token for a given user. */
    public record DevTokenRequest(UUID userId, String bootstrapSecret) {

        public DevTokenRequest {
            userId = uuidV7(userId, "userId");
            // Between 16 and 1024 characters, so a 15-character secret is rejected.
            bootstrapSecret = text(bootstrapSecret, "bootstrapSecret", 16, 1024);
        }

        @Override
        public String toString() {
            return "DevTokenRequest[userId=" + userId + ", bootstrapSecret=<redacted>]";
        }
    }

    private static String text(String value, String field, int minimum, int maximum) {
        String checked = Objects.requireNonNull(value, field);
        // Bounds are inclusive and count UTF-16 chars, not code points.
        if (checked.length() < minimum || checked.length() > maximum) {
            throw new IllegalArgumentException(field + " has an invalid length");
        }
        return checked;
    }

    private static UUID uuidV7(UUID value, String field) {
        UUID checked = Objects.requireNonNull(value, field);
        // Variant 2 is the standard IETF layout, so a version-7 value with another variant still
        // fails.
        if (checked.version() != 7 || checked.variant() != 2) {
            throw new IllegalArgumentException(field + " must be a UUIDv7");
        }
        return checked;
    }
}
