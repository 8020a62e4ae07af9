/*
 * Defines a fixed catalogue of client commands. Each command has an id, a title, an icon, an
 * optional shortcut, search terms, a target destination and the conditions under which it is
 * enabled. Every entry is checked by the Action constructor when the static list is built, so one
 * invalid entry makes class initialisation fail. Callers read the catalogue through all or filter
 * it by text through search. They then ask each Action whether it is enabled for the current role,
 * campaign selection and live-session state.
 */
package com.minonor.client.core;

import com.minonor.domain.MemberRole;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Static catalogue of client actions with their shortcuts, search terms, and role requirements. */
public final class ClientActionRegistry {
    /**
     * Several actions can share one destination; for example, chat, session, roll and sound
     * actions all target LIVE.
     */
    public enum Destination {
        HOME, LIVE, OVERVIEW, STORY, WORLD, SOCIAL, CAMPAIGN_ACCESS, STUDIO, CHARACTER, MORE
    }
    public record Action(
            String id,
            String title,
            String icon,
            String shortcut,
            Set<String> searchTerms,
            Destination destination,
            boolean requiresCampaign,
            boolean requiresActiveSession,
            Set<MemberRole> roles) {
        /**
         * The id must start with a lowercase letter followed by 2 to 63 lowercase letters, digits,
         * dots or hyphens, which gives 3 to 64 characters. "home.open" passes, while "Home" or
         * "ab" throws.
         */
        public Action {
            if (id == null || !id.matches("^[a-z][a-z0-9.-]{2,63}$")) {
                throw new IllegalArgumentException("action id is not canonical");
            }
            if (title == null || title.isBlank() || title.length() > 80) {
                throw new IllegalArgumentException("action title is invalid");
            }
            // An icon is 2 to 32 characters and, unlike an id, may not contain dots.
            if (icon == null || !icon.matches("^[a-z][a-z0-9-]{1,31}$")) {
                throw new IllegalArgumentException("action icon is invalid");
            }
            // A null shortcut becomes empty, and surrounding whitespace is stripped before the
            // 32-character limit is checked.
            shortcut = shortcut == null ? "" : shortcut.strip();
            if (shortcut.length() > 32) {
                throw new IllegalArgumentException("shortcut is invalid");
            }
            // Set.copyOf makes an unmodifiable copy, so later changes to the caller's set do not
            // reach the action. Each term must be non-blank and at most 40 characters.
            searchTerms = Set.copyOf(Objects.requireNonNull(searchTerms, "searchTerms"));
            if (searchTerms.stream().anyMatch(term -> term == null || term.isBlank() || term.length() > 40)) {
                throw new IllegalArgumentException("search term is invalid");
            }
            destination = Objects.requireNonNull(destination, "destination");
            roles = Set.copyOf(Objects.requireNonNull(roles, "roles"));
        }

        /**
         * Applies the checks in order: campaign requirement, then active-session requirement, then
         * role. For example, roll.request for a GM with a campaign selected but no active session
         * returns false before the role is looked at.
         */
        public boolean enabled(
                MemberRole role,
                boolean campaignSelected,
                boolean activeSession) {
            if (requiresCampaign && !campaignSelected) {
                return false;
            }
            if (requiresActiveSession && !activeSession) {
                return false;
            }
            // && binds tighter than ||. An empty role set therefore enables the action for any
            // role, including null, and a non-empty set needs a non-null listed role.
            return roles.isEmpty() || role != null && roles.contains(role);
        }
    }

    /**
     * Differs from an empty set: EVERY_ROLE still rejects a null role in enabled, while Set.of()
     * accepts it.
     */
    private static final Set<MemberRole> EVERY_ROLE = Set.of(MemberRole.values());
    private static final Set<MemberRole> PARTICIPANTS = Set.of(
            MemberRole.OWNER, MemberRole.GM, MemberRole.PLAYER, MemberRole.SCRIBE);
    private static final Set<MemberRole> DM_TEAM = Set.of(
            MemberRole.OWNER, MemberRole.GM);
    /**
     * The order of this list is the order returned by all and kept by search.
     */
    private static final List<Action> ACTIONS = List.of(
            action("home.open", "Open Home", "home", "Ctrl+1", Set.of("campaigns", "recent"), Destination.HOME, false, false, Set.of()),
            action("live.open", "Open Live", "live", "Ctrl+2", Set.of("session", "chat"), Destination.LIVE, true, false, EVERY_ROLE),
            action("campaign.overview", "Open campaign overview", "overview", "Ctrl+3", Set.of("dashboard", "summary"), Destination.OVERVIEW, true, false, EVERY_ROLE),
            action("campaign.story", "Open Story", "story", "", Set.of("timeline", "chapter", "scene"), Destination.STORY, true, false, EVERY_ROLE),
            action("campaign.world", "Open World", "world", "", Set.of("map", "handout", "lore"), Destination.WORLD, true, false, EVERY_ROLE),
            action("campaign.access.manage", "Manage campaign people", "people", "", Set.of("party", "roster", "role", "permission", "invite"), Destination.CAMPAIGN_ACCESS, true, false, EVERY_ROLE),
            action("campaign.studio", "Open Studio", "studio", "", Set.of("schema", "template", "builder"), Destination.STUDIO, true, false, DM_TEAM),
            action("character.open", "Open Character", "character", "Ctrl+4", Set.of("sheet", "inventory"), Destination.CHARACTER, true, false, EVERY_ROLE),
            action("chat.post", "Write a message", "message", "M", Set.of("chat", "composer"), Destination.LIVE, true, false, PARTICIPANTS),
            action("session.start", "Start session", "session-start", "", Set.of("chapter", "live"), Destination.LIVE, true, false, DM_TEAM),
            action("session.end", "End session", "session-end", "", Set.of("chapter", "live"), Destination.LIVE, true, true, DM_TEAM),
            action("roll.request", "Request a roll", "roll", "R", Set.of("dice", "check"), Destination.LIVE, true, true, DM_TEAM),
            action("map.reveal", "Reveal map area", "map", "", Set.of("fog", "token"), Destination.WORLD, true, true, DM_TEAM),
            action("sound.play", "Play shared sound", "audio", "", Set.of("music", "cue"), Destination.LIVE, true, true, DM_TEAM),
            action("appearance.open", "Appearance & accessibility", "appearance", "", Set.of("theme", "density", "contrast", "text"), Destination.MORE, false, false, Set.of()),
            action("social.open", "Open Social", "friends", "", Set.of("azas", "friends", "messages", "requests", "people"), Destination.SOCIAL, false, false, Set.of()),
            action("community.browse", "Browse community library", "community", "", Set.of("discover", "library", "import"), Destination.MORE, false, false, Set.of())
    );

    private ClientActionRegistry() {
    }

    /**
     * Returns the unmodifiable shared list itself, not a copy.
     */
    public static List<Action> all() {
        return ACTIONS;
    }

    /**
     * A null or blank query returns the whole catalogue. Otherwise matching is a case-insensitive
     * substring test on the id, the title and each search term. The id is not lowercased because
     * its pattern already forces lowercase. For example, "CHAT" becomes "chat" and yields
     * live.open (term "chat") and chat.post (id), in that order.
     */
    public static List<Action> search(String query) {
        String normalized = query == null ? "" : query.strip().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return ACTIONS;
        }
        return ACTIONS.stream()
                .filter(action -> action.id().contains(normalized)
                        || action.title().toLowerCase(Locale.ROOT).contains(normalized)
                        || action.searchTerms().stream().anyMatch(term -> term.toLowerCase(Locale.ROOT).contains(normalized)))
                .toList();
    }

    /**
     * Forwards to the record constructor, so every catalogue entry goes through the same
     * validation.
     */
    private static Action action(
            String id,
            String title,
            String icon,
            String shortcut,
            Set<String> searchTerms,
            Destination destination,
            boolean requiresCampaign,
            boolean requiresActiveSession,
            Set<MemberRole> roles) {
        return new Action(
                id, title, icon, shortcut, searchTerms, destination,
                requiresCampaign, requiresActiveSession, roles);
    }
}
