package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ApiDtos.MemberRoleDto;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages.ResourceType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: the campaign library,
 * members (development add) and characters, each change announced on the campaign socket.
 */
final class CampaignRoutes {

    private CampaignRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/v1/campaigns", CampaignRoutes::list);
        router.add("POST", "/api/v1/campaigns", CampaignRoutes::create);
        router.add("GET", "/api/v1/campaigns/{c}", CampaignRoutes::get);
        router.add("PATCH", "/api/v1/campaigns/{c}", CampaignRoutes::update);
        router.add("GET", "/api/v1/campaigns/{c}/members", CampaignRoutes::members);
        router.add("POST", "/api/v1/campaigns/{c}/members", CampaignRoutes::addMember);
        router.add("PATCH", "/api/v1/campaigns/{c}/members/{m}", CampaignRoutes::updateMember);
        router.add("DELETE", "/api/v1/campaigns/{c}/members/{m}", CampaignRoutes::removeMember);
        router.add("GET", "/api/v1/campaigns/{c}/characters", CampaignRoutes::characters);
        router.add("POST", "/api/v1/campaigns/{c}/characters", CampaignRoutes::createCharacter);
        router.add("GET", "/api/v1/campaigns/{c}/characters/{ch}", CampaignRoutes::getCharacter);
        router.add("PATCH", "/api/v1/campaigns/{c}/characters/{ch}", CampaignRoutes::updateCharacter);
        router.add("DELETE", "/api/v1/campaigns/{c}/characters/{ch}", CampaignRoutes::deleteCharacter);
    }

    /** The caller's campaigns, newest first. */
    private static void list(Exchange exchange) throws ProtocolException {
        List<ApiDtos.CampaignDto> visible = new ArrayList<>();
        for (ApiDtos.CampaignDto campaign : exchange.store.campaigns.values()) {
            if (exchange.store.member(campaign.id(), exchange.user().id()) != null) {
                visible.add(0, campaign);
            }
        }
        exchange.send(exchange.page(visible));
    }

    private static void create(Exchange exchange) throws ProtocolException {
        ApiDtos.CreateCampaignRequest request = exchange.body(ApiDtos.CreateCampaignRequest.class);
        exchange.send(201, exchange.store.createCampaign(exchange.user(), request));
    }

    private static void get(Exchange exchange) throws ProtocolException {
        exchange.send(exchange.store.campaigns.get(exchange.member().campaignId()));
    }

    /** Owners and GMs edit; an archived campaign only takes a patch that reactivates it. */
    private static void update(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto member = exchange.member();
        ApiDtos.CampaignDto old = exchange.store.campaigns.get(member.campaignId());
        if (member.role() != MemberRoleDto.OWNER && member.role() != MemberRoleDto.GM) {
            throw Exchange.fail(403, "forbidden", "Only an owner or GM may edit the campaign");
        }
        exchange.ifMatch(old.version());
        ApiDtos.PatchCampaignRequest patch = exchange.body(ApiDtos.PatchCampaignRequest.class);
        if (old.status() == ApiDtos.CampaignStatusDto.ARCHIVED && patch.status() != ApiDtos.CampaignStatusDto.ACTIVE) {
            throw Exchange.fail(409, "campaign_archived", "An archived campaign is read-only");
        }
        List<String> changed = new ArrayList<>();
        ApiDtos.CampaignDto campaign = new ApiDtos.CampaignDto(old.id(),
                pick(patch.status(), old.status(), "status", changed), pick(patch.name(), old.name(), "name", changed),
                pick(patch.description(), old.description(), "description", changed),
                pick(patch.systemKey(), old.systemKey(), "systemKey", changed),
                pick(patch.systemData(), old.systemData(), "systemData", changed), old.version() + 1,
                old.creatorId(), old.createdAt(), Instant.now());
        exchange.store.campaigns.put(campaign.id(), campaign);
        exchange.changed(campaign.id(), ResourceType.CAMPAIGN, campaign.id(), campaign.version(), changed);
        exchange.send(campaign);
    }

    static <T> T pick(T patched, T old, String field, List<String> changed) {
        if (patched == null) {
            return old;
        }
        changed.add(field);
        return patched;
    }

    private static void members(Exchange exchange) throws ProtocolException {
        exchange.send(exchange.page(exchange.store.members(exchange.member().campaignId())));
    }

    private static void addMember(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.writer(MemberRoleDto.OWNER, MemberRoleDto.GM).campaignId();
        ApiDtos.AddMemberRequest request = exchange.body(ApiDtos.AddMemberRequest.class);
        ApiDtos.UserDto user = exchange.store.user(request.userId());
        if (user == null) {
            throw Exchange.fail(404, "user_not_found", "No user " + request.userId());
        }
        if (exchange.store.member(campaignId, user.id()) != null) {
            throw Exchange.fail(409, "already_member", user.displayName() + " is already a member");
        }
        ApiDtos.CampaignMemberDto member = exchange.store.addMember(campaignId, user, request.role());
        exchange.changed(campaignId, ResourceType.MEMBER, member.id(), member.version(), List.of("role"));
        exchange.send(201, member);
    }

    /** An active, non-owner member {m} of the campaign. */
    private static ApiDtos.CampaignMemberDto target(Exchange exchange, UUID campaignId) {
        ApiDtos.CampaignMemberDto member = exchange.store.members.get(exchange.id("m"));
        if (member == null || !member.campaignId().equals(campaignId) || member.removedAt() != null) {
            throw Exchange.fail(404, "member_not_found", "No such member in this campaign");
        }
        if (member.role() == MemberRoleDto.OWNER) {
            throw Exchange.fail(409, "owner_protected", "Owners change only through the owner flows");
        }
        exchange.ifMatch(member.version());
        return member;
    }

    private static void updateMember(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.writer(MemberRoleDto.OWNER, MemberRoleDto.GM).campaignId();
        ApiDtos.CampaignMemberDto old = target(exchange, campaignId);
        ApiDtos.ChangeMemberRoleRequest request = exchange.body(ApiDtos.ChangeMemberRoleRequest.class);
        exchange.send(changeRole(exchange, old, request.role()));
    }

    /** Stores the member with the new role at the next version and tells the campaign. */
    static ApiDtos.CampaignMemberDto changeRole(Exchange exchange, ApiDtos.CampaignMemberDto old,
            MemberRoleDto role) {
        ApiDtos.CampaignMemberDto member = new ApiDtos.CampaignMemberDto(old.id(), old.campaignId(), old.userId(),
                old.displayName(), role, old.version() + 1, old.joinedAt(), null);
        exchange.store.members.put(member.id(), member);
        exchange.changed(member.campaignId(), ResourceType.MEMBER, member.id(), member.version(), List.of("role"));
        return member;
    }

    /** Removes the member, unassigns their characters and closes their live connections. */
    private static void removeMember(Exchange exchange) {
        UUID campaignId = exchange.writer(MemberRoleDto.OWNER, MemberRoleDto.GM).campaignId();
        ApiDtos.CampaignMemberDto old = target(exchange, campaignId);
        Instant now = Instant.now();
        ApiDtos.CampaignMemberDto member = new ApiDtos.CampaignMemberDto(old.id(), campaignId, old.userId(),
                old.displayName(), old.role(), old.version() + 1, old.joinedAt(), now);
        exchange.store.members.put(member.id(), member);
        for (ApiDtos.CharacterDto character : List.copyOf(exchange.store.characters.values())) {
            if (member.id().equals(character.assignedMemberId()) && character.deletedAt() == null) {
                ApiDtos.CharacterDto unassigned = new ApiDtos.CharacterDto(character.id(), campaignId, null,
                        character.name(), character.notes(), character.systemData(), character.version() + 1,
                        character.createdAt(), now, null);
                exchange.store.characters.put(unassigned.id(), unassigned);
                exchange.changed(campaignId, ResourceType.CHARACTER, unassigned.id(), unassigned.version(),
                        List.of("assignedMemberId"));
            }
        }
        exchange.changed(campaignId, ResourceType.MEMBER, member.id(), member.version(), List.of("removedAt"));
        exchange.realtime.revoke(campaignId, member.userId());
        exchange.noContent();
    }

    private static void characters(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.member().campaignId();
        exchange.send(exchange.page(exchange.store.characters.values().stream()
                .filter(character -> character.campaignId().equals(campaignId) && character.deletedAt() == null)
                .toList()));
    }

    private static final MemberRoleDto[] CHARACTER_WRITERS =
            {MemberRoleDto.OWNER, MemberRoleDto.GM, MemberRoleDto.PLAYER, MemberRoleDto.SCRIBE};

    private static void createCharacter(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.writer(CHARACTER_WRITERS).campaignId();
        ApiDtos.CreateCharacterRequest request = exchange.body(ApiDtos.CreateCharacterRequest.class);
        requireAssignable(exchange, campaignId, request.assignedMemberId());
        Instant now = Instant.now();
        ApiDtos.CharacterDto character = new ApiDtos.CharacterDto(UuidV7.next(), campaignId,
                request.assignedMemberId(), request.name(), request.notes(), request.systemData(), 1, now, now, null);
        exchange.store.characters.put(character.id(), character);
        exchange.changed(campaignId, ResourceType.CHARACTER, character.id(), 1, List.of("name"));
        exchange.send(201, character);
    }

    private static void requireAssignable(Exchange exchange, UUID campaignId, UUID memberId) {
        ApiDtos.CampaignMemberDto member = memberId == null ? null : exchange.store.members.get(memberId);
        if (memberId != null && (member == null || !member.campaignId().equals(campaignId)
                || member.removedAt() != null)) {
            throw Exchange.fail(400, "validation_failed", "assignedMemberId is not an active member");
        }
    }

    /** The live character {ch} of campaign {c}. */
    private static ApiDtos.CharacterDto character(Exchange exchange, UUID campaignId) {
        ApiDtos.CharacterDto character = exchange.store.characters.get(exchange.id("ch"));
        if (character == null || !character.campaignId().equals(campaignId) || character.deletedAt() != null) {
            throw Exchange.fail(404, "character_not_found", "No such character in this campaign");
        }
        return character;
    }

    private static void getCharacter(Exchange exchange) throws ProtocolException {
        exchange.send(character(exchange, exchange.member().campaignId()));
    }

    private static void updateCharacter(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.writer(CHARACTER_WRITERS).campaignId();
        ApiDtos.CharacterDto old = character(exchange, campaignId);
        exchange.ifMatch(old.version());
        ApiDtos.PatchCharacterRequest patch = exchange.body(ApiDtos.PatchCharacterRequest.class);
        List<String> changed = new ArrayList<>();
        UUID assigned = old.assignedMemberId();
        if (patch.assignmentIncluded()) {
            requireAssignable(exchange, campaignId, patch.assignedMemberId());
            assigned = patch.assignedMemberId();
            changed.add("assignedMemberId");
        }
        ApiDtos.CharacterDto character = new ApiDtos.CharacterDto(old.id(), campaignId, assigned,
                pick(patch.name(), old.name(), "name", changed), pick(patch.notes(), old.notes(), "notes", changed),
                pick(patch.systemData(), old.systemData(), "systemData", changed), old.version() + 1,
                old.createdAt(), Instant.now(), null);
        exchange.store.characters.put(character.id(), character);
        exchange.changed(campaignId, ResourceType.CHARACTER, character.id(), character.version(), changed);
        exchange.send(character);
    }

    private static void deleteCharacter(Exchange exchange) {
        UUID campaignId = exchange.writer(CHARACTER_WRITERS).campaignId();
        ApiDtos.CharacterDto old = character(exchange, campaignId);
        exchange.ifMatch(old.version());
        Instant now = Instant.now();
        ApiDtos.CharacterDto character = new ApiDtos.CharacterDto(old.id(), campaignId, old.assignedMemberId(),
                old.name(), old.notes(), old.systemData(), old.version() + 1, old.createdAt(), now, now);
        exchange.store.characters.put(character.id(), character);
        exchange.changed(campaignId, ResourceType.CHARACTER, character.id(), character.version(),
                List.of("deletedAt"));
        exchange.noContent();
    }
}
