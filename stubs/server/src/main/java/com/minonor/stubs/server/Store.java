package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: everything the stand-in
 * knows, in memory, as the protocol's own records. Guarded by the router's lock on this object.
 */
final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    final String bootstrapSecret;
    final List<ApiDtos.UserDto> users = new ArrayList<>();
    final Map<String, UUID> tokens = new HashMap<>();
    final Map<UUID, ApiDtos.CampaignDto> campaigns = new LinkedHashMap<>();
    final Map<UUID, ApiDtos.CampaignMemberDto> members = new LinkedHashMap<>();
    final Map<UUID, ApiDtos.CharacterDto> characters = new LinkedHashMap<>();
    final Map<UUID, UUID> campaignChannels = new HashMap<>();
    final List<WorkspaceDtos.ChatItem> chatItems = new ArrayList<>();
    final List<WorkspaceDtos.StoryTimelineItem> timeline = new ArrayList<>();
    final Map<UUID, WorkspaceDtos.WorkspaceResource> resources = new LinkedHashMap<>();
    final Map<UUID, WorkspaceDtos.InventoryTransaction> inventory = new LinkedHashMap<>();
    final Map<UUID, WorkspaceDtos.NotificationItem> notifications = new LinkedHashMap<>();
    final Map<UUID, WorkspaceDtos.UiPreferences> uiPreferences = new HashMap<>();

    /** Seeds three development users and one campaign owned by the first, with the second as a player. */
    Store(String bootstrapSecret) {
        this.bootstrapSecret = bootstrapSecret;
        for (String name : List.of("Aria Vale", "Bram Holt", "Cora Lind")) {
            users.add(new ApiDtos.UserDto(UuidV7.next(), name));
        }
        ApiDtos.CampaignDto campaign = createCampaign(users.get(0), new ApiDtos.CreateCampaignRequest(
                "The Fractured Horizon", "An original expedition across a fractured horizon.", "minonor.freeform",
                Map.of("tone", "luminous")));
        notify(member(campaign.id(), users.get(0).id()));
        addMember(campaign.id(), users.get(1), ApiDtos.MemberRoleDto.PLAYER);
    }

    boolean secretMatches(String secret) {
        return secret != null && MessageDigest.isEqual(
                secret.getBytes(StandardCharsets.UTF_8), bootstrapSecret.getBytes(StandardCharsets.UTF_8));
    }

    ApiDtos.UserDto user(UUID id) {
        return users.stream().filter(user -> user.id().equals(id)).findFirst().orElse(null);
    }

    /** The user an {@code Authorization: Bearer} value names, or null. */
    ApiDtos.UserDto bearer(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        UUID userId = tokens.get(authorization.substring(7));
        return userId == null ? null : user(userId);
    }

    /** Active (not removed) members of a campaign, oldest first. */
    List<ApiDtos.CampaignMemberDto> members(UUID campaignId) {
        return members.values().stream()
                .filter(member -> member.campaignId().equals(campaignId) && member.removedAt() == null)
                .toList();
    }

    /** The user's active membership in the campaign, or null. */
    ApiDtos.CampaignMemberDto member(UUID campaignId, UUID userId) {
        return members(campaignId).stream()
                .filter(member -> member.userId().equals(userId)).findFirst().orElse(null);
    }

    ApiDtos.CampaignDto createCampaign(ApiDtos.UserDto creator, ApiDtos.CreateCampaignRequest request) {
        Instant now = Instant.now();
        ApiDtos.CampaignDto campaign = new ApiDtos.CampaignDto(UuidV7.next(), ApiDtos.CampaignStatusDto.ACTIVE,
                request.name(), request.description(), request.systemKey(), request.systemData(), 1, creator.id(),
                now, now);
        campaigns.put(campaign.id(), campaign);
        campaignChannels.put(campaign.id(), UuidV7.next());
        addMember(campaign.id(), creator, ApiDtos.MemberRoleDto.OWNER);
        return campaign;
    }

    ApiDtos.CampaignMemberDto addMember(UUID campaignId, ApiDtos.UserDto user, ApiDtos.MemberRoleDto role) {
        ApiDtos.CampaignMemberDto member = new ApiDtos.CampaignMemberDto(UuidV7.next(), campaignId, user.id(),
                user.displayName(), role, 1, Instant.now(), null);
        members.put(member.id(), member);
        if (role != ApiDtos.MemberRoleDto.OWNER) {
            notify(member);
        }
        return member;
    }

    /** An unread invitation notification telling a member about the campaign they are in. */
    private void notify(ApiDtos.CampaignMemberDto member) {
        WorkspaceDtos.NotificationItem item = new WorkspaceDtos.NotificationItem(UuidV7.next(), member.campaignId(),
                member.id(), WorkspaceDtos.NotificationKind.INVITATION, member.campaignId(), Instant.now(), null);
        notifications.put(item.id(), item);
    }

    /** Notifications addressed to any of the user's memberships, oldest first. */
    List<WorkspaceDtos.NotificationItem> notifications(UUID userId) {
        return notifications.values().stream()
                .filter(item -> members.get(item.recipientMemberId()).userId().equals(userId))
                .toList();
    }

    String issueToken(UUID userId) {
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        tokens.put(token, userId);
        return token;
    }

    /** The Antimatter Zone sign-in, which knows the access tokens that come from recent MFA. */
    AuthRoutes auth;
}
