package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineSocialStore;

import java.util.Objects;
import java.util.Optional;

/** Keeps the offline social snapshot in a current-user file protected with Windows DPAPI. */
final class WindowsDpapiSocialStore implements OfflineSocialStore {
    private final DpapiFile file = new DpapiFile("offline-social.dpapi");
    private final ObjectMapper mapper;

    WindowsDpapiSocialStore(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    @Override
    public void store(OfflineSocialSnapshot snapshot) {
        file.writeJson(mapper, snapshot);
    }

    @Override
    public Optional<OfflineSocialSnapshot> load() {
        return file.readJson(mapper, OfflineSocialSnapshot.class);
    }

    @Override
    public void clear() {
        file.delete();
    }
}
