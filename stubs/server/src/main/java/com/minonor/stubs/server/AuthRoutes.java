package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.AuthDtos;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.ProtocolException;

import org.eclipse.jetty.http.HttpHeader;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server and its Antimatter Zone sign-in, for machines that cannot reach
 * them: browser handoffs whose authorization page (served here) approves the person the browser
 * names in the header {@value #BROWSER_USER}, else the one the system property {@value #SIGNED_IN_USER}
 * names while it is set, else the production user named on the command line; token pairs, refresh,
 * logout, {@code /me}, account export and deletion.
 */
final class AuthRoutes {

    private static final String SIGNED_IN_USER = "minonor.standin.browserUser";
    private static final String BROWSER_USER = "X-MinoNor-Browser-User";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HttpClient BROWSER = HttpClient.newHttpClient();

    /** One browser handoff; {@code userId} is set once its authorization page is opened. */
    private static final class Handoff {
        final String pollSecret = secret();
        final Instant expiresAt = Instant.now().plus(Duration.ofMinutes(10));
        final AuthDtos.AuthStartRequest request;
        final Runnable approved;
        UUID userId;

        Handoff(AuthDtos.AuthStartRequest request, Runnable approved) {
            this.request = request;
            this.approved = approved;
        }
    }

    private record Session(UUID userId, String accessToken) {
    }

    private final String productionUser;
    private final Map<UUID, Handoff> handoffs = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Set<String> mfaTokens = new HashSet<>();
    private final Map<UUID, Instant> deletions = new HashMap<>();

    private AuthRoutes(String productionUser) {
        this.productionUser = productionUser;
    }

    static AuthRoutes register(Router router, String productionUser) {
        AuthRoutes auth = new AuthRoutes(productionUser);
        router.add("POST", "/api/v1/auth/amz/start", auth::start);
        router.add("GET", "/amz/authorize/{id}", auth::authorize);
        router.add("POST", "/api/v1/auth/amz/poll/{id}", auth::poll);
        router.add("POST", "/api/v1/auth/refresh", auth::refresh);
        router.add("POST", "/api/v1/auth/logout", auth::logout);
        router.add("GET", "/api/v1/me", AuthRoutes::me);
        router.add("GET", "/api/v1/account/export", AuthRoutes::export);
        router.add("POST", "/api/v1/account/deletion", auth::requestDeletion);
        router.add("DELETE", "/api/v1/account/deletion", auth::cancelDeletion);
        return auth;
    }

    private void start(Exchange exchange) throws ProtocolException {
        exchange.send(begin(exchange, exchange.body(AuthDtos.AuthStartRequest.class), null));
    }

    /** A new browser handoff; {@code approved} (if any) runs when its authorization page is opened. */
    AuthDtos.AuthStartResponse begin(Exchange exchange, AuthDtos.AuthStartRequest request, Runnable approved) {
        Handoff handoff = new Handoff(request, approved);
        UUID sessionId = UuidV7.next();
        handoffs.put(sessionId, handoff);
        URI page = URI.create("https://" + exchange.request.getHttpURI().getAuthority() + "/amz/authorize/" + sessionId);
        return new AuthDtos.AuthStartResponse(sessionId, page, handoff.pollSecret, handoff.expiresAt);
    }

    /** The authorization page: approves the handoff for the person at the browser and wakes the desktop's receiver. */
    private void authorize(Exchange exchange) {
        Handoff handoff = open(exchange);
        String person = exchange.request.getHeaders().get(BROWSER_USER);
        String name = person != null ? person : System.getProperty(SIGNED_IN_USER, productionUser);
        ApiDtos.UserDto user = exchange.store.users.stream()
                .filter(candidate -> candidate.displayName().equals(name)).findFirst().orElse(null);
        if (user == null) {
            user = new ApiDtos.UserDto(UuidV7.next(), name);
            exchange.store.users.add(user);
        }
        handoff.userId = user.id();
        if (handoff.approved != null) {
            handoff.approved.run();
        }
        AuthDtos.DesktopReturnContext loopback = handoff.request.returnContext();
        if (loopback != null) {
            String wake = "http://127.0.0.1:" + loopback.port() + "/minonor/auth-return?nonce=" + loopback.wakeNonce();
            HttpRequest preflight = HttpRequest.newBuilder(URI.create(wake))
                    .header("Origin", "https://api.launcher-auth.example")
                    .header("Access-Control-Request-Private-Network", "true")
                    .header("Access-Control-Request-Method", "GET")
                    .method("OPTIONS", HttpRequest.BodyPublishers.noBody()).build();
            BROWSER.sendAsync(preflight, HttpResponse.BodyHandlers.discarding()).thenCompose(ignored -> BROWSER.sendAsync(
                    HttpRequest.newBuilder(URI.create(wake)).header("Origin", "https://api.launcher-auth.example").build(),
                    HttpResponse.BodyHandlers.discarding()));
        }
        String page = "<!doctype html><title>Antimatter Zone</title><p>Signed in as " + user.displayName()
                + (handoff.request.assurance() == AuthDtos.Assurance.MFA ? " with MFA" : "")
                + ". Return to MinoNor.</p>\n";
        exchange.response.getHeaders().put(HttpHeader.CONTENT_TYPE, "text/html; charset=utf-8");
        exchange.response.write(true, ByteBuffer.wrap(page.getBytes(StandardCharsets.UTF_8)), exchange.callback);
    }

    private void poll(Exchange exchange) throws ProtocolException {
        Handoff handoff = open(exchange);
        String secret = exchange.body(AuthDtos.AuthPollRequest.class).pollSecret();
        if (!MessageDigest.isEqual(secret.getBytes(StandardCharsets.UTF_8),
                handoff.pollSecret.getBytes(StandardCharsets.UTF_8))) {
            throw Exchange.fail(403, "invalid_poll_secret", "The poll secret does not match this handoff");
        }
        if (handoff.userId == null) {
            exchange.send(202, new AuthDtos.AuthPollPendingResponse("pending", 2));
            return;
        }
        handoffs.remove(exchange.id("id"));
        exchange.send(issue(exchange.store, handoff.userId, handoff.request.assurance() == AuthDtos.Assurance.MFA));
    }

    /** The handoff {id} while it has not expired. */
    private Handoff open(Exchange exchange) {
        Handoff handoff = handoffs.get(exchange.id("id"));
        if (handoff == null || handoff.expiresAt.isBefore(Instant.now())) {
            throw Exchange.fail(404, "handoff_not_found", "No pending sign-in handoff has this id");
        }
        return handoff;
    }

    private void refresh(Exchange exchange) throws ProtocolException {
        Session session = refreshTokens.remove(exchange.body(AuthDtos.RefreshTokenRequest.class).refreshToken());
        if (session == null) {
            throw Exchange.fail(401, "invalid_refresh_token", "The refresh token is not valid");
        }
        revoke(exchange.store, session);
        exchange.send(issue(exchange.store, session.userId(), false));
    }

    /** Revokes the session of the refresh token sent, which may be an older session of the caller. */
    private void logout(Exchange exchange) throws ProtocolException {
        UUID userId = exchange.user().id();
        String refreshToken = exchange.body(AuthDtos.LogoutRequest.class).refreshToken();
        Session session = refreshTokens.get(refreshToken);
        if (session != null && session.userId().equals(userId)) {
            refreshTokens.remove(refreshToken);
            revoke(exchange.store, session);
        }
        exchange.noContent();
    }

    private static void me(Exchange exchange) throws ProtocolException {
        ApiDtos.UserDto user = exchange.user();
        exchange.send(new ApiDtos.MeDto(user.id(), user.displayName(), handle(user), "amz"));
    }

    /** Everything stored about the caller: the account and each campaign they are in. */
    private static void export(Exchange exchange) throws ProtocolException {
        ApiDtos.UserDto user = exchange.user();
        Store store = exchange.store;
        List<LifecycleDtos.ExportCampaign> campaigns = store.campaigns.values().stream()
                .filter(campaign -> store.member(campaign.id(), user.id()) != null).limit(100)
                .map(campaign -> new LifecycleDtos.ExportCampaign(campaign,
                        store.members(campaign.id()).stream().limit(20).toList(),
                        store.characters.values().stream().filter(character -> character.deletedAt() == null
                                && character.campaignId().equals(campaign.id())).limit(50).toList()))
                .toList();
        exchange.send(new LifecycleDtos.AccountExportResponse("minonor-account-export-v1", Instant.now(),
                new LifecycleDtos.ExportAccount(user.id(), user.displayName(), handle(user), "amz:" + user.id()),
                campaigns));
    }

    /** Schedules deletion after recent MFA unless the caller owns a campaign; ends all their sessions. */
    private void requestDeletion(Exchange exchange) throws ProtocolException {
        UUID userId = recentMfa(exchange);
        if (exchange.store.campaigns.keySet().stream().map(campaign -> exchange.store.member(campaign, userId))
                .anyMatch(member -> member != null && member.role() == ApiDtos.MemberRoleDto.OWNER)) {
            throw Exchange.fail(409, "campaign_owner", "Transfer or delete the campaigns you own first");
        }
        Instant purgeAfter = Instant.now().plus(Duration.ofDays(30));
        deletions.put(userId, purgeAfter);
        refreshTokens.values().removeIf(session -> session.userId().equals(userId));
        exchange.store.tokens.values().removeIf(userId::equals);
        exchange.send(new LifecycleDtos.AccountDeletionResponse(LifecycleDtos.AccountDeletionStatus.SCHEDULED,
                purgeAfter));
    }

    /** Idempotent after recent MFA, as the client retries it after any failure: removes a scheduled deletion, if any. */
    private void cancelDeletion(Exchange exchange) {
        deletions.remove(recentMfa(exchange));
        exchange.noContent();
    }

    /** The caller, whose access token must come from an MFA sign-in. */
    UUID recentMfa(Exchange exchange) {
        UUID userId = exchange.user().id();
        if (!mfaTokens.contains(exchange.request.getHeaders().get(HttpHeader.AUTHORIZATION).substring(7))) {
            throw Exchange.fail(403, "recent_mfa_required", "Sign in again with MFA first");
        }
        return userId;
    }

    private AuthDtos.TokenPairResponse issue(Store store, UUID userId, boolean mfa) {
        String accessToken = store.issueToken(userId);
        String refreshToken = secret();
        refreshTokens.put(refreshToken, new Session(userId, accessToken));
        if (mfa) {
            mfaTokens.add(accessToken);
        }
        return new AuthDtos.TokenPairResponse(accessToken, refreshToken, "Bearer", 900);
    }

    private void revoke(Store store, Session session) {
        store.tokens.remove(session.accessToken());
        mfaTokens.remove(session.accessToken());
    }

    private static String handle(ApiDtos.UserDto user) {
        return user.displayName().toLowerCase(Locale.ROOT).replace(' ', '.');
    }

    private static String secret() {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
