package com.minonor.stubs.server;

import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.WorkspaceDtos;

import java.time.Instant;
import java.util.List;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: what the client asks about
 * the signed-in user (notifications, UI preferences, AZAS friends, advanced status).
 */
final class MeRoutes {

    private static final String RELEASE_VERSION = "1.1.2";

    private MeRoutes() {
    }

    static void register(Router router) {
        router.add("GET", "/api/v2/me/notifications", MeRoutes::notifications);
        router.add("GET", "/api/v2/me/ui-preferences", MeRoutes::preferences);
        router.add("PATCH", "/api/v2/me/ui-preferences", MeRoutes::updatePreferences);
        router.add("POST", "/api/v2/me/ui-preferences/reset", MeRoutes::resetPreferences);
        router.add("GET", "/api/v2/me/social", MeRoutes::social);
        router.add("GET", "/api/v2/me/advanced", MeRoutes::advanced);
    }

    private static void notifications(Exchange exchange) throws ProtocolException {
        boolean unreadOnly = "true".equals(exchange.query("unread_only"));
        List<WorkspaceDtos.NotificationItem> items = exchange.store.notifications(exchange.user().id()).stream()
                .filter(item -> !unreadOnly || item.readAt() == null).toList();
        exchange.send(new WorkspaceDtos.NotificationList(exchange.latest(items), null));
    }

    private static WorkspaceDtos.UiPreferences current(Exchange exchange) {
        return exchange.store.uiPreferences.getOrDefault(exchange.user().id(), WorkspaceDtos.UiPreferences.defaults());
    }

    private static void preferences(Exchange exchange) throws ProtocolException {
        exchange.send(current(exchange));
    }

    private static void updatePreferences(Exchange exchange) throws ProtocolException {
        WorkspaceDtos.UiPreferences current = current(exchange);
        exchange.ifMatch(current.version());
        store(exchange, exchange.body(WorkspaceDtos.UiPreferencesUpdate.class), current.version() + 1);
    }

    private static void resetPreferences(Exchange exchange) throws ProtocolException {
        WorkspaceDtos.UiPreferences current = current(exchange);
        exchange.ifMatch(current.version());
        store(exchange, WorkspaceDtos.UiPreferences.defaults().asUpdate(), current.version() + 1);
    }

    private static void store(Exchange exchange, WorkspaceDtos.UiPreferencesUpdate update, long version)
            throws ProtocolException {
        WorkspaceDtos.UiPreferences saved = new WorkspaceDtos.UiPreferences(update.themeMode(), update.accent(),
                update.density(), update.textScale(), update.contrast(), update.motion(), update.ribbonCollapsed(),
                update.desktopLayout(), update.navigationCollapsed(), update.socialDrawerMode(),
                update.socialDrawerTab(), update.socialDrawerWidth(), update.appearOffline(), version, Instant.now());
        exchange.store.uiPreferences.put(exchange.user().id(), saved);
        exchange.send(saved);
    }

    private static void social(Exchange exchange) throws ProtocolException {
        exchange.user();
        exchange.send(new WorkspaceDtos.SocialSnapshot(true, Instant.now(), false, List.of(), List.of(), List.of()));
    }

    private static void advanced(Exchange exchange) throws ProtocolException {
        boolean admin = CommunityRoutes.admin(exchange.user());
        exchange.send(new WorkspaceDtos.AdvancedStatus(admin, Instant.now(), RELEASE_VERSION,
                exchange.requestId));
    }
}
