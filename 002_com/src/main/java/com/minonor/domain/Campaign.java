package com.minonor.domain;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record Campaign(
        UUID id,
        CampaignStatus status,
        String name,
        String description,
        String systemKey,
        Map<String, Object> systemData,
        long version,
        UUID creatorId,
        Instant createdAt,
        Instant updatedAt
) implements VersionedResource {
    public Campaign {
        id = DomainValues.uuid(id, "id");
        status = Objects.requireNonNull(status, "status");
        name = DomainValues.text(name, "name", 200, false);
        description = DomainValues.text(description, "description", 10_000, true);
        systemKey = DomainValues.text(systemKey, "systemKey", 100, false);
        systemData = DomainValues.systemData(systemData);
        version = DomainValues.version(version);
        creatorId = DomainValues.uuid(creatorId, "creatorId");
        createdAt = Objects.requireNonNull(createdAt, "createdAt");
        updatedAt = Objects.requireNonNull(updatedAt, "updatedAt");
    }

    @Override public String toString() { return name; }
}
