/*
 * Declares the asynchronous calls for membership, ownership transfer, campaign deletion, and
 * account export and deletion. Each call takes the server profile and the authenticated session
 * and returns a CompletableFuture of the resulting state.
 */
package com.minonor.client.core;

import com.minonor.domain.CampaignMember;
import com.minonor.domain.MemberRole;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Adapter boundary for canonical member, ownership, and deletion state. */
public interface CampaignGovernanceTransport {

    /**
     * The member is named by handle rather than by id, and is given the stated role.
     */
    CompletableFuture<CampaignMember> addMemberByHandle(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            String handle,
            MemberRole role);

    /**
     * The returned invitation's id is the invitationId that acceptOwnerInvitation expects.
     */
    CompletableFuture<CampaignGovernance.OwnerInvitation> inviteOwner(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID candidateMemberId);

    CompletableFuture<CampaignMember> acceptOwnerInvitation(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID invitationId);

    /**
     * Carries an expected version and the role the current owner is to hold after stepping down.
     */
    CompletableFuture<CampaignMember> selfDemoteOwner(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            long expectedVersion,
            MemberRole role);

    CompletableFuture<CampaignGovernance.CampaignDeletion> requestCampaignDeletion(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId);

    /**
     * deletionId is the id of the CampaignDeletion returned by requestCampaignDeletion. The same
     * holds for cancellation.
     */
    CompletableFuture<CampaignGovernance.CampaignDeletion> approveCampaignDeletion(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID deletionId);

    CompletableFuture<CampaignGovernance.CampaignDeletion> cancelCampaignDeletion(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID deletionId);

    /**
     * The future carries no value; the supplied OutputStream is the only output channel in this
     * signature.
     */
    CompletableFuture<Void> exportAccount(
            ServerProfile profile,
            AuthSession session,
            OutputStream response);

    CompletableFuture<CampaignGovernance.AccountDeletion> requestAccountDeletion(
            ServerProfile profile,
            AuthSession session);
}
