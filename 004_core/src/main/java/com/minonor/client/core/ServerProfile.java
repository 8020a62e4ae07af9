package com.minonor.client.core;

import java.net.URI;
import java.util.Objects;

public record ServerProfile(URI baseUri, boolean allowCleartext) {
  public ServerProfile(URI baseUri) {
    this(baseUri, false);
  }

  public ServerProfile {
    baseUri = Objects.requireNonNull(baseUri, "baseUri").normalize();
    var scheme = baseUri.getScheme();
    boolean trustedLocalCleartext = allowCleartext && "http".equalsIgnoreCase(scheme);
    if (!"https".equalsIgnoreCase(scheme) && !trustedLocalCleartext) {
      throw new IllegalArgumentException(
        "MinoNor servers require HTTPS unless the caller explicitly permits cleartext"
      );
    }
    var raw = baseUri.toString();
    if (raw.endsWith("/")) {
      baseUri = URI.create(raw.substring(0, raw.length() - 1));
    }
  }

  public URI api(String path) {
    if (!path.startsWith("/")) throw new IllegalArgumentException("API path must be absolute");
    return baseUri.resolve("/api/v1" + path);
  }

  public URI apiV2(String path) {
    if (!path.startsWith("/")) throw new IllegalArgumentException("API path must be absolute");
    return baseUri.resolve("/api/v2" + path);
  }
}
