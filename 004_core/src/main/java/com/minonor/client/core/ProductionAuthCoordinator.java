/*
 * Drives browser sign-in, desktop social reauthorization, account-deletion cancellation, session
 * restore and server logout through a ProductionAuthTransport, keeping the refresh credential in a
 * RefreshTokenStore. Every mutable field is guarded by this object's lock, but transport calls run
 * outside it, so each asynchronous continuation re-checks the generation counter or the identity
 * of pending, replacement, deletionCancellation or logoutAttempt before changing anything. A begin
 * call installs a handoff that a later poll consumes. A new sign-in over an existing session
 * becomes a PendingReplacement that is committed only after the old refresh token is revoked.
 * Logout is tracked by a LogoutAttempt that blocks new flows until the server revocation completes
 * or the token turns out to be unauthorized.
 */
package com.minonor.client.core;

import java.time.Clock;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/** Owns browser-handoff state and rotates the stored refresh credential only after a fresh authentication succeeds. */
public final class ProductionAuthCoordinator implements AutoCloseable {
    private final ProductionAuthTransport transport;
    private final RefreshTokenStore refreshTokens;
    private final ProductionAuth.ClientKind clientKind;
    private final Clock clock;
    /**
     * Records which kind of browser handoff pending belongs to; AUTHENTICATION also stays set
     * while a replacement awaits revocation or commit, and DELETION_CANCELLATION while its
     * credentials await completion.
     */
    private enum Flow { NONE, AUTHENTICATION, SOCIAL, DELETION_CANCELLATION }
    /**
     * The handoff returned by the transport, owned here and closed whenever it is cancelled,
     * superseded or consumed by a successful poll.
     */
    private ProductionAuth.Handoff pending;
    private Flow flow = Flow.NONE;
    /**
     * A completed sign-in held back until the previous refresh token is revoked; while non-null,
     * begin, beginSocial and logout are refused and poll resumes it instead of polling the server.
     */
    private PendingReplacement replacement;
    /**
     * Credentials from an authenticated deletion-cancellation poll, kept until completion succeeds
     * so a failed completion can be retried by polling again.
     */
    private ProductionAuth.DeletionCancellationAuthenticated deletionCancellation;
    /**
     * Non-null from the first logout call until completeLogout; it blocks begin and restore, and
     * repeated logout calls reuse it to retry the server step.
     */
    private LogoutAttempt logoutAttempt;
    private AuthSession session;
    /**
     * Bumped by each begin, cancelPending, clearLocalSession and close; a begin continuation
     * compares it with the value it captured, e.g. begin captures 5, cancelPending makes it 6, and
     * the handoff arriving afterwards is closed and rejected.
     */
    private long generation;

    public ProductionAuthCoordinator(ProductionAuthTransport transport, RefreshTokenStore refreshTokens, ProductionAuth.ClientKind clientKind) {
        // Uses the UTC system clock for handoff expiry checks; the package-private constructor
        // lets the clock be injected.
        this(transport, refreshTokens, clientKind, Clock.systemUTC());
    }

    ProductionAuthCoordinator(ProductionAuthTransport transport, RefreshTokenStore refreshTokens, ProductionAuth.ClientKind clientKind, Clock clock) {
        this.transport = Objects.requireNonNull(transport, "transport");
        this.refreshTokens = Objects.requireNonNull(refreshTokens, "refreshTokens");
        this.clientKind = Objects.requireNonNull(clientKind, "clientKind");
        this.clock = Objects.requireNonNull(clock, "clock");
    }

    /**
     * Starts an account sign-in while preserving the established session.  Successful poll retains the old session until
     * the replacement is accepted and its server revocation succeeds; rejection/expiry leaves the old credential intact.
     */
    public CompletableFuture<ProductionAuth.BrowserLaunch> begin(ServerProfile server, ProductionAuth.Assurance assurance) {
        // Delegates with the AUTHENTICATION flow and no desktop return context.
        return begin(server, assurance, Flow.AUTHENTICATION, null);
    }

    public CompletableFuture<ProductionAuth.BrowserLaunch> begin(
            ServerProfile server,
            ProductionAuth.Assurance assurance,
            ProductionAuth.DesktopReturnContext returnContext) {
        return begin(server, assurance, Flow.AUTHENTICATION, returnContext);
    }

    /** Starts a desktop social confirmation using the established session to bind the browser handoff. */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginSocial(
            ServerProfile server,
            ProductionAuth.SocialAction action,
            String playerHandle) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(action, "action");
        final AuthSession currentSession;
        final long attempt;
        // The state checks and the generation bump happen under one lock so that two concurrent
        // begins cannot both consider themselves current.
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
            // Closes any earlier handoff so at most one browser flow is pending at a time.
            cancelHandoffInternal();
            attempt = ++generation;
        }
        return transport.startSocialReauthorization(
                server,
                currentSession,
                clientKind,
                action,
                playerHandle).thenApply(handoff -> {
            synchronized (this) {
                // A later begin, cancelPending, clearLocalSession or close has changed the
                // generation, so this handoff is closed rather than retained and the future fails.
                if (generation != attempt) {
                    handoff.close();
                    throw new CompletionException(new IllegalStateException("Social handoff was superseded"));
                }
                // The expiry must lie strictly after now; a handoff expiring exactly at the
                // current instant counts as expired.
                if (!handoff.expiresAt().isAfter(clock.instant())) {
                    handoff.close();
                    throw new CompletionException(new IllegalStateException("Social handoff already expired"));
                }
                // Installing the handoff under SOCIAL lets poll accept it alongside ordinary
                // sign-in handoffs.
                pending = handoff;
                flow = Flow.SOCIAL;
            }
            return new ProductionAuth.BrowserLaunch(
                    handoff.sessionId(),
                    handoff.authorizationUrl(),
                    handoff.expiresAt());
        });
    }

    /**
     * Starts account-deletion cancellation only while no established session exists.
     */
    public CompletableFuture<ProductionAuth.BrowserLaunch> beginDeletionCancellation(ServerProfile server) {
        // Deletion cancellation is allowed only while signed out, and the shared begin is always
        // called with MFA assurance.
        synchronized (this) {
            if (session != null) {
                return failed(new IllegalStateException(
                        "Account-deletion cancellation is only available while signed out"));
            }
        }
        return begin(server, ProductionAuth.Assurance.MFA, Flow.DELETION_CANCELLATION, null);
    }

    public CompletableFuture<ProductionAuth.BrowserLaunch> beginDeletionCancellation(
            ServerProfile server,
            ProductionAuth.DesktopReturnContext returnContext) {
        synchronized (this) {
            if (session != null) {
                return failed(new IllegalStateException(
                        "Account-deletion cancellation is only available while signed out"));
            }
        }
        return begin(server, ProductionAuth.Assurance.MFA, Flow.DELETION_CANCELLATION, returnContext);
    }

    /**
     * Shared by sign-in and deletion cancellation; requestedFlow is recorded with the handoff so
     * poll and pollDeletionCancellation each accept only their own kind.
     */
    private CompletableFuture<ProductionAuth.BrowserLaunch> begin(
            ServerProfile server,
            ProductionAuth.Assurance assurance,
            Flow requestedFlow,
            ProductionAuth.DesktopReturnContext returnContext) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(assurance, "assurance");
        // Checked before taking the lock because revocationPending may consult the token store;
        // the field check inside the lock repeats part of it atomically with the generation bump.
        if (revocationPending()) {
            return failed(new IllegalStateException(
                    "Server logout is still pending; retry sign-out before starting a new session"));
        }
        final long attempt;
        synchronized (this) {
            if (logoutAttempt != null) {
                return failed(new IllegalStateException(
                        "Server logout is still pending; retry sign-out before starting a new session"));
            }
            // A finished authentication still awaiting revocation or deletion completion must be
            // finished through the matching poll before another flow can start.
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException("A completed authentication transition is still pending"));
            }
            cancelHandoffInternal();
            attempt = ++generation;
        }
        return transport.startAuthentication(server, clientKind, assurance, returnContext).thenApply(handoff -> {
            synchronized (this) {
                if (generation != attempt) {
                    handoff.close();
                    throw new CompletionException(new IllegalStateException("Authentication handoff was superseded"));
                }
                if (!handoff.expiresAt().isAfter(clock.instant())) {
                    handoff.close();
                    throw new CompletionException(new IllegalStateException("Authentication handoff already expired"));
                }
                pending = handoff;
                flow = requestedFlow;
            }
            return new ProductionAuth.BrowserLaunch(handoff.sessionId(), handoff.authorizationUrl(), handoff.expiresAt());
        });
    }

    /**
     * When a replacement exists, poll resumes its revocation and commit instead of polling the
     * server, so a failed revocation is retried simply by polling again; otherwise it polls the
     * AUTHENTICATION or SOCIAL handoff.
     */
    public CompletableFuture<ProductionAuth.PollState> poll(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final PendingReplacement currentReplacement;
        final ProductionAuth.Handoff handoff;
        synchronized (this) {
            currentReplacement = replacement;
            if (currentReplacement != null) {
                handoff = null;
            } else {
            // A deletion-cancellation handoff is not accepted here; it has its own poll method.
            handoff = flow == Flow.AUTHENTICATION || flow == Flow.SOCIAL ? pending : null;
            if (handoff == null) return failed(new IllegalStateException("No browser authentication is pending"));
        }
        }
        if (currentReplacement != null) {
            return finishReplacement(server, currentReplacement);
        }
        // An expired handoff is discarded through cancelPending, which also bumps the generation.
        if (!handoff.expiresAt().isAfter(clock.instant())) {
            cancelPending();
            return failed(new IllegalStateException("Browser authentication expired"));
        }
        // The captured handoff is passed on so acceptPoll can confirm it is still the pending one
        // when the result arrives.
        return transport.pollAuthentication(server, handoff.sessionId(), handoff.copyPollSecret())
                .thenCompose(result -> acceptPoll(server, handoff, result));
    }

    /** Polls the separate account-deletion-cancellation handoff and completes the cancellation once it is authenticated. */
    public CompletableFuture<ProductionAuth.PollState> pollDeletionCancellation(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final ProductionAuth.DeletionCancellationAuthenticated credentials;
        final ProductionAuth.Handoff handoff;
        synchronized (this) {
            // Existing credentials mean an earlier poll authenticated but completion failed;
            // completion is retried without polling the server again.
            credentials = deletionCancellation;
            if (credentials != null) {
                handoff = null;
            } else {
                handoff = requireHandoff(Flow.DELETION_CANCELLATION);
                if (handoff == null) {
                    return failed(new IllegalStateException(
                            "No account-deletion cancellation handoff is pending"));
                }
            }
        }
        if (credentials != null) {
            return finishDeletionCancellation(server, credentials);
        }
        if (!handoff.expiresAt().isAfter(clock.instant())) {
            cancelPending();
            return failed(new IllegalStateException("Browser authentication expired"));
        }
        return transport.pollAuthenticationForDeletionCancellation(
                        server,
                        handoff.sessionId(),
                        handoff.copyPollSecret())
                .thenCompose(result -> acceptDeletionCancellationPoll(server, handoff, result));
    }

    public CompletableFuture<AuthSession> restore(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        // Restore refuses to run while a logout is pending or any handoff or transition exists,
        // because it would overwrite the session those flows depend on.
        if (revocationPending()) {
            return failed(new IllegalStateException("A server logout is pending"));
        }
        synchronized (this) {
            if (logoutAttempt != null) return failed(new IllegalStateException("A server logout is pending"));
            if (replacement != null || deletionCancellation != null || pending != null) {
                return failed(new IllegalStateException("An authentication transition is already pending"));
            }
        }
        Optional<char[]> stored = refreshTokens.load();
        if (stored.isEmpty()) {
            return failed(new IllegalStateException("No secure MinoNor session is stored"));
        }
        char[] token = stored.get();
        final CompletableFuture<ProductionAuth.Authenticated> operation;
        try {
            // The token array is zeroed here only if the transport throws synchronously; otherwise
            // it is handed to the transport.
            operation = transport.refreshAuthentication(server, token);
        } catch (RuntimeException error) {
            Arrays.fill(token, '\0');
            throw error;
        }
        return operation
                .thenApply(this::acceptAuthenticated)
                .whenComplete((ignored, error) -> {
                    // A 401 anywhere in the cause chain clears the stored token so
                    // storedSessionAvailable reports false; other failures keep it for a later
                    // retry.
                    if (unauthorized(error)) refreshTokens.clear();
                });
    }

    public CompletableFuture<Void> logout(ServerProfile server) {
        Objects.requireNonNull(server, "server");
        final LogoutAttempt attempt;
        synchronized (this) {
            // Logout is refused mid-transition because those flows still hold credentials that
            // would be left unrevoked.
            if (replacement != null || deletionCancellation != null) {
                return failed(new IllegalStateException("Complete the pending authentication transition before signing out"));
            }
            cancelHandoffInternal();
            if (logoutAttempt != null) {
                attempt = logoutAttempt;
            } else {
                try {
                    // The store is marked revocation-pending before the session is dropped; if
                    // marking throws, the future fails and the session and state stay as they
                    // were.
                    refreshTokens.markRevocationPending();
                } catch (RuntimeException error) {
                    return failed(error);
                }
                attempt = new LogoutAttempt(session);
                logoutAttempt = attempt;
                session = null;
            }
        }
        // Without an access session, for example when signing out from a stored token only or
        // after a 401 reset, a fresh access session is obtained first.
        return attempt.accessSession == null
                ? refreshLogoutAccess(server, attempt)
                : revokeLogout(server, attempt);
    }

    /**
     * Exchanges the stored refresh token for a fresh access session, stores the rotated refresh
     * token, then revokes; an empty store or a 401 on refresh means there is nothing left to
     * revoke, so logout completes locally.
     */
    private CompletableFuture<Void> refreshLogoutAccess(
            ServerProfile server,
            LogoutAttempt attempt) {
        final Optional<char[]> stored;
        try {
            stored = refreshTokens.load();
        } catch (RuntimeException error) {
            return failed(error);
        }
        if (stored.isEmpty()) {
            completeLogout(attempt);
            return CompletableFuture.completedFuture(null);
        }
        char[] token = stored.get();
        final CompletableFuture<ProductionAuth.Authenticated> operation;
        try {
            operation = transport.refreshAuthentication(server, token);
        } catch (RuntimeException error) {
            Arrays.fill(token, '\0');
            return failed(error);
        }
        return operation.handle((authenticated, error) -> {
            if (error != null) {
                if (unauthorized(error)) {
                    completeLogout(attempt);
                    return CompletableFuture.<Void>completedFuture(null);
                }
                return this.<Void>failed(error);
            }
            // The try-with-resources closes the authenticated result after its refresh token has
            // been stored.
            try (authenticated) {
                synchronized (this) {
                    // A clearLocalSession or close in the meantime has dropped this attempt, so
                    // its outcome must not touch the store.
                    if (logoutAttempt != attempt) {
                        return this.<Void>failed(
                                new IllegalStateException("Server logout was superseded"));
                    }
                    // The rotated refresh token is stored before revocation so revokeLogout loads
                    // and revokes the new one rather than the spent one.
                    authenticated.storeIn(refreshTokens);
                    attempt.accessSession = authenticated.accessSession();
                    attempt.accessRefreshed = true;
                }
            } catch (RuntimeException storageError) {
                return this.<Void>failed(storageError);
            }
            return revokeLogout(server, attempt);
        }).thenCompose(value -> value);
    }

    /**
     * Sends the current access session and stored refresh token to the server; success or an empty
     * store completes the logout.
     */
    private CompletableFuture<Void> revokeLogout(ServerProfile server, LogoutAttempt attempt) {
        final Optional<char[]> stored;
        try {
            stored = refreshTokens.load();
        } catch (RuntimeException error) {
            return failed(error);
        }
        if (stored.isEmpty()) {
            completeLogout(attempt);
            return CompletableFuture.completedFuture(null);
        }
        char[] token = stored.get();
        final CompletableFuture<Void> operation;
        try {
            operation = transport.logout(server, attempt.accessSession, token);
        } catch (RuntimeException error) {
            Arrays.fill(token, '\0');
            return failed(error);
        }
        return operation.handle((ignored, error) -> {
            if (error == null) {
                completeLogout(attempt);
                return CompletableFuture.<Void>completedFuture(null);
            }
            // One retry only: a 401 before any refresh in this attempt drops the access session
            // and goes through refreshLogoutAccess, e.g. stale access gives 401, refresh, logout
            // again, and a second 401 fails because accessRefreshed is now true.
            boolean retryWithFreshAccess = false;
            synchronized (this) {
                if (logoutAttempt == attempt
                        && unauthorized(error)
                        && !attempt.accessRefreshed) {
                    attempt.accessSession = null;
                    retryWithFreshAccess = true;
                }
            }
            return retryWithFreshAccess
                    ? refreshLogoutAccess(server, attempt)
                    : this.<Void>failed(error);
        }).thenCompose(value -> value);
    }

    private void completeLogout(LogoutAttempt attempt) {
        synchronized (this) {
            // Only the current attempt may clear the store, so a superseded attempt finishing late
            // leaves newer state alone.
            if (logoutAttempt != attempt) return;
            refreshTokens.clear();
            logoutAttempt = null;
        }
    }

    public synchronized Optional<AuthSession> session() {
        return Optional.ofNullable(session);
    }

    public synchronized boolean pending() {
        // True while a browser handoff, a held replacement or held deletion-cancellation
        // credentials exist.
        return pending != null || replacement != null || deletionCancellation != null;
    }

    public boolean revocationPending() {
        synchronized (this) {
            // The lock is released before asking the store, so the store call never runs under
            // this object's lock.
            if (logoutAttempt != null) return true;
        }
        return refreshTokens.revocationPending();
    }

    public synchronized boolean deletionCancellationPending() {
        return flow == Flow.DELETION_CANCELLATION || deletionCancellation != null;
    }

    public boolean storedSessionAvailable() {
        if (revocationPending()) return false;
        // The token is loaded only to test its presence, and the returned array is zeroed straight
        // away.
        Optional<char[]> stored = refreshTokens.load();
        if (stored.isEmpty()) return false;
        Arrays.fill(stored.get(), '\0');
        return true;
    }

    public synchronized void cancelPending() {
        // Bumping the generation makes any in-flight begin discard its handoff; a held replacement
        // or deletion cancellation is not touched.
        generation++;
        cancelHandoffInternal();
    }

    private void cancelHandoffInternal() {
        if (pending != null) {
            pending.close();
            pending = null;
        }
        // Flow is kept when a replacement or deletion cancellation remains, since it still
        // describes that unfinished transition.
        if (replacement == null && deletionCancellation == null) flow = Flow.NONE;
    }

    /**
     * Drops all in-memory state, including any logout attempt, and clears the stored token without
     * contacting the server.
     */
    public synchronized void clearLocalSession() {
        generation++;
        cancelHandoffInternal();
        if (replacement != null) replacement.close();
        replacement = null;
        if (deletionCancellation != null) deletionCancellation.close();
        deletionCancellation = null;
        logoutAttempt = null;
        session = null;
        flow = Flow.NONE;
        refreshTokens.clear();
    }

    /**
     * Releases in-memory credentials like clearLocalSession but leaves the stored refresh token in
     * place, so restore can use it later.
     */
    @Override public synchronized void close() {
        generation++;
        cancelHandoffInternal();
        if (replacement != null) replacement.close();
        replacement = null;
        if (deletionCancellation != null) deletionCancellation.close();
        deletionCancellation = null;
        logoutAttempt = null;
        session = null;
        flow = Flow.NONE;
    }

    private ProductionAuth.Handoff requireHandoff(Flow expectedFlow) {
        return flow == expectedFlow ? pending : null;
    }

    private CompletableFuture<ProductionAuth.PollState> acceptPoll(
            ServerProfile server,
            ProductionAuth.Handoff expected,
            ProductionAuth.PollResult result) {
        Objects.requireNonNull(result, "result");
        synchronized (this) {
            // The handoff may have been cancelled or replaced while the poll was in flight; an
            // authenticated result is closed so its credentials are not kept.
            if (pending != expected
                    || (flow != Flow.AUTHENTICATION && flow != Flow.SOCIAL)) {
                if (result instanceof ProductionAuth.Authenticated authenticated) authenticated.close();
                return failed(new IllegalStateException("Authentication handoff was superseded"));
            }
        }
        // A pending result leaves the handoff installed for the next poll.
        if (result instanceof ProductionAuth.Pending) {
            return CompletableFuture.completedFuture(ProductionAuth.PollState.PENDING);
        }

        ProductionAuth.Authenticated authenticated = (ProductionAuth.Authenticated) result;
        final AuthSession previous;
        synchronized (this) {
            previous = session;
            // Once authenticated, the handoff is consumed and closed whichever path follows.
            pending.close();
            pending = null;
            flow = Flow.NONE;
        }
        // With an established session and a stored token, the new credential is held until the old
        // token is revoked; otherwise it is accepted directly, overwriting the store.
        if (previous != null && storedSessionAvailable()) {
            PendingReplacement next = new PendingReplacement(authenticated);
            synchronized (this) {
                replacement = next;
                // Flow goes back to AUTHENTICATION so cancelHandoffInternal keeps it and poll
                // resumes the replacement.
                flow = Flow.AUTHENTICATION;
            }
            return finishReplacement(server, next);
        }
        acceptAuthenticated(authenticated);
        return CompletableFuture.completedFuture(ProductionAuth.PollState.AUTHENTICATED);
    }

    /**
     * previousRevoked lets a retry skip revocation when only the commit failed; an empty store
     * means there is no previous token to revoke.
     */
    private CompletableFuture<ProductionAuth.PollState> finishReplacement(ServerProfile server, PendingReplacement expected) {
        synchronized (this) {
            if (replacement != expected) return failed(new IllegalStateException("Authentication replacement was superseded"));
            if (expected.previousRevoked) return commitReplacement(expected);
        }
        Optional<char[]> stored = refreshTokens.load();
        if (stored.isEmpty()) {
            synchronized (this) { expected.previousRevoked = true; }
            return commitReplacement(expected);
        }
        char[] previousRefresh = stored.get();
        final CompletableFuture<Void> revocation;
        try {
            // The old refresh token is revoked using the new access session; the array is zeroed
            // here only on a synchronous throw.
            revocation = transport.logout(server, expected.authenticated.accessSession(), previousRefresh);
        } catch (RuntimeException error) {
            Arrays.fill(previousRefresh, '\0');
            return failed(error);
        }
        // A revocation failure fails the future and leaves the replacement in place, so the next
        // poll retries it.
        return revocation.thenCompose(ignored -> {
            synchronized (this) {
                if (replacement != expected) {
                    return failed(new IllegalStateException("Authentication replacement was superseded"));
                }
                expected.previousRevoked = true;
            }
            return commitReplacement(expected);
        });
    }

    /**
     * If storeIn throws, the replacement stays held with previousRevoked set, so the next poll
     * retries only the commit.
     */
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
        } catch (RuntimeException error) {
            return failed(error);
        }
    }

    private CompletableFuture<ProductionAuth.PollState> acceptDeletionCancellationPoll(
            ServerProfile server,
            ProductionAuth.Handoff expected,
            ProductionAuth.DeletionCancellationPollResult result) {
        Objects.requireNonNull(result, "result");
        synchronized (this) {
            // Same supersession check as acceptPoll, limited to the deletion-cancellation flow.
            if (pending != expected || flow != Flow.DELETION_CANCELLATION) {
                if (result instanceof ProductionAuth.DeletionCancellationAuthenticated authenticated) {
                    authenticated.close();
                }
                return failed(new IllegalStateException(
                        "Deletion-cancellation handoff was superseded"));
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
            // Flow stays DELETION_CANCELLATION and the credentials are kept, so a failed
            // completion is retried by pollDeletionCancellation.
            deletionCancellation = authenticated;
        }
        return finishDeletionCancellation(server, authenticated);
    }

    private CompletableFuture<ProductionAuth.PollState> finishDeletionCancellation(
            ServerProfile server,
            ProductionAuth.DeletionCancellationAuthenticated expected) {
        // Copies are handed to the transport; they are zeroed here only if it throws
        // synchronously.
        char[] access = expected.copyAccessToken();
        char[] refresh = expected.copyRefreshToken();
        final CompletableFuture<ProductionAuth.Authenticated> operation;
        try {
            operation = transport.completeDeletionCancellation(
                    server,
                    access,
                    refresh,
                    expected.expiresInSeconds());
        } catch (RuntimeException error) {
            Arrays.fill(access, '\0');
            Arrays.fill(refresh, '\0');
            return failed(error);
        }
        return operation.thenApply(authenticated -> {
            synchronized (this) {
                // clearLocalSession or close may have dropped these credentials while completion
                // was in flight, so the new session is discarded.
                if (deletionCancellation != expected) {
                    authenticated.close();
                    throw new CompletionException(new IllegalStateException(
                            "Deletion-cancellation authentication was superseded"));
                }
            }
            // First let acceptAuthenticated publish the durable normal session.
            // Only after that successful handoff does the temporary credential clear.
            acceptAuthenticated(authenticated);
            synchronized (this) {
                expected.close();
                deletionCancellation = null;
                flow = Flow.NONE;
            }
            return ProductionAuth.PollState.AUTHENTICATED;
        });
    }

    /**
     * Stores the refresh token and then publishes the session; the result is closed on every path,
     * and if storing throws the session is left unchanged.
     */
    private AuthSession acceptAuthenticated(ProductionAuth.Authenticated authenticated) {
        try (authenticated) {
            authenticated.storeIn(refreshTokens);
            synchronized (this) {
                session = authenticated.accessSession();
                return session;
            }
        }
    }

    private static boolean unauthorized(Throwable error) {
        // Walks the cause chain because futures wrap failures, e.g. a CompletionException around a
        // TransportException with status 401 yields true.
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (current instanceof TransportException transportError
                    && transportError.statusCode() == 401) return true;
        }
        return false;
    }

    /**
     * Gives already-failed futures so callers see synchronous precondition failures through the
     * same asynchronous channel.
     */
    private static <T> CompletableFuture<T> failed(Throwable error) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(error);
        return future;
    }

    /**
     * Its previousRevoked flag is read and written only under the coordinator's lock.
     */
    private static final class PendingReplacement implements AutoCloseable {
        private final ProductionAuth.Authenticated authenticated;
        private boolean previousRevoked;

        private PendingReplacement(ProductionAuth.Authenticated authenticated) {
            this.authenticated = authenticated;
        }

        @Override public void close() { authenticated.close(); }
    }

    /**
     * A null accessSession means a refresh is needed before revoking; accessRefreshed limits each
     * attempt to one such refresh.
     */
    private static final class LogoutAttempt {
        private AuthSession accessSession;
        private boolean accessRefreshed;

        private LogoutAttempt(AuthSession accessSession) {
            this.accessSession = accessSession;
        }
    }
}
