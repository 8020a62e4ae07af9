/*
 * Holds a checked server base URI and builds API endpoints from it. The one-argument form turns
 * cleartext off. The compact constructor normalizes the URI, requires https (http only when
 * cleartext is allowed) and drops one trailing slash. api and apiV2 then resolve absolute paths
 * under /api/v1 and /api/v2.
 */
package com.minonor.client.core;

import java.net.URI;
import java.util.Objects;

/** A MinoNor server base URI together with its cleartext policy. */
public record ServerProfile(URI baseUri, boolean allowCleartext) {
    public ServerProfile(URI uri) {
        this(uri, false);
    }

    public ServerProfile {
        URI uri = Objects.requireNonNull(baseUri, "baseUri").normalize();
        String scheme = uri.getScheme();
        if (!"https".equalsIgnoreCase(scheme)
                && !(allowCleartext && "http".equalsIgnoreCase(scheme))) {
            throw new IllegalArgumentException("MinoNor servers require HTTPS unless the caller explicitly permits cleartext");
        }
        String value = uri.toString();
        if (value.endsWith("/")) {
            uri = URI.create(value.substring(0, value.length() - 1));
        }
        baseUri = uri;
    }

    public URI api(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("API path must be absolute");
        }
        return baseUri.resolve("/api/v1" + path);
    }

    public URI apiV2(String path) {
        if (!path.startsWith("/")) {
            throw new IllegalArgumentException("API path must be absolute");
        }
        return baseUri.resolve("/api/v2" + path);
    }
}
