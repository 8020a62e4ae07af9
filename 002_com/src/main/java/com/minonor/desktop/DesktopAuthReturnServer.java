package com.minonor.desktop;

import com.minonor.client.core.ProductionAuth;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loopback-only receiver for the exact nonce returned after sign-in.
 */
final class DesktopAuthReturnServer implements AutoCloseable {
    static final String PATH = "/minonor/auth-return";
    /**
     * The only value accepted in the Origin header. It is echoed in CORS response headers.
     */
    static final String ALLOWED_ORIGIN = "https://api.launcher-auth.example";

    private final HttpServer server;
    private final ScheduledExecutorService executor;
    private final byte[] expectedNonce;
    private final String wakeNonce;
    private final Runnable wake;
    /**
     * Ensures `wake` runs at most once, even if the nonce is sent again.
     */
    private final AtomicBoolean completed = new AtomicBoolean();
    /**
     * Guards `close` against being run by the timer, the cleanup thread and the caller.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Starts serving at once. Handlers and the timeout run on one daemon thread, so requests are
     * handled one at a time.
     */
    private DesktopAuthReturnServer(HttpServer server, String wakeNonce, Runnable wake, Duration lifetime) {
        this.server = server;
        this.wakeNonce = wakeNonce;
        this.expectedNonce = wakeNonce.getBytes(StandardCharsets.US_ASCII);
        this.wake = Objects.requireNonNull(wake, "wake");
        this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "minonor-auth-return");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext(PATH, this::handle);
        server.start();
        executor.schedule(this::close, lifetime.toMillis(), TimeUnit.MILLISECONDS);
    }

    static DesktopAuthReturnServer open(Runnable wake) throws IOException {
        return open(wake, Duration.ofMinutes(10));
    }

    static DesktopAuthReturnServer open(Runnable wake, Duration timeout) throws IOException {
        Objects.requireNonNull(timeout, "timeout");
        if (timeout.isZero() || timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be positive");
        }
        // 32 random bytes encode to 43 base64url characters without padding, which fits the 43–128
        // length check in `handle`.
        byte[] nonceBytes = new byte[32];
        new SecureRandom().nextBytes(nonceBytes);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes);
        // Port 0 lets the system choose a free port, and the backlog is 1.
        HttpServer server = HttpServer.create(new InetSocketAddress(
                InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 1);
        return new DesktopAuthReturnServer(server, nonce, wake, timeout);
    }

    ProductionAuth.DesktopReturnContext returnContext() {
        return new ProductionAuth.DesktopReturnContext(server.getAddress().getPort(), wakeNonce);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!validHost(exchange.getRequestHeaders()) || !validOrigin(exchange.getRequestHeaders())) {
                respond(exchange, 404);
                return;
            }
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                // A preflight is approved only when it asks for GET and for private-network
                // access.
                if ("true".equalsIgnoreCase(exchange.getRequestHeaders()
                                .getFirst("Access-Control-Request-Private-Network"))
                        && "GET".equals(exchange.getRequestHeaders().getFirst("Access-Control-Request-Method"))) {
                    Headers headers = exchange.getResponseHeaders();
                    headers.set("Access-Control-Allow-Origin", ALLOWED_ORIGIN);
                    headers.set("Access-Control-Allow-Methods", "GET");
                    headers.set("Access-Control-Allow-Private-Network", "true");
                    headers.set("Vary", "Origin");
                    respond(exchange, 204);
                } else {
                    respond(exchange, 404);
                }
                return;
            }
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "GET, OPTIONS");
                respond(exchange, 405);
                return;
            }

            String query = exchange.getRequestURI().getRawQuery();
            // The raw query must be exactly `nonce=` followed by the value. Extra parameters are
            // rejected, and percent-encoded characters fail the pattern below.
            if (query == null || !query.startsWith("nonce=") || query.indexOf('&') >= 0) {
                respond(exchange, 404);
                return;
            }
            String candidate = query.substring("nonce=".length());
            // The character pattern is checked first. `MessageDigest.isEqual` then compares the
            // bytes in time that does not depend on where they differ.
            if (!candidate.matches("[A-Za-z0-9_-]{43,128}")
                    || !MessageDigest.isEqual(expectedNonce, candidate.getBytes(StandardCharsets.US_ASCII))) {
                respond(exchange, 404);
                return;
            }
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", ALLOWED_ORIGIN);
            // The 204 is sent before `wake` runs. Later matching requests still get 204 but no
            // wake.
            respond(exchange, 204);
            if (completed.compareAndSet(false, true)) {
                wake.run();
                // Closing happens on a new thread rather than on the executor thread running this
                // handler, which `close` shuts down.
                Thread cleanup = new Thread(this::close, "minonor-auth-return-close");
                cleanup.setDaemon(true);
                cleanup.start();
            }
        }
    }

    private boolean validHost(Headers headers) {
        List<String> values = headers.get("Host");
        return values != null && values.size() == 1
                && ("127.0.0.1:" + server.getAddress().getPort()).equals(values.get(0));
    }

    private static boolean validOrigin(Headers headers) {
        List<String> values = headers.get("Origin");
        return values != null && values.size() == 1 && ALLOWED_ORIGIN.equals(values.get(0));
    }

    private static void respond(HttpExchange exchange, int statusCode) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.set("Cache-Control", "no-store");
        headers.set("Content-Length", "0");
        headers.set("X-Content-Type-Options", "nosniff");
        // A length of -1 sends headers only, with no body.
        exchange.sendResponseHeaders(statusCode, -1);
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // `stop(0)` stops without waiting for open exchanges, and then the timer thread is
        // stopped.
        server.stop(0);
        executor.shutdownNow();
        Arrays.fill(expectedNonce, (byte) 0);
    }

    @Override
    public String toString() {
        // The port is shown but the nonce is kept out of the string.
        return "DesktopAuthReturnServer[port=" + server.getAddress().getPort() + ", wakeNonce=redacted]";
    }
}
