/*
 * Registers handlers for owner invitations, owner self-demotion, campaign deletion requests,
 * direct-message report review and browser-confirmed friend actions, and keeps invitations,
 * deletions, friendships and friend requests in static in-memory collections that every request
 * shares. Most handlers check the caller's role and then call recentMfa. A deletion is approved by
 * counting distinct approving users against the owner count taken when the request was opened.
 * Friend changes are not applied when the request arrives but are deferred to the callback passed
 * to auth.begin.
 */
package com.minonor.stubs.server;

import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ApiDtos.MemberRoleDto;
import com.minonor.protocol.AuthDtos;
import com.minonor.protocol.LifecycleDtos;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages;
import com.minonor.protocol.RealtimeMessages.ResourceType;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: what needs recent MFA (equal
 * owners, owner self-demotion, campaign deletion by every owner, the direct-message report desk of
 * the community admin) and AZAS friend actions confirmed in the browser.
 */
final class GovernanceRoutes {

    /** A deletion request with the users who approved it. */
    private record Deletion(LifecycleDtos.CampaignDeletionResponse response, Set<UUID> approvers) {
    }

    private static final Map<UUID, LifecycleDtos.OwnerInvitationResponse> OWNER_INVITATIONS = new LinkedHashMap<>();
    private static final Map<UUID, Deletion> DELETIONS = new LinkedHashMap<>();
    /** Friendships as [user, friend], stored both ways. */
    private static final Set<List<UUID>> FRIENDS = new HashSet<>();
    /** Pending friend requests as [from, to]. */
    private static final Set<List<UUID>> REQUESTS = new HashSet<>();

    private GovernanceRoutes() {
    }

    static void register(Router router) {
        String campaign = "/api/v1/campaigns/{c}";
        router.add("POST", campaign + "/owner-invitations", GovernanceRoutes::inviteOwner);
        router.add("POST", campaign + "/owner-invitations/{i}/accept", GovernanceRoutes::acceptOwner);
        router.add("POST", campaign + "/owner-self-demotion", GovernanceRoutes::demote);
        router.add("POST", campaign + "/deletion-requests", GovernanceRoutes::requestDeletion);
        router.add("POST", campaign + "/deletion-requests/{d}/approve", GovernanceRoutes::approveDeletion);
        router.add("POST", campaign + "/deletion-requests/{d}/cancel", GovernanceRoutes::cancelDeletion);
        router.add("GET", "/api/v2/admin/direct-message-reports", GovernanceRoutes::reports);
        router.add("PATCH", "/api/v2/admin/direct-message-reports/{r}", GovernanceRoutes::decideReport);
        router.add("POST", "/api/v2/me/social/reauthorize", GovernanceRoutes::reauthorize);
    }

    /** The caller's owner membership in the active campaign {c}, after recent MFA. */
    private static ApiDtos.CampaignMemberDto owner(Exchange exchange) {
        ApiDtos.CampaignMemberDto member = exchange.writer(MemberRoleDto.OWNER);
        exchange.store.auth.recentMfa(exchange);
        return member;
    }

    private static void inviteOwner(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto inviter = owner(exchange);
        ApiDtos.CampaignMemberDto candidate = exchange.store.members.get(
                exchange.body(LifecycleDtos.OwnerInvitationRequest.class).memberId());
        if (candidate == null || !candidate.campaignId().equals(inviter.campaignId())
                || candidate.removedAt() != null) {
            throw Exchange.fail(404, "member_not_found", "No such member in this campaign");
        }
        if (candidate.role() == MemberRoleDto.OWNER) {
            throw Exchange.fail(409, "already_owner", candidate.displayName() + " is already an owner");
        }
        Instant now = Instant.now();
        LifecycleDtos.OwnerInvitationResponse invitation = new LifecycleDtos.OwnerInvitationResponse(UuidV7.next(),
                inviter.campaignId(), candidate.id(), inviter.userId(), LifecycleDtos.InvitationStatus.PENDING, now,
                now.plus(Duration.ofDays(7)), null, null);
        OWNER_INVITATIONS.put(invitation.id(), invitation);
        exchange.send(201, invitation);
    }

    /** The candidate accepts a pending, unexpired invitation and becomes an equal owner. */
    private static void acceptOwner(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto old = exchange.writer(MemberRoleDto.values());
        exchange.store.auth.recentMfa(exchange);
        LifecycleDtos.OwnerInvitationResponse invitation = OWNER_INVITATIONS.get(exchange.id("i"));
        if (invitation == null || !invitation.candidateMemberId().equals(old.id())) {
            throw Exchange.fail(404, "owner_invitation_not_found", "No owner invitation for you has this id");
        }
        Instant now = Instant.now();
        if (invitation.status() != LifecycleDtos.InvitationStatus.PENDING || invitation.expiresAt().isBefore(now)) {
            throw Exchange.fail(409, "owner_invitation_closed", "This owner invitation is no longer pending");
        }
        OWNER_INVITATIONS.put(invitation.id(), new LifecycleDtos.OwnerInvitationResponse(invitation.id(),
                invitation.campaignId(), old.id(), invitation.invitedByUserId(), LifecycleDtos.InvitationStatus.ACCEPTED,
                invitation.createdAt(), invitation.expiresAt(), now, null));
        exchange.send(CampaignRoutes.changeRole(exchange, old, MemberRoleDto.OWNER));
    }

    /** An owner takes another role while another active owner remains. */
    private static void demote(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto old = owner(exchange);
        exchange.ifMatch(old.version());
        MemberRoleDto role = exchange.body(LifecycleDtos.OwnerSelfDemoteRequest.class).role();
        if (owners(exchange, old.campaignId()).size() < 2) {
            throw Exchange.fail(409, "last_owner", "Another active owner must remain");
        }
        exchange.send(CampaignRoutes.changeRole(exchange, old, role));
    }

    private static List<ApiDtos.CampaignMemberDto> owners(Exchange exchange, UUID campaignId) {
        return exchange.store.members(campaignId).stream().filter(member -> member.role() == MemberRoleDto.OWNER)
                .toList();
    }

    /** The caller's owner membership in the archived campaign {c}, after recent MFA. */
    private static ApiDtos.CampaignMemberDto archivedOwner(Exchange exchange) {
        ApiDtos.CampaignMemberDto member = exchange.member();
        if (member.role() != MemberRoleDto.OWNER) {
            throw Exchange.fail(403, "forbidden", "Only an owner may delete the campaign");
        }
        if (exchange.store.campaigns.get(member.campaignId()).status() != ApiDtos.CampaignStatusDto.ARCHIVED) {
            throw Exchange.fail(409, "campaign_not_archived", "Archive the campaign before deleting it");
        }
        exchange.store.auth.recentMfa(exchange);
        return member;
    }

    /** Opens a deletion request of the archived campaign; every active owner, the requester too, must approve it. */
    private static void requestDeletion(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto owner = archivedOwner(exchange);
        if (DELETIONS.values().stream().anyMatch(deletion -> deletion.response().campaignId().equals(
                owner.campaignId()) && deletion.response().status() != LifecycleDtos.DeletionStatus.CANCELLED)) {
            throw Exchange.fail(409, "deletion_pending", "This campaign already has a deletion request");
        }
        Deletion deletion = new Deletion(new LifecycleDtos.CampaignDeletionResponse(UuidV7.next(),
                owner.campaignId(), LifecycleDtos.DeletionStatus.AWAITING_APPROVALS,
                owners(exchange, owner.campaignId()).size(), 0, null, Instant.now()), new HashSet<>());
        exchange.send(201, store(exchange, deletion));
    }

    private static void approveDeletion(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto owner = archivedOwner(exchange);
        Deletion deletion = deletion(exchange, owner);
        if (deletion.response().status() != LifecycleDtos.DeletionStatus.AWAITING_APPROVALS
                || deletion.approvers().contains(owner.userId())) {
            throw Exchange.fail(409, "deletion_not_awaiting_you", "This request needs no approval from you");
        }
        exchange.send(approve(exchange, deletion, owner));
    }

    private static void cancelDeletion(Exchange exchange) throws ProtocolException {
        Deletion deletion = deletion(exchange, archivedOwner(exchange));
        LifecycleDtos.CampaignDeletionResponse old = deletion.response();
        if (old.status() == LifecycleDtos.DeletionStatus.CANCELLED) {
            throw Exchange.fail(409, "deletion_cancelled", "This deletion request is already cancelled");
        }
        exchange.send(store(exchange, new Deletion(new LifecycleDtos.CampaignDeletionResponse(old.id(),
                old.campaignId(), LifecycleDtos.DeletionStatus.CANCELLED, old.requiredApprovals(),
                old.receivedApprovals(), null, old.createdAt()), deletion.approvers())));
    }

    private static Deletion deletion(Exchange exchange, ApiDtos.CampaignMemberDto owner) {
        Deletion deletion = DELETIONS.get(exchange.id("d"));
        if (deletion == null || !deletion.response().campaignId().equals(owner.campaignId())) {
            throw Exchange.fail(404, "deletion_not_found", "No deletion request of this campaign has this id");
        }
        return deletion;
    }

    /** Adds the owner's approval; the last one schedules the purge 30 days later. */
    private static LifecycleDtos.CampaignDeletionResponse approve(Exchange exchange, Deletion deletion,
            ApiDtos.CampaignMemberDto owner) {
        deletion.approvers().add(owner.userId());
        LifecycleDtos.CampaignDeletionResponse old = deletion.response();
        boolean scheduled = deletion.approvers().size() >= old.requiredApprovals();
        return store(exchange, new Deletion(new LifecycleDtos.CampaignDeletionResponse(old.id(), old.campaignId(),
                scheduled ? LifecycleDtos.DeletionStatus.SCHEDULED : LifecycleDtos.DeletionStatus.AWAITING_APPROVALS,
                old.requiredApprovals(), deletion.approvers().size(),
                scheduled ? Instant.now().plus(Duration.ofDays(30)) : null, old.createdAt()), deletion.approvers()));
    }

    private static LifecycleDtos.CampaignDeletionResponse store(Exchange exchange, Deletion deletion) {
        LifecycleDtos.CampaignDeletionResponse response = deletion.response();
        DELETIONS.put(response.id(), deletion);
        ApiDtos.CampaignDto campaign = exchange.store.campaigns.get(response.campaignId());
        exchange.changed(campaign.id(), ResourceType.CAMPAIGN, campaign.id(), campaign.version(), List.of("deletion"));
        return response;
    }

    /** A community admin, after recent MFA. */
    private static void admin(Exchange exchange) {
        if (!CommunityRoutes.admin(exchange.user())) {
            throw Exchange.fail(403, "forbidden", "Only a community admin may review reports");
        }
        exchange.store.auth.recentMfa(exchange);
    }

    private static void reports(Exchange exchange) throws ProtocolException {
        admin(exchange);
        exchange.send(new WorkspaceDtos.DirectReportList(exchange.latest(List.copyOf(SocialRoutes.REPORTS.values())),
                null));
    }

    private static void decideReport(Exchange exchange) throws ProtocolException {
        admin(exchange);
        WorkspaceDtos.DirectReport old = SocialRoutes.REPORTS.get(exchange.id("r"));
        if (old == null) {
            throw Exchange.fail(404, "report_not_found", "No direct-message report has this id");
        }
        exchange.ifMatch(old.version());
        WorkspaceDtos.DirectReportDecision decision = exchange.body(WorkspaceDtos.DirectReportDecision.class);
        Instant now = Instant.now();
        WorkspaceDtos.DirectReport report = new WorkspaceDtos.DirectReport(old.id(), old.conversationId(),
                old.reporterUserId(), old.reportedUserId(), old.category(), old.reason(), decision.status(),
                old.version() + 1, old.evidence(), decision.reason(), old.createdAt(), now,
                decision.status() == WorkspaceDtos.DirectReportStatus.REVIEWING ? null : now);
        SocialRoutes.REPORTS.put(report.id(), report);
        exchange.send(report);
    }

    /** Starts a browser handoff; the friend action is applied for the caller when the browser approves it. */
    private static void reauthorize(Exchange exchange) throws ProtocolException {
        UUID me = exchange.user().id();
        WorkspaceDtos.SocialReauthorization request = exchange.body(WorkspaceDtos.SocialReauthorization.class);
        UUID other = null;
        if (request.handle() != null) {
            other = exchange.store.users.stream().filter(user -> SocialRoutes.handle(user).equals(request.handle()))
                    .map(ApiDtos.UserDto::id).filter(id -> !id.equals(me)).findFirst()
                    .orElseThrow(() -> Exchange.fail(404, "user_not_found", "No other user has this handle"));
        }
        List<UUID> outgoing = List.of(me, other == null ? me : other);
        List<UUID> incoming = outgoing.reversed();
        Runnable action = switch (request.action()) {
            case "send_request" -> () -> {
                if (REQUESTS.remove(incoming)) {
                    FRIENDS.addAll(List.of(outgoing, incoming));
                } else if (!FRIENDS.contains(outgoing)) {
                    REQUESTS.add(outgoing);
                }
            };
            case "accept_request" -> () -> {
                if (REQUESTS.remove(incoming)) {
                    FRIENDS.addAll(List.of(outgoing, incoming));
                }
            };
            case "decline_request" -> () -> REQUESTS.remove(incoming);
            case "cancel_request" -> () -> REQUESTS.remove(outgoing);
            case "remove_friend" -> () -> FRIENDS.removeAll(List.of(outgoing, incoming));
            default -> () -> { };
        };
        exchange.send(exchange.store.auth.begin(exchange, new AuthDtos.AuthStartRequest(AuthDtos.ClientKind.DESKTOP,
                AuthDtos.Assurance.BASELINE), () -> {
                    action.run();
                    for (UUID user : new HashSet<>(outgoing)) {
                        exchange.realtime.toUser(user, new RealtimeMessages.DirectRelationshipChanged(null, null,
                                UuidV7.next()));
                    }
                }));
    }

    /** The user's AZAS friends and friend requests. */
    static WorkspaceDtos.SocialSnapshot snapshot(Store store, UUID userId) {
        return new WorkspaceDtos.SocialSnapshot(true, Instant.now(), false, people(store, FRIENDS, userId, true),
                people(store, REQUESTS, userId, false), people(store, REQUESTS, userId, true));
    }

    /** The other side of each pair that has the user first ({@code first}) or second. */
    private static List<WorkspaceDtos.SocialPerson> people(Store store, Set<List<UUID>> pairs, UUID userId,
            boolean first) {
        return pairs.stream().filter(pair -> pair.get(first ? 0 : 1).equals(userId))
                .map(pair -> store.user(pair.get(first ? 1 : 0)))
                .map(user -> new WorkspaceDtos.SocialPerson(SocialRoutes.handle(user), user.displayName(), null))
                .limit(100).toList();
    }
}
