package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.protocol.WorkspaceDtos;

import java.util.UUID;

/** Keeps the last signed-in user's UI preferences in a current-user file protected with Windows DPAPI. */
final class WindowsDpapiUiPreferencesStore extends DpapiFile.JsonStore<WindowsDpapiUiPreferencesStore.Cached> {
    WindowsDpapiUiPreferencesStore(ObjectMapper mapper) {
        super("ui-preferences.dpapi", mapper, Cached.class);
    }

    record Cached(UUID userId, WorkspaceDtos.UiPreferences preferences) {
    }
}
