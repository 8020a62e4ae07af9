package com.minonor.client.core;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Typed authentication transport used by the coordinator. */
public interface ProductionAuthTransport {
    CompletableFuture<ProductionAuth.Handoff> startAuthentication(ServerProfile server,
            ProductionAuth.ClientKind clientKind, ProductionAuth.Assurance assurance);

    /** Starts a sign-in with a desktop return context; by default the context is ignored. */
    default CompletableFuture<ProductionAuth.Handoff> startAuthentication(ServerProfile server,
            ProductionAuth.ClientKind clientKind, ProductionAuth.Assurance assurance,
            ProductionAuth.DesktopReturnContext returnContext) {
        return startAuthentication(server, clientKind, assurance);
    }

    CompletableFuture<ProductionAuth.Handoff> startSocialReauthorization(ServerProfile server,
            AuthSession session, ProductionAuth.ClientKind clientKind, ProductionAuth.SocialAction action,
            String resourceId);

    CompletableFuture<ProductionAuth.PollResult> pollAuthentication(ServerProfile server, UUID sessionId,
            char[] pollSecret);

    CompletableFuture<ProductionAuth.DeletionCancellationPollResult> pollAuthenticationForDeletionCancellation(
            ServerProfile server, UUID sessionId, char[] pollSecret);

    CompletableFuture<ProductionAuth.Authenticated> completeDeletionCancellation(ServerProfile server,
            char[] accessToken, char[] refreshToken, int expiresInSeconds);

    CompletableFuture<ProductionAuth.Authenticated> refreshAuthentication(ServerProfile server,
            char[] refreshToken);

    CompletableFuture<Void> logout(ServerProfile server, AuthSession session, char[] refreshToken);
}
