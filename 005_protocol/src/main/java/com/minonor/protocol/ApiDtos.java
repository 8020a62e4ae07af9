package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.domain.CampaignStatus;
import com.minonor.domain.MemberRole;
import com.minonor.domain.User;

import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

public final class ApiDtos {
    private ApiDtos() {
    }

    public enum CampaignStatusDto {
        @JsonProperty("active") ACTIVE,
        @JsonProperty("archived") ARCHIVED
    }

    public enum MemberRoleDto {
        @JsonProperty("owner") OWNER,
        @JsonProperty("gm") GM,
        @JsonProperty("player") PLAYER,
        @JsonProperty("scribe") SCRIBE,
        @JsonProperty("spectator") SPECTATOR
    }

    public record UserDto(UUID id, String displayName) {
        /**
         * Each helper's return value replaces the component, so the record holds what WireChecks
         * returned, not necessarily the raw input.
         */
        public UserDto {
            id = WireChecks.uuidV7(id, "id");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
        }

        public User toDomain() {
            return new User(id, displayName);
        }
    }

    public record CampaignDto(UUID id, CampaignStatusDto status, String name, String description, String systemKey,
            Map<String, Object> systemData, long version, UUID creatorId, Instant createdAt, Instant updatedAt) {
        public CampaignDto {
            id = WireChecks.uuidV7(id, "id");
            status = Objects.requireNonNull(status, "status");
            name = WireChecks.text(name, "name", 1, 200);
            // A lower bound of 0 lets description be empty, while name needs at least one
            // character.
            description = WireChecks.text(description, "description", 0, 10_000);
            systemKey = WireChecks.systemKey(systemKey);
            systemData = WireChecks.systemData(systemData);
            version = WireChecks.version(version);
            creatorId = WireChecks.uuidV7(creatorId, "creatorId");
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }

        public Campaign toDomain() {
            // status.name() bridges the two enums, so ARCHIVED becomes
            // CampaignStatus.valueOf("ARCHIVED").
            return new Campaign(id, CampaignStatus.valueOf(status.name()), name, description, systemKey, systemData,
                    version, creatorId, createdAt, updatedAt);
        }
    }

    /**
     * required = true makes Jackson demand the removedAt key in the JSON; its value may still be
     * null because the constructor does not check it.
     */
    public record CampaignMemberDto(UUID id, UUID campaignId, UUID userId, String displayName, MemberRoleDto role,
            long version, Instant joinedAt, @JsonProperty(required = true) Instant removedAt) {
        public CampaignMemberDto {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            userId = WireChecks.uuidV7(userId, "userId");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            role = Objects.requireNonNull(role, "role");
            version = WireChecks.version(version);
            joinedAt = WireChecks.instant(joinedAt, "joinedAt");
        }

        public CampaignMember toDomain() {
            return new CampaignMember(id, campaignId, userId, displayName, MemberRole.valueOf(role.name()),
                    version, joinedAt, removedAt);
        }
    }

    /**
     * assignedMemberId and deletedAt are required keys whose values may be null.
     */
    public record CharacterDto(UUID id, UUID campaignId, @JsonProperty(required = true) UUID assignedMemberId,
            String name, String notes, Map<String, Object> systemData, long version, Instant createdAt,
            Instant updatedAt, @JsonProperty(required = true) Instant deletedAt) {
        public CharacterDto {
            id = WireChecks.uuidV7(id, "id");
            campaignId = WireChecks.uuidV7(campaignId, "campaignId");
            // The ID is checked only when present; null passes through.
            if (assignedMemberId != null) assignedMemberId = WireChecks.uuidV7(assignedMemberId, "assignedMemberId");
            name = WireChecks.text(name, "name", 1, 200);
            notes = WireChecks.text(notes, "notes", 0, 50_000);
            systemData = WireChecks.systemData(systemData);
            version = WireChecks.version(version);
            createdAt = WireChecks.instant(createdAt, "createdAt");
            updatedAt = WireChecks.instant(updatedAt, "updatedAt");
        }

        public CampaignCharacter toDomain() {
            return new CampaignCharacter(id, campaignId, assignedMemberId, name, notes, systemData, version,
                    createdAt, updatedAt, deletedAt);
        }
    }

    /** Finite-collection envelope with an explicit, nullable cursor. */
    public record Page<T>(List<T> items, @JsonProperty(required = true) String nextCursor) {
        /**
         * items is capped at 100 entries via the list limit; a null nextCursor is kept, while a
         * present one must be 1 to 2048 characters.
         */
        public Page {
            items = WireChecks.list(items, "items", 100);
            if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 2048);
        }
    }

    public record MeDto(UUID id, String displayName, String handle, String authProvider) {
        public MeDto {
            id = WireChecks.uuidV7(id, "id");
            displayName = WireChecks.text(displayName, "displayName", 1, 120);
            handle = WireChecks.text(handle, "handle", 1, 64);
            authProvider = WireChecks.identityProvider(authProvider);
        }
    }

    public record CreateCampaignRequest(String name, String description, String systemKey,
            Map<String, Object> systemData) {
        /**
         * Every field goes through its check here, unlike PatchCampaignRequest where each is
         * optional.
         */
        public CreateCampaignRequest {
            name = WireChecks.text(name, "name", 1, 200);
            description = WireChecks.text(description, "description", 0, 10_000);
            systemKey = WireChecks.systemKey(systemKey);
            systemData = WireChecks.systemData(systemData);
        }
    }

    /**
     * NON_NULL leaves unset fields out when the patch is serialized, so only the changed fields
     * are sent.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record PatchCampaignRequest(CampaignStatusDto status, String name, String description,
            String systemKey, Map<String, Object> systemData) {
        public PatchCampaignRequest {
            // A patch must carry at least one non-null field; status has no check beyond this
            // because any enum value is allowed.
            if (status == null && name == null && description == null && systemKey == null && systemData == null)
                throw new IllegalArgumentException("campaign patch must not be empty");
            // Each field is checked only when present, with the same bounds as
            // CreateCampaignRequest.
            if (name != null) name = WireChecks.text(name, "name", 1, 200);
            if (description != null) description = WireChecks.text(description, "description", 0, 10_000);
            if (systemKey != null) systemKey = WireChecks.systemKey(systemKey);
            if (systemData != null) systemData = WireChecks.systemData(systemData);
        }
    }

    public record AddMemberRequest(UUID userId, MemberRoleDto role) {
        public AddMemberRequest {
            userId = WireChecks.uuidV7(userId, "userId");
            role = Objects.requireNonNull(role, "role");
            // Only OWNER is refused; every other role is accepted.
            if (role == MemberRoleDto.OWNER) throw new IllegalArgumentException("the owner role cannot be added or transferred");
        }
    }

    public record ChangeMemberRoleRequest(MemberRoleDto role) {
        public ChangeMemberRoleRequest {
            role = Objects.requireNonNull(role, "role");
            // Only OWNER is refused here; scribe and spectator pass this check.
            if (role == MemberRoleDto.OWNER)
                throw new IllegalArgumentException("member role changes may target only gm or player");
        }
    }

    /**
     * The assignedMemberId key must appear, but its value may be null.
     */
    public record CreateCharacterRequest(String name, String notes,
            @JsonProperty(required = true) UUID assignedMemberId, Map<String, Object> systemData) {
        public CreateCharacterRequest {
            name = WireChecks.text(name, "name", 1, 200);
            notes = WireChecks.text(notes, "notes", 0, 50_000);
            if (assignedMemberId != null) assignedMemberId = WireChecks.uuidV7(assignedMemberId, "assignedMemberId");
            systemData = WireChecks.systemData(systemData);
        }
    }

    /**
     * Field visibility NONE keeps Jackson from reading the private fields directly, so output
     * comes only from the annotated accessors and the any-getter; the unprefixed
     * assignedMemberId() and assignmentIncluded() are not picked up as properties.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonDeserialize(builder = PatchCharacterRequest.Builder.class)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE)
    public static final class PatchCharacterRequest {
        private final String name;
        private final String notes;
        private final UUID assignedMemberId;
        /**
         * True when the patch addresses assignment at all, including setting assignedMemberId to
         * null.
         */
        private final boolean assignmentIncluded;
        private final Map<String, Object> systemData;

        /**
         * Treats assignment as always included, so a null assignedMemberId here counts as an
         * explicit null, and the empty-patch check cannot fail through this constructor.
         */
        public PatchCharacterRequest(String name, String notes, UUID assignedMemberId,
                Map<String, Object> systemData) {
            this(name, notes, assignedMemberId, true, systemData);
        }

        private PatchCharacterRequest(String name, String notes, UUID assignedMemberId,
                boolean assignmentIncluded, Map<String, Object> systemData) {
            // Emptiness counts assignmentIncluded, not assignedMemberId, so a body of
            // {"assignedMemberId": null} is a valid non-empty patch.
            if (name == null && notes == null && !assignmentIncluded && systemData == null)
                throw new IllegalArgumentException("character patch must not be empty");
            this.name = name == null ? null : WireChecks.text(name, "name", 1, 200);
            this.notes = notes == null ? null : WireChecks.text(notes, "notes", 0, 50_000);
            this.assignedMemberId = assignedMemberId == null ? null
                    : WireChecks.uuidV7(assignedMemberId, "assignedMemberId");
            this.assignmentIncluded = assignmentIncluded;
            this.systemData = systemData == null ? null : WireChecks.systemData(systemData);
        }

        @JsonProperty("name")
        public String name() { return name; }

        @JsonProperty("notes")
        public String notes() { return notes; }

        public UUID assignedMemberId() { return assignedMemberId; }

        /** Distinguishes an omitted assignedMemberId from an explicit JSON null. */
        public boolean assignmentIncluded() { return assignmentIncluded; }

        @JsonProperty(value = "systemData")
        public Map<String, Object> systemData() { return systemData; }

        /**
         * Writes assignedMemberId only when it was included; a LinkedHashMap is used because the
         * value may be null and Map.of rejects null values.
         */
        @JsonAnyGetter
        Map<String, Object> assignmentProperty() {
            if (!assignmentIncluded) return Map.of();
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("assignedMemberId", assignedMemberId);
            return values;
        }

        /**
         * The empty prefix lets Jackson match JSON keys to builder methods of the same name, and
         * build() runs the private constructor, so validation happens during deserialization.
         */
        @JsonPOJOBuilder(withPrefix = "")
        public static final class Builder {
            private String name;
            private String notes;
            private UUID assignedMemberId;
            private boolean assignmentIncluded;
            private Map<String, Object> systemData;

            public Builder name(String value) { name = value; return this; }
            public Builder notes(String value) { notes = value; return this; }
            /**
             * Jackson calls this only when the key is present, even with a null value, which is
             * how an explicit null sets assignmentIncluded while an omitted key leaves it false.
             */
            public Builder assignedMemberId(UUID value) {
                assignedMemberId = value;
                assignmentIncluded = true;
                return this;
            }
            public Builder systemData(Map<String, Object> value) { systemData = value; return this; }
            public PatchCharacterRequest build() {
                return new PatchCharacterRequest(name, notes, assignedMemberId, assignmentIncluded, systemData);
            }
        }
    }

    /** Bounded validation violation. */
    public record FieldViolation(String field, String message) {
        public FieldViolation {
            field = WireChecks.text(field, "field", 1, 512);
            message = WireChecks.text(message, "message", 1, 1000);
        }
    }

    /** Stable machine code plus bounded diagnostics. */
    public record ErrorBody(String code, String message, List<FieldViolation> fieldViolations) {
        /**
         * fieldViolations is optional; null is kept, and a present list is capped at 100 entries.
         */
        public ErrorBody {
            code = WireChecks.errorCode(code);
            message = WireChecks.text(message, "message", 1, 2000);
            if (fieldViolations != null) fieldViolations = WireChecks.list(fieldViolations, "fieldViolations", 100);
        }
    }

    /** Error response. The request ID is a UUID v7. */
    public record ErrorEnvelope(ErrorBody error, UUID requestId) {
        public ErrorEnvelope {
            // requestId goes through the same uuidV7 check as the other IDs.
            error = Objects.requireNonNull(error, "error");
            requestId = WireChecks.uuidV7(requestId, "requestId");
        }
    }

    /** A WebRTC ICE server. */
    public record IceServer(
            @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY) List<String> urls,
            String username,
            String credential) {
        public IceServer {
            // ACCEPT_SINGLE_VALUE_AS_ARRAY lets a bare string be read as a one-element list; the
            // list is capped at 16 entries and must then be non-empty.
            urls = WireChecks.list(urls, "urls", 16);
            if (urls.isEmpty()) throw new IllegalArgumentException("at least one ICE URL is required");
            // Duplicates are found by set size: ["a", "a"] gives a set of 1 against a list of 2
            // and is rejected.
            if (new HashSet<>(urls).size() != urls.size())
                throw new IllegalArgumentException("ICE URLs must be unique");
            // Each URL is checked by iceUrl; its return value is discarded, so the list keeps its
            // entries as given.
            urls.forEach((Consumer<String>) WireChecks::iceUrl);
            // Credentials are all-or-nothing: both present or both null.
            if ((username == null) != (credential == null))
                throw new IllegalArgumentException("ICE username and credential must be paired");
            if (username != null) username = WireChecks.text(username, "username", 1, 1024);
            if (credential != null) credential = WireChecks.text(credential, "credential", 1, 2048);
        }

        @JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
        public List<String> urls() {
            return urls;
        }
    }

    public record IceServersResponse(List<IceServer> iceServers, Instant expiresAt) {
        public IceServersResponse {
            // Capped at 16 servers and must contain at least one.
            iceServers = WireChecks.list(iceServers, "iceServers", 16);
            if (iceServers.isEmpty()) throw new IllegalArgumentException("at least one ICE server is required");
            expiresAt = WireChecks.instant(expiresAt, "expiresAt");
        }
    }
}
