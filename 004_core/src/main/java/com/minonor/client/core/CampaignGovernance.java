/*
 * Groups the client-side records for owner invitations, campaign deletion and account deletion,
 * and each record checks its fields in its compact constructor. The enums map JSON strings such as
 * "pending" or "awaitingApprovals" to constants through Jackson's JsonProperty, so other spellings
 * do not match those constants. The outer class has a private constructor and only acts as a
 * namespace.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/** Client-visible owner invitation, campaign-deletion, and account-deletion state. */
public final class CampaignGovernance {
    private CampaignGovernance() {
    }

    public enum InvitationStatus {
        @JsonProperty("pending") PENDING,
        @JsonProperty("accepted") ACCEPTED,
        @JsonProperty("cancelled") CANCELLED,
        @JsonProperty("expired") EXPIRED
    }

    public record OwnerInvitation(UUID id,
                                  UUID campaignId,
                                  UUID candidateMemberId,
                                  UUID invitedByUserId,
                                  InvitationStatus status,
                                  Instant createdAt,
                                  Instant expiresAt,
                                  Instant acceptedAt,
                                  Instant cancelledAt) {
        /**
         * Only acceptedAt and cancelledAt may be null; every other component is required.
         */
        public OwnerInvitation {
            id = Objects.requireNonNull(id, "id");
            campaignId = Objects.requireNonNull(campaignId, "campaignId");
            candidateMemberId = Objects.requireNonNull(candidateMemberId, "candidateMemberId");
            invitedByUserId = Objects.requireNonNull(invitedByUserId, "invitedByUserId");
            status = Objects.requireNonNull(status, "status");
            createdAt = Objects.requireNonNull(createdAt, "createdAt");
            expiresAt = Objects.requireNonNull(expiresAt, "expiresAt");
            // Expiry must fall strictly after creation, so equal instants throw, as do reversed
            // ones.
            if (!expiresAt.isAfter(createdAt)) {
                throw new IllegalArgumentException("owner invitation must expire after creation");
            }
        }
    }

    public enum DeletionStatus {
        @JsonProperty("awaitingApprovals") AWAITING_APPROVALS,
        @JsonProperty("scheduled") SCHEDULED,
        @JsonProperty("cancelled") CANCELLED
    }

    public record CampaignDeletion(UUID id,
                                   UUID campaignId,
                                   DeletionStatus status,
                                   int requiredApprovals,
                                   int receivedApprovals,
                                   Instant purgeAfter,
                                   Instant createdAt) {
        /**
         * purgeAfter is only checked for the scheduled status, so it may be null while approvals
         * are pending or after cancellation.
         */
        public CampaignDeletion {
            id = Objects.requireNonNull(id, "id");
            campaignId = Objects.requireNonNull(campaignId, "campaignId");
            status = Objects.requireNonNull(status, "status");
            createdAt = Objects.requireNonNull(createdAt, "createdAt");
            // requiredApprovals must be 1 to 20, and receivedApprovals must be 0 to
            // requiredApprovals. For example, required 3 with received 3 passes, but required 3
            // with received 4 throws, and so does required 0.
            if (requiredApprovals < 1 || requiredApprovals > 20
                    || receivedApprovals < 0 || receivedApprovals > requiredApprovals) {
                throw new IllegalArgumentException("invalid campaign deletion approval counts");
            }
            if (status == DeletionStatus.SCHEDULED && purgeAfter == null) {
                throw new IllegalArgumentException("scheduled campaign deletion requires purgeAfter");
            }
        }
    }

    /**
     * Scheduled is the only state, so a deserialised account deletion always carries a purge time.
     */
    public enum AccountDeletionState {
        @JsonProperty("scheduled") SCHEDULED
    }

    public record AccountDeletion(AccountDeletionState status,
                                  Instant purgeAfter) {
        public AccountDeletion {
            status = Objects.requireNonNull(status, "status");
            purgeAfter = Objects.requireNonNull(purgeAfter, "purgeAfter");
        }
    }
}
