package com.minonor.client.core;

import java.time.Clock;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

/** Enforces the client-side production authentication state machine. */
public final class ProductionAuthCoordinator implements AutoCloseable {
    private final ProductionAuthTransport transport;
    private final RefreshTokenStore refreshTokens;
    private final ProductionAuth.ClientKind clientKind;
    private final Clock clock;
    private ProductionAuth.Handoff pending;
    private Flow flow = Flow.NONE;
    private PendingReplacement replacement;
    private ProductionAuth.DeletionCancellationAuthenticated deletionCancellation;
    private LogoutAttempt logoutAttempt;
    private AuthSession session;
    private long generation;

    public ProductionAuthCoordinator(ProductionAuthTransport transport, RefreshTokenStore refreshTokens,
            ProductionAuth.ClientKind clientKind) {
        this(transport, refreshTokens, clientKind, Clock.systemUTC());
    }

    ProductionAuthCoordinator(ProductionAuthTransport transport, RefreshTokenStore refreshTokens,
            ProductionAuth.ClientKind clientKind, Clock clock) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.refreshTokens = Objects.requireNonNull(refreshTokens, "refreshTokens");
        this.clientKind = Objects.requireNonNull(clientKind, "clientKind");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    public CompletableFuture<ProductionAuth.BrowserLaunch> begin(ServerProfile server,
            ProductionAuth.Assurance assurance) {
        return begin(server, assurance, Flow.AUTHENTICATION, null);
    }

    /** Starts a sign-in that carries a desktop return context. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> begin(ServerProfile server,
            ProductionAuth.Assurance assurance, ProductionAuth.DesktopReturnContext returnContext) {
        return begin(server, assurance, Flow.AUTHENTICATION, returnContext);
    }

    /** Starts a short-lived reauthorization handoff for a social action. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginSocial(ServerProfile server,
            ProductionAuth.SocialAction action, String resourceId) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(action, "action");
        final AuthSession currentSession;
        final long requestGeneration;
        synchronized (this) {
            currentSession = session;
            if (currentSession == null) {
                return failed(new IllegalStateException("A production session is required"));
            }
            if (logoutAttempt != null || revocationPending()) {
                return failed(new IllegalStateException("Server logout is still pending"));
            }
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException("An authentication transition is still pending"));
            }
            cancelHandoffInternal();
            requestGeneration = ++generation;
        }
        return transport.startSocialReauthorization(server, currentSession, clientKind, action, resourceId)
                .thenApply(handoff -> {
                    synchronized (this) {
                        if (generation != requestGeneration) {
                            handoff.close();
                            throw new CompletionException(new IllegalStateException("Social handoff was superseded"));
                        }
                        if (!handoff.expiresAt().isAfter(clock.instant())) {
                            handoff.close();
                            throw new CompletionException(new IllegalStateException("Social handoff already expired"));
                        }
                        pending = handoff;
                        flow = Flow.SOCIAL;
                    }
                    return new ProductionAuth.BrowserLaunch(handoff.sessionId(), handoff.authorizationUrl(),
                            handoff.expiresAt());
                });
    }

    /** Starts the signed-out, mandatory-MFA account-deletion cancellation handoff. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginDeletionCancellation(ServerProfile server) {
        synchronized (this) {
            if (session != null) {
                return failed(new IllegalStateException(
                        "Account-deletion cancellation is only available while signed out"));
            }
        }
        return begin(server, ProductionAuth.Assurance.MFA, Flow.DELETION_CANCELLATION, null);
    }

    /** Starts the signed-out deletion-cancellation MFA handoff for desktop return. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginDeletionCancellation(ServerProfile server,
            ProductionAuth.DesktopReturnContext returnContext) {
        synchronized (this) {
            if (session != null) {
                return failed(new IllegalStateException(
                        "Account-deletion cancellation is only available while signed out"));
            }
        }
        return begin(server, ProductionAuth.Assurance.MFA, Flow.DELETION_CANCELLATION, returnContext);
    }

    private CompletableFuture<ProductionAuth.BrowserLaunch> begin(ServerProfile server,
            ProductionAuth.Assurance assurance, Flow nextFlow, ProductionAuth.DesktopReturnContext returnContext) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(assurance, "assurance");
        if (revocationPending()) {
            return failed(new IllegalStateException(
                    "Server logout is still pending; retry sign-out before starting a new session"));
        }
        final long requestGeneration;
        synchronized (this) {
            if (logoutAttempt != null) {
                return failed(new IllegalStateException(
                        "Server logout is still pending; retry sign-out before starting a new session"));
            }
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException("A completed authentication transition is still pending"));
            }
            cancelHandoffInternal();
            requestGeneration = ++generation;
        }
        return transport.startAuthentication(server, clientKind, assurance, returnContext).thenApply(handoff -> {
            synchronized (this) {
                if (generation != requestGeneration) {
                    handoff.close();
                    throw new CompletionException(new IllegalStateException("Authentication handoff was superseded"));
                }
                if (!handoff.expiresAt().isAfter(clock.instant())) {
                    handoff.close();
                    throw new CompletionException(new IllegalStateException("Authentication handoff already expired"));
                }
                pending = handoff;
                flow = nextFlow;
            }
            return new ProductionAuth.BrowserLaunch(handoff.sessionId(), handoff.authorizationUrl(),
                    handoff.expiresAt());
        });
    }

    public CompletableFuture<ProductionAuth.PollState> poll(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final PendingReplacement replacementHandoff;
        final ProductionAuth.Handoff nextPending;
        synchronized (this) {
            replacementHandoff = replacement;
            nextPending = replacementHandoff == null && (flow == Flow.AUTHENTICATION || flow == Flow.SOCIAL)
                    ? pending : null;
            if (replacementHandoff == null && nextPending == null) {
                return failed(new IllegalStateException("No browser authentication is pending"));
            }
        }
        if (replacementHandoff != null) {
            return finishReplacement(server, replacementHandoff);
        }
        if (!nextPending.expiresAt().isAfter(clock.instant())) {
            cancelPending();
            return failed(new IllegalStateException("Browser authentication expired"));
        }
        return transport.pollAuthentication(
                        server, nextPending.sessionId(), nextPending.copyPollSecret())
                .thenCompose(result -> acceptPoll(server, nextPending, result));
    }

    public CompletableFuture<ProductionAuth.PollState> pollDeletionCancellation(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final ProductionAuth.DeletionCancellationAuthenticated authenticated;
        final ProductionAuth.Handoff nextPending;
        synchronized (this) {
            authenticated = deletionCancellation;
            nextPending = authenticated == null ? requireHandoff(Flow.DELETION_CANCELLATION) : null;
            if (authenticated == null && nextPending == null) {
                return failed(new IllegalStateException("No account-deletion cancellation handoff is pending"));
            }
        }
        if (authenticated != null) {
            return finishDeletionCancellation(server, authenticated);
        }
        if (!nextPending.expiresAt().isAfter(clock.instant())) {
            cancelPending();
            return failed(new IllegalStateException("Browser authentication expired"));
        }
        return transport.pollAuthenticationForDeletionCancellation(
                        server, nextPending.sessionId(), nextPending.copyPollSecret())
                .thenCompose(result -> acceptDeletionCancellationPoll(server, nextPending, result));
    }

    public CompletableFuture<AuthSession> restore(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        if (revocationPending()) {
            return failed(new IllegalStateException("A server logout is pending"));
        }
        synchronized (this) {
            if (logoutAttempt != null) {
                return failed(new IllegalStateException("A server logout is pending"));
            }
            if (replacement != null || deletionCancellation != null || pending != null) {
                return failed(new IllegalStateException("An authentication transition is already pending"));
            }
        }
        Optional<char[]> token = refreshTokens.load();
        if (token.isEmpty()) {
            return failed(new IllegalStateException("No secure MinoNor session is stored"));
        }
        CompletableFuture<ProductionAuth.Authenticated> refreshed;
        try {
            refreshed = transport.refreshAuthentication(server, token.get());
        } catch (RuntimeException exception) {
            Arrays.fill(token.get(), '\0');
            throw exception;
        }
        return refreshed.thenApply(this::acceptAuthenticated)
                .whenComplete((restored, refreshError) -> {
                    if (unauthorized(refreshError)) {
                        refreshTokens.clear();
                    }
                });
    }

    public CompletableFuture<Void> logout(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final LogoutAttempt attempt;
        synchronized (this) {
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException(
                        "Complete the pending authentication transition before signing out"));
            }
            cancelHandoffInternal();
            if (logoutAttempt != null) {
                attempt = logoutAttempt;
            } else {
                try {
                    refreshTokens.markRevocationPending();
                } catch (RuntimeException exception) {
                    return failed(exception);
                }
                attempt = new LogoutAttempt(session);
                logoutAttempt = attempt;
                // Once the durable barrier exists, local presentation no longer depends on server reachability.
                session = null;
            }
        }
        if (attempt.accessSession == null) {
            return refreshLogoutAccess(server, attempt);
        }
        return revokeLogout(server, attempt);
    }

    private CompletableFuture<Void> refreshLogoutAccess(ServerProfile server, LogoutAttempt attempt) {
        final Optional<char[]> token;
        try {
            token = refreshTokens.load();
        } catch (RuntimeException exception) {
            return failed(exception);
        }
        if (token.isEmpty()) {
            completeLogout(attempt);
            return CompletableFuture.completedFuture(null);
        }
        final CompletableFuture<ProductionAuth.Authenticated> refreshed;
        try {
            refreshed = transport.refreshAuthentication(
                    server, token.orElseThrow());
        } catch (RuntimeException exception) {
            Arrays.fill(token.orElseThrow(), '\0');
            return failed(exception);
        }
        return refreshed.handle((fresh, error) -> {
            if (error != null) {
                if (unauthorized(error)) {
                    completeLogout(attempt);
                    return CompletableFuture.<Void>completedFuture(null);
                }
                return CompletableFuture.<Void>failedFuture(error);
            }
            try (fresh) {
                synchronized (this) {
                    if (logoutAttempt != attempt) {
                        return CompletableFuture.<Void>failedFuture(
                                new IllegalStateException("Server logout was superseded"));
                    }
                    fresh.storeIn(refreshTokens);
                    attempt.accessSession = fresh.accessSession();
                    attempt.accessRefreshed = true;
                }
            } catch (RuntimeException exception) {
                return CompletableFuture.<Void>failedFuture(exception);
            }
            return revokeLogout(server, attempt);
        }).thenCompose(Function.identity());
    }


    private CompletableFuture<Void> revokeLogout(ServerProfile server, LogoutAttempt attempt) {
        final Optional<char[]> token;
        try {
            token = refreshTokens.load();
        } catch (RuntimeException exception) {
            return failed(exception);
        }
        if (token.isEmpty()) {
            completeLogout(attempt);
            return CompletableFuture.completedFuture(null);
        }
        final CompletableFuture<Void> revoked;
        try {
            revoked = transport.logout(
                    server, attempt.accessSession, token.orElseThrow());
        } catch (RuntimeException exception) {
            Arrays.fill(token.orElseThrow(), '\0');
            return failed(exception);
        }
        return revoked.handle((ignored, error) -> {
            if (error == null) {
                completeLogout(attempt);
                return CompletableFuture.<Void>completedFuture(null);
            }
            final boolean refreshExpiredAccess;
            synchronized (this) {
                refreshExpiredAccess = logoutAttempt == attempt
                        && unauthorized(error) && !attempt.accessRefreshed;
                if (refreshExpiredAccess) {
                    attempt.accessSession = null;
                }
            }
            return refreshExpiredAccess
                    ? refreshLogoutAccess(server, attempt)
                    : CompletableFuture.<Void>failedFuture(error);
        }).thenCompose(Function.identity());
    }

    private void completeLogout(LogoutAttempt attempt) {
        synchronized (this) {
            if (logoutAttempt != attempt) {
                return;
            }
            // Forget the token and durable barrier only after revocation or
            // definitive server confirmation that the server token is invalid.
            refreshTokens.clear();
            logoutAttempt = null;
        }
    }

    public synchronized Optional<AuthSession> session() {
        return Optional.ofNullable(session);
    }

    public synchronized boolean pending() {
        return pending != null || replacement != null || deletionCancellation != null;
    }

    public boolean revocationPending() {
        synchronized (this) {
            if (logoutAttempt != null) {
                return true;
            }
        }
        return refreshTokens.revocationPending();
    }

    public synchronized boolean deletionCancellationPending() {
        return flow == Flow.DELETION_CANCELLATION || deletionCancellation != null;
    }

    public boolean storedSessionAvailable() {
        if (revocationPending()) {
            return false;
        }
        final Optional<char[]> token = refreshTokens.load();
        if (token.isEmpty()) {
            return false;
        }
        Arrays.fill(token.get(), '\0');
        return true;
    }

    public synchronized void cancelPending() {
        generation++;
        cancelHandoffInternal();
    }

    private void cancelHandoffInternal() {
        if (pending != null) {
            pending.close();
            pending = null;
        }
        if (replacement == null && deletionCancellation == null) {
            flow = Flow.NONE;
        }
    }

    public synchronized void clearLocalSession() {
        generation++;
        cancelHandoffInternal();
        if (replacement != null) {
            replacement.close();
            replacement = null;
        }
        if (deletionCancellation != null) {
            deletionCancellation.close();
            deletionCancellation = null;
        }
        logoutAttempt = null;
        session = null;
        flow = Flow.NONE;
        refreshTokens.clear();
    }

    @Override
    public synchronized void close() {
        generation++;
        cancelHandoffInternal();
        if (replacement != null) {
            replacement.close();
            replacement = null;
        }
        if (deletionCancellation != null) {
            deletionCancellation.close();
            deletionCancellation = null;
        }
        logoutAttempt = null;
        session = null;
        flow = Flow.NONE;
    }

    private ProductionAuth.Handoff requireHandoff(Flow expectedFlow) {
        return flow == expectedFlow ? pending : null;
    }

    private CompletableFuture<ProductionAuth.PollState> acceptPoll(
            ServerProfile server, ProductionAuth.Handoff expected, ProductionAuth.PollResult result) {
        Objects.requireNonNull(result, "result");
        synchronized (this) {
            if (pending != expected || (flow != Flow.AUTHENTICATION && flow != Flow.SOCIAL)) {
                if (result instanceof ProductionAuth.Authenticated authenticated) {
                    authenticated.close();
                }
                return failed(new IllegalStateException("Authentication handoff was superseded"));
            }
        }
        if (result instanceof ProductionAuth.Pending) {
            return CompletableFuture.completedFuture(ProductionAuth.PollState.PENDING);
        }
        ProductionAuth.Authenticated authenticated = (ProductionAuth.Authenticated) result;
        final AuthSession existing;
        synchronized (this) {
            existing = session;
            pending.close();
            pending = null;
            flow = Flow.NONE;
        }
        if (existing != null && storedSessionAvailable()) {
            PendingReplacement nextReplacement = new PendingReplacement(authenticated);
            synchronized (this) {
                replacement = nextReplacement;
                flow = Flow.AUTHENTICATION;
            }
            return finishReplacement(server, nextReplacement);
        }
        acceptAuthenticated(authenticated);
        return CompletableFuture.completedFuture(ProductionAuth.PollState.AUTHENTICATED);
    }

    private CompletableFuture<ProductionAuth.PollState> finishReplacement(
            ServerProfile server, PendingReplacement expected) {
        synchronized (this) {
            if (replacement != expected) {
                return failed(new IllegalStateException("Authentication replacement was superseded"));
            }
            if (expected.previousRevoked) {
                return commitReplacement(expected);
            }
        }
        Optional<char[]> token = refreshTokens.load();
        if (token.isEmpty()) {
            synchronized (this) {
                expected.previousRevoked = true;
            }
            return commitReplacement(expected);
        }
        final CompletableFuture<Void> revoked;
        try {
            revoked = transport.logout(
                    server, expected.authenticated.accessSession(), token.get());
        } catch (RuntimeException revocationError) {
            Arrays.fill(token.get(), '\0');
            return failed(revocationError);
        }
        return revoked.thenCompose(ignored -> {
            synchronized (this) {
                if (replacement != expected) {
                    return failed(new IllegalStateException("Authentication replacement was superseded"));
                }
                expected.previousRevoked = true;
            }
            return commitReplacement(expected);
        });
    }

    private CompletableFuture<ProductionAuth.PollState> commitReplacement(PendingReplacement expected) {
        try {
            synchronized (this) {
                if (replacement != expected) {
                    return failed(new IllegalStateException("Authentication replacement was superseded"));
                }
                expected.authenticated.storeIn(refreshTokens);
                session = expected.authenticated.accessSession();
                expected.close();
                replacement = null;
                flow = Flow.NONE;
            }
            return CompletableFuture.completedFuture(ProductionAuth.PollState.AUTHENTICATED);
        } catch (RuntimeException exception) {
            return failed(exception);
        }
    }

    private CompletableFuture<ProductionAuth.PollState> acceptDeletionCancellationPoll(
            ServerProfile server, ProductionAuth.Handoff expected,
            ProductionAuth.DeletionCancellationPollResult result) {
        Objects.requireNonNull(result, "result");
        synchronized (this) {
            if (pending != expected || flow != Flow.DELETION_CANCELLATION) {
                if (result instanceof ProductionAuth.DeletionCancellationAuthenticated authenticated) {
                    authenticated.close();
                }
                return failed(new IllegalStateException("Deletion-cancellation handoff was superseded"));
            }
        }
        if (result instanceof ProductionAuth.DeletionCancellationPending) {
            return CompletableFuture.completedFuture(ProductionAuth.PollState.PENDING);
        }
        ProductionAuth.DeletionCancellationAuthenticated authenticated =
                (ProductionAuth.DeletionCancellationAuthenticated) result;
        synchronized (this) {
            pending.close();
            pending = null;
            deletionCancellation = authenticated;
        }
        return finishDeletionCancellation(server, authenticated);
    }

    private CompletableFuture<ProductionAuth.PollState> finishDeletionCancellation(
            ServerProfile server, ProductionAuth.DeletionCancellationAuthenticated authenticated) {
        final char[] access = authenticated.copyAccessToken();
        final char[] refresh = authenticated.copyRefreshToken();
        final CompletableFuture<ProductionAuth.Authenticated> completed;
        try {
            completed = transport.completeDeletionCancellation(
                    server, access, refresh, authenticated.expiresInSeconds());
        } catch (RuntimeException exception) {
            Arrays.fill(access, '\0');
            Arrays.fill(refresh, '\0');
            return failed(exception);
        }
        return completed.thenApply(fresh -> {
            synchronized (this) {
                if (deletionCancellation != authenticated) {
                    fresh.close();
                    throw new CompletionException(
                            new IllegalStateException("Deletion-cancellation authentication was superseded"));
                }
            }
            acceptAuthenticated(fresh);
            synchronized (this) {
                authenticated.close();
                deletionCancellation = null;
                flow = Flow.NONE;
            }
            return ProductionAuth.PollState.AUTHENTICATED;
        });
    }

    private AuthSession acceptAuthenticated(ProductionAuth.Authenticated authenticated) {
        try (authenticated) {
            authenticated.storeIn(refreshTokens);
            synchronized (this) {
                session = authenticated.accessSession();
                return session;
            }
        }
    }

    private enum Flow {
        NONE, AUTHENTICATION, SOCIAL, DELETION_CANCELLATION
    }

    private static final class PendingReplacement implements AutoCloseable {
        private final ProductionAuth.Authenticated authenticated;
        private boolean previousRevoked;

        private PendingReplacement(ProductionAuth.Authenticated authenticated) {
            this.authenticated = authenticated;
        }

        @Override
        public void close() {
            authenticated.close();
        }
    }

    private static final class LogoutAttempt {
        private AuthSession accessSession;
        private boolean accessRefreshed;

        private LogoutAttempt(AuthSession accessSession) {
            this.accessSession = accessSession;
        }
    }

    private static boolean unauthorized(Throwable throwable) {
        for (Throwable cause = throwable; cause != null; cause = cause.getCause()) {
            if (cause instanceof TransportException transport && transport.statusCode() == 401) {
                return true;
            }
        }
        return false;
    }

    private static <T> CompletableFuture<T> failed(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }
}
