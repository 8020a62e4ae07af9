/*
 * Immutable record of a character in a campaign. The compact constructor validates its fields and
 * freezes systemData, and a null deletedAt marks the character as active.
 */
package com.minonor.domain;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record CampaignCharacter(UUID id, UUID campaignId, UUID assignedMemberId, String name, String notes,
        Map<String, Object> systemData, long version, Instant createdAt, Instant updatedAt, Instant deletedAt)
        implements VersionedResource {
    public CampaignCharacter {
        // assignedMemberId and deletedAt are not checked, so either may be null.
        id = DomainValues.uuid(id, "id"); campaignId = DomainValues.uuid(campaignId, "campaignId"); name = DomainValues.text(name, "name", 200, false);
        // Notes may be empty, up to 50000 characters.
        notes = DomainValues.text(notes, "notes", 50000, true); systemData = DomainValues.systemData(systemData); version = DomainValues.version(version);
        createdAt = Objects.requireNonNull(createdAt, "createdAt"); updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
    }
    public boolean active() { return deletedAt == null; }
    @Override public String toString() { return name; }
}
