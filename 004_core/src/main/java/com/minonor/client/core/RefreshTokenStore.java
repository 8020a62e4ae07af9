/*
 * Stores and loads a refresh token as a char array, next to a separately cleared
 * revocation-pending flag.
 */
package com.minonor.client.core;

import java.util.Optional;

public interface RefreshTokenStore {
    void store(char[] token);
    Optional<char[]> load();
    void markRevocationPending();
    boolean revocationPending();
    void clearRevocationPending();
    void clear();
}
