/*
 * Persistence port for one social snapshot: store, load if present, clear.
 */
package com.minonor.client.core;

import java.util.Optional;

public interface OfflineSocialStore {
    void store(OfflineSocialSnapshot snapshot);
    Optional<OfflineSocialSnapshot> load();
    void clear();
}
