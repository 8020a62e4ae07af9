package com.minonor.stubs.server;

import com.minonor.development.auth.DevelopmentAuthDtos;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolException;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: development sign-in with the
 * bootstrap secret given on the command line.
 */
final class DevAuthRoutes {

    private static final long TOKEN_SECONDS = 86_400;

    private DevAuthRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/v1/dev/users", DevAuthRoutes::users);
        router.add("POST", "/api/v1/dev/token", DevAuthRoutes::token);
    }

    private static void users(Exchange exchange) throws ProtocolException {
        requireSecret(exchange, exchange.request.getHeaders().get("X-MinoNor-Bootstrap-Secret"));
        exchange.send(exchange.page(exchange.store.users));
    }

    private static void token(Exchange exchange) throws ProtocolException {
        DevelopmentAuthDtos.DevTokenRequest request = exchange.body(DevelopmentAuthDtos.DevTokenRequest.class);
        requireSecret(exchange, request.bootstrapSecret());
        ApiDtos.UserDto user = exchange.store.user(request.userId());
        if (user == null) {
            throw Exchange.fail(404, "user_not_found", "No development user " + request.userId());
        }
        exchange.send(new DevelopmentAuthDtos.DevTokenResponse(
                exchange.store.issueToken(user.id()), "Bearer", TOKEN_SECONDS));
    }

    private static void requireSecret(Exchange exchange, String secret) {
        if (!exchange.store.secretMatches(secret)) {
            throw Exchange.fail(401, "invalid_bootstrap_secret", "The bootstrap secret is not valid");
        }
    }
}
