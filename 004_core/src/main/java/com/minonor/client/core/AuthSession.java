/*
 * Holds an authenticated session made of a bearer token, the signed-in user and an expiry instant.
 * Construction rejects null fields and tokens that are empty after trimming.
 */
package com.minonor.client.core;

import com.minonor.domain.User;

import java.time.Instant;
import java.util.Objects;

public record AuthSession(String bearerToken,
                          User user,
                          Instant expiresAt) {
    public AuthSession {
        bearerToken = Objects.requireNonNull(bearerToken, "bearerToken");
        if (bearerToken.trim().isEmpty()) {
            throw new IllegalArgumentException("bearerToken must not be blank");
        }
        user = Objects.requireNonNull(user, "user");
        expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
    }

    /**
     * Leaves the bearer token out, so the text form shows only the user's display name and the
     * expiry.
     */
    @Override
    public String toString() {
        return "AuthSession[user=" + user.displayName() + ", expiresAt=" + expiresAt + "]";
    }
}
