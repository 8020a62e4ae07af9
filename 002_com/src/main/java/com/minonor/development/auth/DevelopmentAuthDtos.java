package com.minonor.development.auth;

import java.util.Objects;
import java.util.UUID;

/** Strict request and response DTOs for development bearer-token issuance. */
public final class DevelopmentAuthDtos {
    private DevelopmentAuthDtos() {
    }

    private static String text(String value, String name, int min, int max) {
        Objects.requireNonNull(value, name);
        if (value.length() < min || value.length() > max) {
            throw new IllegalArgumentException(name + " has an invalid length");
        }
        return value;
    }

    private static UUID uuidV7(UUID value, String name) {
        Objects.requireNonNull(value, name);
        if (value.version() != 7 || value.variant() != 2) {
            throw new IllegalArgumentException(name + " must be a UUIDv7");
        }
        return value;
    }

    public record DevTokenRequest(UUID userId, String bootstrapSecret) {
        public DevTokenRequest {
            userId = uuidV7(userId, "userId");
            bootstrapSecret = text(bootstrapSecret, "bootstrapSecret", 16, 1024);
        }
        @Override public String toString() {
            return "DevTokenRequest[userId=" + userId + ", bootstrapSecret=<redacted>]";
        }
    }

    public record DevTokenResponse(String accessToken, String tokenType, long expiresIn) {
        public DevTokenResponse {
            accessToken = text(accessToken, "accessToken", 1, 16384);
            if (!"Bearer".equals(tokenType) || expiresIn < 1 || expiresIn > 86_400) {
                throw new IllegalArgumentException("invalid development token response");
            }
        }
        @Override public String toString() {
            return "DevTokenResponse[accessToken=<redacted>, tokenType=" + tokenType + ", expiresIn=" + expiresIn + "]";
        }
    }
}
