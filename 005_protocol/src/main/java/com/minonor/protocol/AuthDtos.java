/*
 * Records for a login flow: starting a session, polling it, receiving a token pair, refreshing and
 * logging out. Each compact constructor rejects out-of-contract values, mostly through WireChecks,
 * and the token-bearing records override toString so secrets and URLs print as "redacted". All
 * token and poll secret strings share the 32 to 16,384 character bounds of opaqueToken.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

public final class AuthDtos {
    private AuthDtos() {}

    public enum ClientKind {
        @JsonProperty("android") ANDROID,
        @JsonProperty("desktop") DESKTOP
    }

    public enum Assurance {
        @JsonProperty("baseline") BASELINE,
        @JsonProperty("mfa") MFA
    }

    public record DesktopReturnContext(String type, int port, String wakeNonce) {
        public DesktopReturnContext {
            if (!"desktopLoopback".equals(type)) {
                throw new IllegalArgumentException("type must be desktopLoopback");
            }
            // Ports below 1024 are refused along with any above 65535.
            if (port < 1_024 || port > 65_535) {
                throw new IllegalArgumentException("port must be between 1024 and 65535");
            }
            // The nonce must be 43 to 128 characters from the URL-safe Base64 alphabet; the
            // pattern has no '=', so padded values fail, and 43 characters is the unpadded length
            // of 32 bytes.
            if (wakeNonce == null || wakeNonce.length() < 43 || wakeNonce.length() > 128
                    || !wakeNonce.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("wakeNonce must be a canonical Base64URL value");
            }
        }

        @Override
        public String toString() {
            return "DesktopReturnContext[type=" + type + ", port=" + port
                + ", wakeNonce=redacted]";
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record AuthStartRequest(
            ClientKind clientKind,
            Assurance assurance,
            DesktopReturnContext returnContext
    ) {
        /**
         * Convenience constructor for flows without a return context, which is how Android
         * requests are built.
         */
        public AuthStartRequest(ClientKind clientKind, Assurance assurance) {
            this(clientKind, assurance, null);
        }

        public AuthStartRequest {
            clientKind = Objects.requireNonNull(clientKind, "clientKind");
            // Only Android is barred from sending a context; a desktop request may still omit it.
            if (clientKind == ClientKind.ANDROID && returnContext != null) {
                throw new IllegalArgumentException(
                    "Android authentication cannot provide a desktop return context");
            }
        }
    }

    public record AuthStartResponse(
            UUID sessionId,
            URI authorizationUrl,
            String pollSecret,
            Instant expiresAt
    ) {
        public AuthStartResponse {
            sessionId = WireChecks.uuidV7(sessionId, "sessionId");
            authorizationUrl = Objects.requireNonNull(authorizationUrl, "authorizationUrl");
            if (!authorizationUrl.toString().startsWith("https://")
                    || authorizationUrl.toString().length() > 4_096) {
                throw new IllegalArgumentException(
                    "authorizationUrl must match the v1 HTTPS contract");
            }
            pollSecret = opaqueToken(pollSecret, "pollSecret");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
        }

        @Override
        public String toString() {
            return "AuthStartResponse[sessionId=" + sessionId + ", authorizationUrl=redacted"
                + ", expiresAt=" + expiresAt + ", pollSecret=redacted]";
        }
    }

    public record AuthPollRequest(String pollSecret) {
        public AuthPollRequest {
            pollSecret = opaqueToken(pollSecret, "pollSecret");
        }

        @Override public String toString() { return "AuthPollRequest[pollSecret=redacted]"; }
    }

    public record AuthPollPendingResponse(String status, int retryAfterSeconds) {
        public AuthPollPendingResponse {
            // status must be exactly "pending" and the retry hint 1 to 10 seconds.
            if (!"pending".equals(status) || retryAfterSeconds < 1 || retryAfterSeconds > 10) {
                throw new IllegalArgumentException("invalid pending authentication response");
            }
        }
    }

    public record TokenPairResponse(
            String accessToken,
            String refreshToken,
            String tokenType,
            long expiresIn
    ) {
        public TokenPairResponse {
            accessToken = opaqueToken(accessToken, "accessToken");
            refreshToken = opaqueToken(refreshToken, "refreshToken");
            // tokenType must be exactly "Bearer" and expiresIn exactly 900; any other value is
            // rejected.
            if (!"Bearer".equals(tokenType) || expiresIn != 900) {
                throw new IllegalArgumentException("invalid production token response");
            }
        }

        @Override
        public String toString() {
            return "TokenPairResponse[tokenType=" + tokenType + ", expiresIn=" + expiresIn
                + ", accessToken=redacted, refreshToken=redacted]";
        }
    }

    public record RefreshTokenRequest(String refreshToken) {
        public RefreshTokenRequest {
            refreshToken = opaqueToken(refreshToken, "refreshToken");
        }

        @Override public String toString() {
            return "RefreshTokenRequest[refreshToken=redacted]";
        }
    }

    public record LogoutRequest(String refreshToken) {
        public LogoutRequest {
            refreshToken = opaqueToken(refreshToken, "refreshToken");
        }

        @Override public String toString() { return "LogoutRequest[refreshToken=redacted]"; }
    }

    /**
     * Shared bounds for every opaque secret in this file: at least 32 and at most 16,384
     * characters.
     */
    private static String opaqueToken(String value, String field) {
        return WireChecks.text(value, field, 32, 16_384);
    }
}
