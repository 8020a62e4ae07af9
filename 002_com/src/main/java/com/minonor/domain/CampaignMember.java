package com.minonor.domain;

import java.time.Instant;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public record CampaignMember(
        UUID id,
        UUID campaignId,
        UUID userId,
        String displayName,
        MemberRole role,
        long version,
        Instant joinedAt,
        Instant removedAt
) implements VersionedResource {
    public CampaignMember {
        id = DomainValues.uuid(id, "id");
        campaignId = DomainValues.uuid(campaignId, "campaignId");
        userId = DomainValues.uuid(userId, "userId");
        displayName = DomainValues.text(displayName, "displayName", 120, false);
        role = Objects.requireNonNull(role, "role");
        version = DomainValues.version(version);
        joinedAt = Objects.requireNonNull(joinedAt, "joinedAt");
    }

    public boolean active() { return removedAt == null; }

    @Override public String toString() { return displayName + " · " + role.name().toLowerCase(Locale.ROOT); }
}
