/*
 * Declares the asynchronous operations for campaigns, their members and characters, plus the ICE
 * server lookup. Each call takes the server profile and authenticated session and returns a
 * CompletableFuture. Writes that change or remove an existing campaign, member or character also
 * take a long expectedVersion alongside the ids.
 */
package com.minonor.client.core;

import com.minonor.domain.Campaign;
import com.minonor.domain.CampaignCharacter;
import com.minonor.domain.CampaignMember;
import com.minonor.protocol.ApiDtos;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Adapter boundary used for campaign, membership, and character state. */
public interface DurableTransport {

    /**
     * Takes no campaign id; the profile and session alone decide which campaigns are listed.
     */
    CompletableFuture<List<Campaign>> listCampaigns(ServerProfile profile, AuthSession session);

    CompletableFuture<Campaign> createCampaign(
            ServerProfile profile,
            AuthSession session,
            ApiDtos.CreateCampaignRequest request);

    CompletableFuture<Campaign> getCampaign(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId);

    /**
     * The patch travels together with the expectedVersion; the member and character updates below
     * follow the same shape.
     */
    CompletableFuture<Campaign> updateCampaign(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            long expectedVersion,
            ApiDtos.PatchCampaignRequest patch);

    CompletableFuture<List<CampaignMember>> listMembers(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId);

    CompletableFuture<CampaignMember> addMember(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            ApiDtos.AddMemberRequest request);

    CompletableFuture<CampaignMember> updateMember(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID memberId,
            long expectedVersion,
            ApiDtos.ChangeMemberRoleRequest request);

    /**
     * Removal sends only the ids and the version, with no request body, and the future carries no
     * value.
     */
    CompletableFuture<Void> removeMember(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID memberId,
            long expectedVersion);

    CompletableFuture<List<CampaignCharacter>> listCharacters(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId);

    CompletableFuture<CampaignCharacter> createCharacter(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            ApiDtos.CreateCharacterRequest request);

    /**
     * A character is always addressed by both its campaign id and its own id.
     */
    CompletableFuture<CampaignCharacter> getCharacter(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID characterId);

    CompletableFuture<CampaignCharacter> updateCharacter(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID characterId,
            long expectedVersion,
            ApiDtos.PatchCharacterRequest request);

    /**
     * Like member removal, deletion takes only ids and the version and yields Void.
     */
    CompletableFuture<Void> deleteCharacter(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId,
            UUID characterId,
            long expectedVersion);

    /** Fetches the ICE server configuration for a campaign. */
    CompletableFuture<ApiDtos.IceServersResponse> getIceServers(
            ServerProfile profile,
            AuthSession session,
            UUID campaignId);
}
