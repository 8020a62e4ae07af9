/*
 * Holds one account's cached view of a single campaign, together with a local composer draft and
 * its audience, as a validated value. The constructor checks the format version and nulls, checks
 * that both the campaign and the hub carry campaignId, and caps every list through bounded.
 * withDraft rebuilds the snapshot through that same constructor, so an edited draft is checked
 * like a fresh one. belongsTo decides, when the snapshot is loaded, whether the cache matches the
 * expected user and campaign and is still fresh.
 */
package com.minonor.client.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A versioned, account-bound, read-only workspace cache with the user's local composer draft and
 * its chat audience.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public record OfflineWorkspaceSnapshot(
        int formatVersion,
        UUID userId,
        UUID campaignId,
        Instant cachedAt,
        ApiDtos.CampaignDto campaign,
        List<ApiDtos.CampaignMemberDto> members,
        List<ApiDtos.CharacterDto> characters,
        WorkspaceDtos.CampaignHub campaignHub,
        List<WorkspaceDtos.ChatItem> chatItems,
        WorkspaceDtos.StoryTimeline storyTimeline,
        List<WorkspaceDtos.WorkspaceResource> resources,
        List<WorkspaceDtos.InventoryTransaction> inventoryTransactions,
        String draft,
        WorkspaceDtos.AudienceKind draftAudience
) {
    /**
     * The constructor rejects any other value.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Upper age bound for belongsTo; a cachedAt exactly this old already fails the strict check
     * there.
     */
    public static final Duration MAX_AGE = Duration.ofDays(30);

    public OfflineWorkspaceSnapshot {
        if (formatVersion != FORMAT_VERSION) {
            throw new IllegalArgumentException("offline snapshot format is unsupported");
        }
        userId = Objects.requireNonNull(userId, "userId");
        campaignId = Objects.requireNonNull(campaignId, "campaignId");
        cachedAt = Objects.requireNonNull(cachedAt, "cachedAt");
        campaign = Objects.requireNonNull(campaign, "campaign");
        // campaignId is kept as a separate field and must equal the campaign DTO's id, so the
        // campaign check in belongsTo agrees with the cached campaign.
        if (!campaignId.equals(campaign.id())) {
            throw new IllegalArgumentException("offline snapshot campaign does not match");
        }
        // Caps are inclusive: 1,000 members and characters, 50 chat items, 100 resources and 100
        // inventory transactions; one over any cap throws.
        members = bounded(members, "members", 1_000);
        characters = bounded(characters, "characters", 1_000);
        campaignHub = Objects.requireNonNull(campaignHub, "campaignHub");
        if (!campaignId.equals(campaignHub.campaignId())) {
            throw new IllegalArgumentException("offline snapshot hub does not match");
        }
        chatItems = bounded(chatItems, "chatItems", 50);
        storyTimeline = Objects.requireNonNull(storyTimeline, "storyTimeline");
        resources = bounded(resources, "resources", 100);
        inventoryTransactions = bounded(inventoryTransactions, "inventoryTransactions", 100);
        // A null draft is stored as an empty string; 10,000 UTF-16 units is the longest draft
        // accepted.
        draft = draft == null ? "" : draft;
        if (draft.length() > 10_000) {
            throw new IllegalArgumentException("offline draft is too long");
        }
        // A null audience defaults to EVERYONE; any audience other than EVERYONE or DM_TEAM
        // throws.
        draftAudience = draftAudience == null ? WorkspaceDtos.AudienceKind.EVERYONE : draftAudience;
        if (draftAudience != WorkspaceDtos.AudienceKind.EVERYONE && draftAudience != WorkspaceDtos.AudienceKind.DM_TEAM) {
            throw new IllegalArgumentException("offline draft audience is unsupported");
        }
    }

    /**
     * All three checks must hold; cachedAt may run up to 60 seconds ahead of now and must be
     * younger than 30 days.
     */
    public boolean belongsTo(UUID expectedUserId, UUID expectedCampaignId, Instant now) {
        return userId.equals(expectedUserId)
                && campaignId.equals(expectedCampaignId)
                && !cachedAt.isAfter(now.plusSeconds(60))
                && cachedAt.isAfter(now.minus(MAX_AGE));
    }

    /** Returns a copy with a new draft, audience and cache time; all server data is kept as is. */
    public OfflineWorkspaceSnapshot withDraft(String newDraft, WorkspaceDtos.AudienceKind newAudience, Instant updatedAt) {
        // updatedAt becomes cachedAt, so saving a draft restarts the 30-day window; a draft cached
        // 29 days ago and edited now stays valid for another 30 days.
        return new OfflineWorkspaceSnapshot(
                formatVersion, userId, campaignId, updatedAt, campaign, members, characters,
                campaignHub, chatItems, storyTimeline, resources, inventoryTransactions,
                newDraft, newAudience);
    }

    /**
     * Null-checks the list and its elements and returns an unmodifiable copy; the label names the
     * field in both errors, so 51 chat items gives "chatItems is too large".
     */
    private static <T> List<T> bounded(List<T> values, String label, int maximum) {
        List<T> copy = List.copyOf(Objects.requireNonNull(values, label));
        if (copy.size() > maximum) {
            throw new IllegalArgumentException(label + " is too large");
        }
        return copy;
    }
}
