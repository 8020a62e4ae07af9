/*
 * Asynchronous operations against the auth server that the coordinator chains: starting browser
 * handoffs, polling them, completing deletion cancellation, refreshing and logging out.
 */
package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface ProductionAuthTransport {
    /**
     * The returned handoff supplies the session id, poll secret and expiry that the coordinator
     * checks and stores.
     */
    CompletableFuture<ProductionAuth.Handoff> startAuthentication(
            ServerProfile server,
            ProductionAuth.ClientKind client,
            ProductionAuth.Assurance assurance);

    /** Starts authentication with an optional native-client return context. */
    default CompletableFuture<ProductionAuth.Handoff> startAuthentication(
            ServerProfile server,
            ProductionAuth.ClientKind client,
            ProductionAuth.Assurance assurance,
            ProductionAuth.DesktopReturnContext desktopReturn) {
        // The default ignores the return context, so implementations without native-client support
        // still work.
        return startAuthentication(server, client, assurance);
    }

    /** Starts social reauthorization for an already authenticated desktop session. */
    CompletableFuture<ProductionAuth.Handoff> startSocialReauthorization(
            ServerProfile server,
            AuthSession session,
            ProductionAuth.ClientKind client,
            ProductionAuth.SocialAction action,
            String playerHandle);

    /**
     * The coordinator passes a copy of the handoff's poll secret.
     */
    CompletableFuture<ProductionAuth.PollResult> pollAuthentication(
            ServerProfile server, UUID sessionId, char[] pollSecret);

    /**
     * Polls an account-deletion-cancellation handoff.
     */
    CompletableFuture<ProductionAuth.DeletionCancellationPollResult>
            pollAuthenticationForDeletionCancellation(
                    ServerProfile server,
                    UUID sessionId,
                    char[] pollSecret);

    /** Completes an account-deletion cancellation with the handoff's credentials. */
    CompletableFuture<ProductionAuth.Authenticated> completeDeletionCancellation(
            ServerProfile server,
            char[] accessToken,
            char[] refreshToken,
            int expiresInSeconds);

    CompletableFuture<ProductionAuth.Authenticated> refreshAuthentication(
            ServerProfile server, char[] refreshToken);

    /**
     * Used for sign-out and also to revoke the previous refresh token before a replacement sign-in
     * is committed.
     */
    CompletableFuture<Void> logout(
            ServerProfile server, AuthSession session, char[] refreshToken);
}
