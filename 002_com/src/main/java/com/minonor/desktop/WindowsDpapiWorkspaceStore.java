package com.minonor.desktop;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.minonor.client.core.OfflineWorkspaceSnapshot;
import com.minonor.client.core.OfflineWorkspaceStore;

/** Keeps the offline workspace snapshot in a current-user file protected with Windows DPAPI. */
final class WindowsDpapiWorkspaceStore extends DpapiFile.JsonStore<OfflineWorkspaceSnapshot> implements OfflineWorkspaceStore {
    WindowsDpapiWorkspaceStore(ObjectMapper mapper) {
        super("offline-workspace.dpapi", mapper, OfflineWorkspaceSnapshot.class);
    }
}
