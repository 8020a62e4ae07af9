package com.minonor.domain;

import java.util.UUID;

public record User(UUID id, String displayName) {
    public User {
        id = DomainValues.uuid(id, "id");
        displayName = DomainValues.text(displayName, "displayName", 120, false);
    }

    @Override public String toString() { return displayName; }
}
