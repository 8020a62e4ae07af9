package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonValue;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Secret-safe production authentication models and validation. */
public final class ProductionAuth {
    private ProductionAuth() {}

    private static URI requireHttps(URI value, String field) {
        URI normalized = Objects.requireNonNull(value, field).normalize();
        if (!"https".equalsIgnoreCase(normalized.getScheme())
                || normalized.getHost() == null
                || normalized.getUserInfo() != null
                || normalized.getFragment() != null) {
            throw new IllegalArgumentException(field + " must be an absolute HTTPS URL without credentials or fragment");
        }
        return normalized;
    }

    /** A desktop-to-browser handoff; the poll secret is never rendered. */
    public static final class Handoff implements AutoCloseable {
        private final UUID sessionId;
        private final URI authorizationUrl;
        private final SensitiveChars pollSecret;
        private final Instant expiresAt;

        public Handoff(UUID sessionId, URI authorizationUrl, char[] pollSecret, Instant expiresAt) {
            this.sessionId = Objects.requireNonNull(sessionId, "sessionId");
            this.authorizationUrl = requireHttps(authorizationUrl, "authorizationUrl");
            this.pollSecret = SensitiveChars.copyOf(pollSecret, "pollSecret");
            this.expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        }

        public UUID sessionId() { return sessionId; }
        public URI authorizationUrl() { return authorizationUrl; }
        public Instant expiresAt() { return expiresAt; }
        /** Returns a fresh copy of the poll secret. */
        char[] copyPollSecret() { return pollSecret.copy(); }

        @Override public void close() { pollSecret.close(); }
        @Override public String toString() {
            return "Handoff[sessionId=" + sessionId + ", authorizationUrl=redacted, expiresAt=" + expiresAt + ", pollSecret=redacted]";
        }
    }

    public enum ClientKind {
        ANDROID("android"),
        DESKTOP("desktop");

        private final String wireValue;
        ClientKind(String wireValue) { this.wireValue = wireValue; }
        @JsonValue public String wireValue() { return wireValue; }
    }

    /** Desktop return port and its private wake nonce. */
    public record DesktopReturnContext(int port, String wakeNonce) {
        public DesktopReturnContext {
            if (port < 1_024 || port > 65_535) {
                throw new IllegalArgumentException("port must be between 1024 and 65535");
            }
            if (wakeNonce == null || wakeNonce.length() < 43 || wakeNonce.length() > 128
                    || !wakeNonce.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException("wakeNonce must be a canonical Base64URL value");
            }
        }

        /** The nonce is never rendered. */
        @Override public String toString() {
            return "DesktopReturnContext[port=" + port + ", wakeNonce=redacted]";
        }
    }

    public record BrowserLaunch(UUID sessionId, URI authorizationUrl, Instant expiresAt) {
        public BrowserLaunch {
            sessionId = Objects.requireNonNull(sessionId, "sessionId");
            authorizationUrl = requireHttps(authorizationUrl, "authorizationUrl");
            expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
        }

        @Override
        public String toString() {
            return "BrowserLaunch[sessionId=" + sessionId + ", authorizationUrl=redacted, expiresAt=" + expiresAt + "]";
        }
    }

    public enum Assurance {
        BASELINE("baseline"),
        MFA("mfa");

        private final String wireValue;
        Assurance(String wireValue) { this.wireValue = wireValue; }
        @JsonValue public String wireValue() { return wireValue; }
    }

    public enum SocialAction {
        REFRESH("refresh"),
        SEND_REQUEST("send_request"),
        ACCEPT_REQUEST("accept_request"),
        DECLINE_REQUEST("decline_request"),
        CANCEL_REQUEST("cancel_request"),
        REMOVE_FRIEND("remove_friend");

        private final String wireValue;
        SocialAction(String wireValue) { this.wireValue = wireValue; }
        @JsonValue public String wireValue() { return wireValue; }
    }

    public enum PollState { PENDING, AUTHENTICATED }

    public sealed interface PollResult permits Pending, Authenticated {}
    public sealed interface DeletionCancellationPollResult
            permits DeletionCancellationPending, DeletionCancellationAuthenticated {}
    public record Pending(int retryAfterSeconds) implements PollResult {
        public Pending {
            if (retryAfterSeconds < 1 || retryAfterSeconds > 30) {
                throw new IllegalArgumentException("retryAfterSeconds must be between 1 and 30");
            }
        }
    }
    public record DeletionCancellationPending(int retryAfterSeconds) implements DeletionCancellationPollResult {
        public DeletionCancellationPending {
            if (retryAfterSeconds < 1 || retryAfterSeconds > 30) {
                throw new IllegalArgumentException("retryAfterSeconds must be between 1 and 30");
            }
        }
    }

    /** A completed login. The refresh token never enters this result's string representation. */
    public static final class Authenticated implements PollResult, AutoCloseable {
        private final AuthSession accessSession;
        private final SensitiveChars refreshToken;

        public Authenticated(AuthSession accessSession, char[] refreshToken) {
            this.accessSession = Objects.requireNonNull(accessSession, "accessSession");
            this.refreshToken = SensitiveChars.copyOf(refreshToken, "refreshToken");
        }

        public AuthSession accessSession() { return accessSession; }
        /** Hands the store a copy of the refresh token. */
        void storeIn(RefreshTokenStore store) { refreshToken.withCopy(store::store); }

        @Override public void close() { refreshToken.close(); }
        @Override public String toString() {
            return "Authenticated[accessSession=" + accessSession + ", refreshToken=redacted]";
        }
    }

    /** Tokens received when deletion-cancellation polling authenticates. */
    public static final class DeletionCancellationAuthenticated
            implements DeletionCancellationPollResult, AutoCloseable {
        private final SensitiveChars accessToken;
        private final SensitiveChars refreshToken;
        private final int expiresInSeconds;

        public DeletionCancellationAuthenticated(char[] accessToken, char[] refreshToken, int expiresInSeconds) {
            this.accessToken = SensitiveChars.copyOf(accessToken, "accessToken");
            this.refreshToken = SensitiveChars.copyOf(refreshToken, "refreshToken");
            if (expiresInSeconds < 1) {
                this.accessToken.close();
                this.refreshToken.close();
                throw new IllegalArgumentException("expiresInSeconds must be positive");
            }
            this.expiresInSeconds = expiresInSeconds;
        }

        /** Each call returns a fresh copy of the token. */
        char[] copyAccessToken() { return accessToken.copy(); }
        char[] copyRefreshToken() { return refreshToken.copy(); }
        int expiresInSeconds() { return expiresInSeconds; }

        @Override public void close() {
            accessToken.close();
            refreshToken.close();
        }

        @Override public String toString() {
            return "DeletionCancellationAuthenticated[accessToken=redacted, refreshToken=redacted, expiresInSeconds="
                    + expiresInSeconds + "]";
        }
    }
}
