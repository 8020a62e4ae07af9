package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;

import java.util.Objects;
import java.util.Optional;

/** Keeps the offline workspace snapshot in a current-user file protected with Windows DPAPI. */
final class WindowsDpapiWorkspaceStore implements OfflineWorkspaceStore {
    private final DpapiFile file = new DpapiFile("offline-workspace.dpapi");
    private final ObjectMapper mapper;

    WindowsDpapiWorkspaceStore(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    @Override
    public void store(OfflineWorkspaceSnapshot snapshot) {
        file.writeJson(mapper, snapshot);
    }

    @Override
    public Optional<OfflineWorkspaceSnapshot> load() {
        return file.readJson(mapper, OfflineWorkspaceSnapshot.class);
    }

    @Override
    public void clear() {
        file.delete();
    }
}
