package com.minonor.client.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.domain.User;
import java.net.URI;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class ProductionAuthCoordinatorTest {
    private static final ServerProfile SERVER = new ServerProfile(URI.create("https://127.0.0.1:8443"));
    private final AtomicReference<Instant> now = new AtomicReference<>(Instant.parse("2026-01-02T03:04:05Z"));
    private final FakeTransport transport = new FakeTransport();
    private final FakeStore store = new FakeStore();

    private ProductionAuthCoordinator coordinator() {
        Clock clock = new Clock() {
            @Override public ZoneId getZone() { return ZoneOffset.UTC; }
            @Override public Clock withZone(ZoneId zone) { return this; }
            @Override public Instant instant() { return now.get(); }
        };
        return new ProductionAuthCoordinator(transport, store, ProductionAuth.ClientKind.DESKTOP, clock);
    }

    private ProductionAuth.Handoff handoff(String pollSecret, long lifetimeSeconds) {
        return new ProductionAuth.Handoff(UuidV7.next(), URI.create("https://127.0.0.1:8443/authorize"),
                pollSecret.toCharArray(), now.get().plusSeconds(lifetimeSeconds));
    }

    private ProductionAuth.Authenticated tokens(String bearer, String refresh) {
        return new ProductionAuth.Authenticated(new AuthSession(bearer, new User(UuidV7.next(), "Ana"),
                now.get().plusSeconds(900)), refresh.toCharArray());
    }

    /** The fakes complete synchronously, so every future must already be done (a stall fails, never hangs). */
    private static <T> T done(CompletableFuture<T> future) {
        assertTrue(future.isDone(), "operation is still pending");
        return future.join();
    }

    private static void assertFailed(String reason, CompletableFuture<?> future) {
        CompletionException error = assertThrows(CompletionException.class, () -> done(future));
        assertTrue(String.valueOf(error.getCause().getMessage()).contains(reason), error.getCause().toString());
    }

    @Test
    void signInRestoreAndLogout() {
        var auth = coordinator();
        var launch = auth.begin(SERVER, ProductionAuth.Assurance.BASELINE);
        var handoff = handoff("poll-1", 300);
        transport.starts.get(0).complete(handoff);
        assertEquals(handoff.sessionId(), done(launch).sessionId());
        var first = auth.poll(SERVER);
        transport.polls.get(0).complete(new ProductionAuth.Pending(2));
        assertEquals(ProductionAuth.PollState.PENDING, done(first));
        var second = auth.poll(SERVER);
        transport.polls.get(1).complete(tokens("access-1", "refresh-1"));
        assertEquals(ProductionAuth.PollState.AUTHENTICATED, done(second));
        assertEquals("access-1", auth.session().orElseThrow().bearerToken());
        assertEquals("refresh-1", store.value());

        var restarted = coordinator();
        var restored = restarted.restore(SERVER);
        transport.refreshes.get(0).complete(tokens("access-2", "refresh-2"));
        assertEquals("access-2", done(restored).bearerToken());
        assertEquals("refresh-2", store.value());

        var logout = restarted.logout(SERVER);
        assertTrue(restarted.revocationPending() && store.revocation);
        assertTrue(restarted.session().isEmpty());
        transport.logouts.get(0).complete(null);
        done(logout);
        assertFalse(restarted.revocationPending());
        assertNull(store.value());
        assertEquals(List.of("start desktop baseline", "poll poll-1", "poll poll-1", "refresh refresh-1",
                "logout access-2 refresh-2"), transport.calls);
    }

    @Test
    void revocationBarrierHoldsUntilTheServerConfirms() {
        store.token = "refresh-1".toCharArray();
        var auth = coordinator();
        auth.restore(SERVER);
        transport.refreshes.get(0).complete(tokens("access-1", "refresh-2"));
        var logout = auth.logout(SERVER);
        transport.logouts.get(0).completeExceptionally(new TransportException(401, "unauthorized", "expired", null));
        transport.refreshes.get(1).complete(tokens("access-2", "refresh-3"));
        transport.logouts.get(1).completeExceptionally(new TransportException(503, "unavailable", "down", null));
        assertFailed("down", logout);
        assertTrue(auth.revocationPending());
        assertFalse(auth.storedSessionAvailable());

        var restarted = coordinator();
        assertTrue(restarted.revocationPending());
        assertFailed("logout is pending", restarted.restore(SERVER));
        assertFailed("logout is still pending", restarted.begin(SERVER, ProductionAuth.Assurance.BASELINE));
        var retry = restarted.logout(SERVER);
        transport.refreshes.get(2).complete(tokens("access-3", "refresh-4"));
        assertTrue(restarted.revocationPending());
        transport.logouts.get(2).complete(null);
        done(retry);
        assertFalse(restarted.revocationPending());
        assertNull(store.value());
        assertEquals(List.of("refresh refresh-1", "logout access-1 refresh-2", "refresh refresh-2",
                "logout access-2 refresh-3", "refresh refresh-3", "logout access-3 refresh-4"), transport.calls);

        store.token = "refresh-5".toCharArray();
        var rejected = restarted.restore(SERVER);
        transport.refreshes.get(3).completeExceptionally(new TransportException(401, "unauthorized", "revoked", null));
        assertFailed("revoked", rejected);
        assertNull(store.value());
    }

    @Test
    void signingInAgainRevokesThePreviousCredentialBeforeReplacingIt() {
        store.token = "refresh-1".toCharArray();
        var auth = coordinator();
        auth.restore(SERVER);
        transport.refreshes.get(0).complete(tokens("access-1", "refresh-2"));
        auth.begin(SERVER, ProductionAuth.Assurance.MFA);
        transport.starts.get(0).complete(handoff("poll-1", 300));
        var poll = auth.poll(SERVER);
        transport.polls.get(0).complete(tokens("access-new", "refresh-new"));
        assertFalse(poll.isDone());
        assertEquals("refresh-2", store.value());
        assertEquals("access-1", auth.session().orElseThrow().bearerToken());
        assertFailed("transition", auth.logout(SERVER));
        transport.logouts.get(0).complete(null);
        assertEquals(ProductionAuth.PollState.AUTHENTICATED, done(poll));
        assertEquals("refresh-new", store.value());
        assertEquals("access-new", auth.session().orElseThrow().bearerToken());
        assertEquals("logout access-new refresh-2", transport.calls.get(transport.calls.size() - 1));
    }

    @Test
    void expiredOrSupersededHandoffsAreRefused() {
        var auth = coordinator();
        var stale = auth.begin(SERVER, ProductionAuth.Assurance.BASELINE);
        var current = auth.begin(SERVER, ProductionAuth.Assurance.BASELINE);
        var staleHandoff = handoff("old", 300);
        transport.starts.get(0).complete(staleHandoff);
        assertFailed("superseded", stale);
        assertThrows(IllegalStateException.class, staleHandoff::copyPollSecret);
        transport.starts.get(1).complete(handoff("new", 300));
        done(current);

        var inFlight = auth.poll(SERVER);
        auth.cancelPending();
        var late = tokens("access-1", "refresh-1");
        transport.polls.get(0).complete(late);
        assertFailed("superseded", inFlight);
        assertThrows(IllegalStateException.class, () -> late.storeIn(store));
        assertNull(store.value());
        assertTrue(auth.session().isEmpty());
        assertFailed("No browser authentication", auth.poll(SERVER));

        var expiring = auth.begin(SERVER, ProductionAuth.Assurance.BASELINE);
        transport.starts.get(2).complete(handoff("soon", 60));
        done(expiring);
        now.set(now.get().plusSeconds(60));
        assertFailed("expired", auth.poll(SERVER));
        assertFalse(auth.pending());
        var alreadyExpired = auth.begin(SERVER, ProductionAuth.Assurance.BASELINE);
        transport.starts.get(3).complete(handoff("past", 0));
        assertFailed("already expired", alreadyExpired);
        assertEquals(1, transport.polls.size());
    }

    @Test
    void secretsStayRedactedAndServersRequireHttps() {
        var session = new AuthSession("bearer-secret", new User(UuidV7.next(), "Ana"), now.get());
        var chars = SensitiveChars.copyOf("chars-secret".toCharArray(), "value");
        String printed = String.join(" ", session.toString(), chars.toString(),
                new ProductionAuth.Authenticated(session, "refresh-secret".toCharArray()).toString(),
                new ProductionAuth.Handoff(UuidV7.next(), URI.create("https://127.0.0.1/a?code=url-secret"),
                        "poll-secret".toCharArray(), now.get()).toString(),
                new ProductionAuth.BrowserLaunch(UuidV7.next(), URI.create("https://127.0.0.1/a?code=url-secret"),
                        now.get()).toString(),
                new ProductionAuth.DeletionCancellationAuthenticated("access-secret".toCharArray(),
                        "refresh-secret".toCharArray(), 60).toString(),
                new ProductionAuth.DesktopReturnContext(49_152, "nonce".repeat(9)).toString());
        for (String secret : List.of("bearer-secret", "chars-secret", "refresh-secret", "url-secret",
                "poll-secret", "access-secret", "nonce")) {
            assertFalse(printed.contains(secret), secret);
        }
        assertTrue(printed.contains("Ana"));

        char[][] lent = new char[1][];
        assertThrows(IllegalStateException.class, () -> chars.withCopy(copy -> {
            lent[0] = copy;
            throw new IllegalStateException("callback failed");
        }));
        assertArrayEquals(new char[12], lent[0]);
        chars.close();
        assertTrue(chars.destroyed());
        assertThrows(IllegalStateException.class, chars::copy);

        assertThrows(IllegalArgumentException.class, () -> new ServerProfile(URI.create("http://127.0.0.1")));
        var server = new ServerProfile(URI.create("https://127.0.0.1:8443/"));
        assertEquals(URI.create("https://127.0.0.1:8443/api/v1/auth/logout"), server.api("/auth/logout"));
        assertEquals(URI.create("https://127.0.0.1:8443/api/v2/me"), server.apiV2("/me"));
    }

    private static final class FakeTransport implements ProductionAuthTransport {
        final List<CompletableFuture<ProductionAuth.Handoff>> starts = new ArrayList<>();
        final List<CompletableFuture<ProductionAuth.PollResult>> polls = new ArrayList<>();
        final List<CompletableFuture<ProductionAuth.Authenticated>> refreshes = new ArrayList<>();
        final List<CompletableFuture<Void>> logouts = new ArrayList<>();
        final List<String> calls = new ArrayList<>();

        private static <T> CompletableFuture<T> next(List<CompletableFuture<T>> futures) {
            CompletableFuture<T> future = new CompletableFuture<>();
            futures.add(future);
            return future;
        }

        @Override
        public CompletableFuture<ProductionAuth.Handoff> startAuthentication(ServerProfile server,
                ProductionAuth.ClientKind client, ProductionAuth.Assurance assurance) {
            calls.add("start " + client.wireValue() + " " + assurance.wireValue());
            return next(starts);
        }

        @Override
        public CompletableFuture<ProductionAuth.PollResult> pollAuthentication(ServerProfile server,
                UUID sessionId, char[] pollSecret) {
            calls.add("poll " + new String(pollSecret));
            return next(polls);
        }

        @Override
        public CompletableFuture<ProductionAuth.Authenticated> refreshAuthentication(ServerProfile server,
                char[] refreshToken) {
            calls.add("refresh " + new String(refreshToken));
            return next(refreshes);
        }

        @Override
        public CompletableFuture<Void> logout(ServerProfile server, AuthSession session, char[] refreshToken) {
            calls.add("logout " + session.bearerToken() + " " + new String(refreshToken));
            return next(logouts);
        }

        @Override
        public CompletableFuture<ProductionAuth.Handoff> startSocialReauthorization(ServerProfile server,
                AuthSession session, ProductionAuth.ClientKind client, ProductionAuth.SocialAction action,
                String playerHandle) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompletableFuture<ProductionAuth.DeletionCancellationPollResult>
                pollAuthenticationForDeletionCancellation(ServerProfile server, UUID sessionId, char[] pollSecret) {
            throw new UnsupportedOperationException();
        }

        @Override
        public CompletableFuture<ProductionAuth.Authenticated> completeDeletionCancellation(ServerProfile server,
                char[] accessToken, char[] refreshToken, int expiresInSeconds) {
            throw new UnsupportedOperationException();
        }
    }

    /** Keeps the refresh token and the revocation flag together; clear() drops both, as a store file would. */
    private static final class FakeStore implements RefreshTokenStore {
        char[] token;
        boolean revocation;

        @Override public void store(char[] value) { token = value.clone(); }
        @Override public Optional<char[]> load() { return Optional.ofNullable(token).map(char[]::clone); }
        @Override public void markRevocationPending() { revocation = true; }
        @Override public boolean revocationPending() { return revocation; }
        @Override public void clearRevocationPending() { revocation = false; }
        @Override public void clear() {
            token = null;
            revocation = false;
        }

        String value() { return token == null ? null : new String(token); }
    }
}
