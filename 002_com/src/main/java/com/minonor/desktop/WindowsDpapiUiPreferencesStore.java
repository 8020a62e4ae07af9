package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.protocol.WorkspaceDtos;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Keeps the last signed-in user's UI preferences in a current-user file protected with Windows DPAPI. */
final class WindowsDpapiUiPreferencesStore {
    private final DpapiFile file = new DpapiFile("ui-preferences.dpapi");
    private final ObjectMapper mapper;

    WindowsDpapiUiPreferencesStore(ObjectMapper mapper) {
        this.mapper = Objects.requireNonNull(mapper, "mapper");
    }

    Optional<Cached> load() {
        return file.readJson(mapper, Cached.class);
    }

    void store(Cached cached) {
        file.writeJson(mapper, cached);
    }

    record Cached(UUID userId, WorkspaceDtos.UiPreferences preferences) {
    }
}
