package com.minonor.stubs.server;

import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.WorkspaceDtos;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: the campaign hub and the
 * lists the client fetches with it (chat, story timeline, resources, inventory transactions).
 * DM-team chat items and resources are listed to owners and GMs only.
 */
final class WorkspaceRoutes {

    private static final List<String> HUBS = List.of("dashboard", "live", "story", "world", "roster", "studio");

    private WorkspaceRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/v2/campaigns/{c}/hub", WorkspaceRoutes::hub);
        router.add("GET", "/api/v2/campaigns/{c}/chat/items", WorkspaceRoutes::chatItems);
        router.add("GET", "/api/v2/campaigns/{c}/story/timeline", WorkspaceRoutes::timeline);
        router.add("GET", "/api/v2/campaigns/{c}/resources", WorkspaceRoutes::resources);
        router.add("GET", "/api/v2/campaigns/{c}/inventory-transactions", WorkspaceRoutes::inventory);
    }

    private static void hub(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto member = exchange.member();
        UUID campaignId = member.campaignId();
        WorkspaceDtos.SessionSummary active = exchange.store.timeline.stream()
                .map(WorkspaceDtos.StoryTimelineItem::session)
                .filter(session -> session.campaignId().equals(campaignId) && session.endedAt() == null)
                .reduce((first, second) -> second).orElse(null);
        exchange.send(new WorkspaceDtos.CampaignHub(campaignId, member.id(), HUBS,
                exchange.store.campaignChannels.get(campaignId), member.role().name().toLowerCase(Locale.ROOT),
                active, List.of()));
    }

    private static void chatItems(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto member = exchange.member();
        UUID campaignId = member.campaignId();
        String channel = exchange.query("channel_id");
        exchange.send(new WorkspaceDtos.ChatItemList(exchange.latest(exchange.store.chatItems.stream()
                .filter(item -> item.campaignId().equals(campaignId) && item.channelId().toString().equals(channel))
                .filter(item -> admits(item.audience(), member))
                .toList()), null));
    }

    private static void timeline(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.member().campaignId();
        exchange.send(new WorkspaceDtos.StoryTimeline(exchange.latest(exchange.store.timeline.stream()
                .filter(item -> item.session().campaignId().equals(campaignId)).toList())));
    }

    private static void resources(Exchange exchange) throws ProtocolException {
        ApiDtos.CampaignMemberDto member = exchange.member();
        exchange.send(new WorkspaceDtos.WorkspaceResourceList(exchange.latest(exchange.store.resources.values()
                .stream().filter(resource -> resource.campaignId().equals(member.campaignId())
                        && resource.deletedAt() == null && admits(resource.audience(), member))
                .toList()), null));
    }

    /** Everyone sees an item but one for the DM team, which only owners and GMs see. */
    private static boolean admits(WorkspaceDtos.Audience audience, ApiDtos.CampaignMemberDto member) {
        return audience.kind() != WorkspaceDtos.AudienceKind.DM_TEAM
                || member.role() == ApiDtos.MemberRoleDto.OWNER || member.role() == ApiDtos.MemberRoleDto.GM;
    }

    private static void inventory(Exchange exchange) throws ProtocolException {
        UUID campaignId = exchange.member().campaignId();
        String status = exchange.query("status");
        exchange.send(new WorkspaceDtos.InventoryTransactionList(exchange.latest(exchange.store.inventory.values()
                .stream().filter(transaction -> transaction.campaignId().equals(campaignId) && (status == null
                        || transaction.status().name().toLowerCase(Locale.ROOT).equals(status)))
                .toList()), null));
    }
}
