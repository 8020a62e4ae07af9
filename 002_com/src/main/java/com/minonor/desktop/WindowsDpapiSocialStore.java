package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineSocialSnapshot;
import com.minonor.client.core.OfflineSocialStore;

/** Keeps the offline social snapshot in a current-user file protected with Windows DPAPI. */
final class WindowsDpapiSocialStore extends DpapiFile.JsonStore<OfflineSocialSnapshot> implements OfflineSocialStore {
    WindowsDpapiSocialStore(ObjectMapper mapper) {
        super("offline-social.dpapi", mapper, OfflineSocialSnapshot.class);
    }
}
