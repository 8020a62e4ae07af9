/*
 * Immutable records and enums for invitation, deletion and export payloads. Each compact
 * constructor validates or normalizes its components, so a bad payload fails while the record is
 * being built. The enums map to fixed JSON strings through @JsonProperty. The handle pattern and
 * the rule that forbids the OWNER role are shared by several requests.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Versioned account and workspace lifecycle wire contracts. */
public final class LifecycleDtos {
  /**
   * Anchored pattern for 3 to 32 characters drawn from letters, digits, dot, underscore and
   * hyphen: "ab" fails on length and "a b" fails on the space.
   */
  private static final Pattern HANDLE = Pattern.compile("^[A-Za-z0-9._-]{3,32}$");

  private LifecycleDtos() {}

  /**
   * Only OWNER is rejected; a null role compares unequal to OWNER, so it is not rejected here.
   */
  private static void requireAssignableRole(ApiDtos.MemberRoleDto role) {
    if (role == ApiDtos.MemberRoleDto.OWNER) {
      throw new IllegalArgumentException("role must be subordinate to owner");
    }
  }

  public enum InvitationStatus {
    @JsonProperty("pending") PENDING,
    @JsonProperty("accepted") ACCEPTED,
    @JsonProperty("cancelled") CANCELLED,
    @JsonProperty("expired") EXPIRED
  }

  /**
   * The JSON names mix casing: AWAITING_APPROVALS is written and read as "awaitingApprovals".
   */
  public enum DeletionStatus {
    @JsonProperty("awaitingApprovals") AWAITING_APPROVALS,
    @JsonProperty("scheduled") SCHEDULED,
    @JsonProperty("cancelled") CANCELLED
  }

  public enum AccountDeletionStatus {
    @JsonProperty("scheduled") SCHEDULED
  }

  public record MemberByHandleRequest(String handle, ApiDtos.MemberRoleDto role) {
    public MemberByHandleRequest {
      // The null check comes first, so a missing handle fails with an exception that names
      // "handle" rather than failing inside the matcher.
      var validHandle = Objects.requireNonNull(handle, "handle");
      if (!HANDLE.matcher(validHandle).matches()) {
        throw new IllegalArgumentException("handle is not canonical");
      }
      requireAssignableRole(role);
      handle = validHandle;
    }
  }

  public record OwnerInvitationRequest(UUID memberId) {
    public OwnerInvitationRequest {
      memberId = WireChecks.uuidV7(memberId, "memberId");
    }
  }

  public record OwnerSelfDemoteRequest(ApiDtos.MemberRoleDto role) {
    public OwnerSelfDemoteRequest {
      requireAssignableRole(role);
    }
  }

  /**
   * The acceptedAt and cancelledAt components are marked required for JSON but are not checked by
   * the constructor, so they must appear as keys yet may be null.
   */
  public record OwnerInvitationResponse(
      UUID id,
      UUID campaignId,
      UUID candidateMemberId,
      UUID invitedByUserId,
      InvitationStatus status,
      Instant createdAt,
      Instant expiresAt,
      @JsonProperty(required = true) Instant acceptedAt,
      @JsonProperty(required = true) Instant cancelledAt) {
    public OwnerInvitationResponse {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      candidateMemberId = WireChecks.uuidV7(candidateMemberId, "candidateMemberId");
      invitedByUserId = WireChecks.uuidV7(invitedByUserId, "invitedByUserId");
      status = Objects.requireNonNull(status, "status");
      createdAt = WireChecks.instant(createdAt, "createdAt");
      expiresAt = WireChecks.instant(expiresAt, "expiresAt");
    }
  }

  public record CampaignDeletionResponse(
      UUID id,
      UUID campaignId,
      DeletionStatus status,
      int requiredApprovals,
      int receivedApprovals,
      @JsonProperty(required = true) Instant purgeAfter,
      Instant createdAt) {
    public CampaignDeletionResponse {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      status = Objects.requireNonNull(status, "status");
      // Each count is bounded on its own: requiredApprovals must be 1 to 20 and receivedApprovals
      // 0 to 20. The two are not compared, and purgeAfter is left unchecked.
      if (requiredApprovals < 1
          || requiredApprovals > 20
          || receivedApprovals < 0
          || receivedApprovals > 20) {
        throw new IllegalArgumentException("campaign deletion approval counts are invalid");
      }
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  public record AccountDeletionResponse(AccountDeletionStatus status, Instant purgeAfter) {
    public AccountDeletionResponse {
      status = Objects.requireNonNull(status, "status");
      purgeAfter = WireChecks.instant(purgeAfter, "purgeAfter");
    }
  }

  public record AccountExportResponse(
      String format,
      Instant generatedAt,
      ExportAccount account,
      List<ExportCampaign> campaigns) {
    public AccountExportResponse {
      // The constant is on the left, so a null format takes the IllegalArgumentException path
      // rather than throwing a NullPointerException.
      if (!"minonor-account-export-v1".equals(format)) {
        throw new IllegalArgumentException("account export format is invalid");
      }
      generatedAt = WireChecks.instant(generatedAt, "generatedAt");
      account = Objects.requireNonNull(account, "account");
      campaigns = WireChecks.list(campaigns, "campaigns", 100);
    }
  }

  public record ExportAccount(
      UUID id,
      String displayName,
      String handle,
      @JsonProperty(required = true) String externalSubject) {
    public ExportAccount {
      id = WireChecks.uuidV7(id, "id");
      displayName = WireChecks.text(displayName, "displayName", 1, 120);
      // This handle goes through the generic 1 to 64 text check, not the HANDLE pattern used by
      // MemberByHandleRequest.
      handle = WireChecks.text(handle, "handle", 1, 64);
      // A null externalSubject is kept as null; only a present value is length-checked.
      externalSubject =
          externalSubject == null
              ? null
              : WireChecks.text(externalSubject, "externalSubject", 1, 200);
    }
  }

  public record ExportCampaign(
      ApiDtos.CampaignDto campaign,
      List<ApiDtos.CampaignMemberDto> members,
      List<ApiDtos.CharacterDto> characters) {
    public ExportCampaign {
      campaign = Objects.requireNonNull(campaign, "campaign");
      members = WireChecks.list(members, "members", 20);
      characters = WireChecks.list(characters, "characters", 50);
    }
  }
}
