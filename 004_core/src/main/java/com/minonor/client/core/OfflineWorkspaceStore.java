/*
 * Persistence port for one workspace snapshot: store, load if present, clear.
 */
package com.minonor.client.core;

import java.util.Optional;

public interface OfflineWorkspaceStore {
    void store(OfflineWorkspaceSnapshot snapshot);
    Optional<OfflineWorkspaceSnapshot> load();
    void clear();
}
