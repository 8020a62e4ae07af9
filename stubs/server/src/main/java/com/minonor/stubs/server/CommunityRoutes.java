package com.minonor.stubs.server;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.protocol.WorkspaceDtos.CommunityPublicationStatus;
import com.minonor.protocol.WorkspaceDtos.CommunityReviewStatus;

import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: the community library
 * (public browsing, submissions, corrections, reports) and its curation. Each server starts with
 * two original approved entries. Curators are the development users whose display names the
 * system property {@code minonor.standin.communityAdmins} lists (comma separated); curation and
 * report decisions need recent MFA.
 */
final class CommunityRoutes {

    private static final String ADMINS = "minonor.standin.communityAdmins";

    /** One entry: its owner, the latest submission and the approved version the library serves. */
    private static final class Entry {
        final UUID id = UuidV7.next();
        final UUID ownerId;
        WorkspaceDtos.CommunitySubmission submission;
        CommunityPublicationStatus publication = CommunityPublicationStatus.DRAFT;
        CommunityReviewStatus review = CommunityReviewStatus.SUBMITTED;
        WorkspaceDtos.PublicCommunityEntry published;
        Instant updatedAt = Instant.now();

        Entry(UUID ownerId, WorkspaceDtos.CommunitySubmission submission) {
            this.ownerId = ownerId;
            this.submission = submission;
        }

        WorkspaceDtos.CommunityEntry dto() {
            return new WorkspaceDtos.CommunityEntry(id, submission.title(), submission.summary(),
                    submission.contentType(), submission.language(), submission.accessibilityNotes(), publication,
                    review, submission.version(), published == null ? null : published.versionId(), updatedAt);
        }
    }

    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, WorkspaceDtos.CommunityReportAdmin> reports = new LinkedHashMap<>();

    private CommunityRoutes() {
    }

    static void register(Router router) {
        CommunityRoutes community = new CommunityRoutes();
        community.seed("Lantern of the Quiet Tide", WorkspaceDtos.CommunityContentType.ITEM, "item",
                "A brass lantern whose flame burns lower as the tide rises, warning coastal travellers.",
                Map.of("rarity", "uncommon", "effect", "The flame gutters one minute before water reaches it."));
        community.seed("Glasswing Ferry Ambush", WorkspaceDtos.CommunityContentType.ENCOUNTER, "encounter",
                "River raiders board a slow glass-hulled ferry at dusk; the crew must hold the wheelhouse.",
                Map.of("rounds", 6, "goal", "Keep the wheelhouse until the ferry reaches the far landing."));
        router.add("GET", "/api/v2/public/community", community::browse);
        router.add("GET", "/api/v2/community/mine", community::mine);
        router.add("GET", "/api/v2/community/submissions", community::queue);
        router.add("POST", "/api/v2/community/submissions", community::submit);
        router.add("POST", "/api/v2/community/{e}/revisions", community::revise);
        router.add("POST", "/api/v2/community/{e}/curation", community::curate);
        router.add("POST", "/api/v2/community/{e}/reports", community::report);
        router.add("GET", "/api/v2/community/reports", community::reports);
        router.add("POST", "/api/v2/community/reports/{r}/decision", community::decide);
    }

    /** Whether the user curates the community library (also what {@code /me/advanced} reports). */
    static boolean admin(ApiDtos.UserDto user) {
        return Arrays.stream(System.getProperty(ADMINS, "").split(","))
                .anyMatch(name -> name.strip().equals(user.displayName()));
    }

    private void seed(String title, WorkspaceDtos.CommunityContentType type, String kind, String summary,
            Map<String, Object> body) {
        Entry entry = new Entry(null, new WorkspaceDtos.CommunitySubmission(title, summary, type, "en", "", "1.0.0",
                Map.of("description", summary, "tags", List.of(), "systemData",
                        Map.of("sourceKind", kind, "body", body)),
                new WorkspaceDtos.RightsAttestation(true, "Written for the MinoNor stand-in library.",
                        "Free to use in any campaign.")));
        entries.put(entry.id, entry);
        approve(entry);
    }

    /** Publishes the entry's submission as a new immutable version, digested over its canonical JSON. */
    private static void approve(Entry entry) {
        String digest;
        try {
            byte[] canonical = Exchange.CODEC.mapper().writer().with(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                    .writeValueAsBytes(entry.submission);
            digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonical));
        } catch (Exception exception) {
            throw new IllegalStateException("The entry content could not be digested", exception);
        }
        WorkspaceDtos.CommunitySubmission content = entry.submission;
        entry.published = new WorkspaceDtos.PublicCommunityEntry(entry.id, content.title(), content.summary(),
                content.contentType(), content.language(), content.accessibilityNotes(), UuidV7.next(),
                content.version(), digest, Instant.now());
        entry.publication = CommunityPublicationStatus.APPROVED;
        entry.review = CommunityReviewStatus.NONE;
    }

    /** Approved entries, without authentication, filtered by search text and content type. */
    private void browse(Exchange exchange) throws ProtocolException {
        if (exchange.limit() > 50) {
            throw Exchange.fail(400, "validation_failed", "limit must be between 1 and 50");
        }
        String search = exchange.query("search") == null ? "" : exchange.query("search").toLowerCase(Locale.ROOT);
        String type = exchange.query("content_type");
        exchange.send(new WorkspaceDtos.PublicCommunityEntryList(exchange.latest(entries.values().stream()
                .filter(entry -> entry.publication == CommunityPublicationStatus.APPROVED)
                .map(entry -> entry.published)
                .filter(published -> (published.title() + "\n" + published.summary()).toLowerCase(Locale.ROOT)
                        .contains(search))
                .filter(published -> type == null
                        || published.contentType().name().toLowerCase(Locale.ROOT).equals(type))
                .toList()), null));
    }

    private void mine(Exchange exchange) throws ProtocolException {
        UUID userId = exchange.user().id();
        exchange.send(new WorkspaceDtos.CommunityEntryList(exchange.latest(entries.values().stream()
                .filter(entry -> userId.equals(entry.ownerId)).map(Entry::dto).toList()), null));
    }

    private void submit(Exchange exchange) throws ProtocolException {
        Entry entry = new Entry(exchange.user().id(), exchange.body(WorkspaceDtos.CommunitySubmission.class));
        entries.put(entry.id, entry);
        exchange.send(201, entry.dto());
    }

    /** The owner's correction: a newer version, reviewed before it replaces the approved one. */
    private void revise(Exchange exchange) throws ProtocolException {
        Entry entry = entries.get(exchange.id("e"));
        if (entry == null || !exchange.user().id().equals(entry.ownerId)) {
            throw Exchange.fail(404, "not_found", "No community submission of yours has this id");
        }
        WorkspaceDtos.CommunitySubmission submission = exchange.body(WorkspaceDtos.CommunitySubmission.class);
        if (compare(submission.version(), entry.submission.version()) <= 0) {
            throw Exchange.fail(409, "version_not_newer",
                    "A correction needs a version after " + entry.submission.version());
        }
        entry.submission = submission;
        entry.review = CommunityReviewStatus.SUBMITTED;
        entry.updatedAt = Instant.now();
        exchange.send(entry.dto());
    }

    private static int compare(String left, String right) {
        int[] a = Arrays.stream(left.split("\\.")).mapToInt(Integer::parseInt).toArray();
        int[] b = Arrays.stream(right.split("\\.")).mapToInt(Integer::parseInt).toArray();
        return Arrays.compare(a, b);
    }

    private static void curator(Exchange exchange) {
        if (!admin(exchange.user())) {
            throw Exchange.fail(403, "forbidden", "Only community curators may do this");
        }
    }

    /** Every entry, so curators can act on pending submissions and on published ones. */
    private void queue(Exchange exchange) throws ProtocolException {
        curator(exchange);
        exchange.send(new WorkspaceDtos.CommunityEntryList(exchange.latest(entries.values().stream()
                .map(Entry::dto).toList()), null));
    }

    private void curate(Exchange exchange) throws ProtocolException {
        curator(exchange);
        exchange.store.auth.recentMfa(exchange);
        Entry entry = entries.get(exchange.id("e"));
        if (entry == null) {
            throw Exchange.fail(404, "not_found", "No community entry has this id");
        }
        WorkspaceDtos.CommunityCuration curation = exchange.body(WorkspaceDtos.CommunityCuration.class);
        boolean pending = entry.review == CommunityReviewStatus.SUBMITTED;
        CommunityPublicationStatus publication = entry.publication;
        boolean allowed = switch (curation.action()) {
            case APPROVE, REJECT -> pending;
            case UNLIST -> publication == CommunityPublicationStatus.APPROVED;
            case RELIST -> publication == CommunityPublicationStatus.UNLISTED;
            case TAKE_DOWN -> publication != CommunityPublicationStatus.TAKEN_DOWN;
        };
        if (!allowed) {
            throw Exchange.fail(409, "invalid_transition", "The entry's state does not allow "
                    + curation.action().name().toLowerCase(Locale.ROOT));
        }
        switch (curation.action()) {
            case APPROVE -> approve(entry);
            case REJECT -> entry.review = CommunityReviewStatus.REJECTED;
            case UNLIST -> entry.publication = CommunityPublicationStatus.UNLISTED;
            case RELIST -> entry.publication = CommunityPublicationStatus.APPROVED;
            case TAKE_DOWN -> entry.publication = CommunityPublicationStatus.TAKEN_DOWN;
        }
        entry.updatedAt = Instant.now();
        exchange.send(entry.dto());
    }

    /** Anyone signed in may report an entry the library serves. */
    private void report(Exchange exchange) throws ProtocolException {
        exchange.user();
        Entry entry = entries.get(exchange.id("e"));
        if (entry == null || entry.publication != CommunityPublicationStatus.APPROVED) {
            throw Exchange.fail(404, "not_found", "No approved community entry has this id");
        }
        WorkspaceDtos.CommunityReportCreate create = exchange.body(WorkspaceDtos.CommunityReportCreate.class);
        WorkspaceDtos.CommunityReportAdmin report = new WorkspaceDtos.CommunityReportAdmin(UuidV7.next(), entry.id,
                create.category(), "open", Instant.now(), create.details(), null, null);
        reports.put(report.id(), report);
        exchange.send(201, new WorkspaceDtos.CommunityReport(report.id(), entry.id, report.category(),
                report.status(), report.createdAt()));
    }

    private void reports(Exchange exchange) throws ProtocolException {
        curator(exchange);
        String status = exchange.query("status");
        exchange.send(new WorkspaceDtos.CommunityReportList(exchange.latest(reports.values().stream()
                .filter(report -> status == null || report.status().equals(status)).toList()), null));
    }

    /** Open reports may be taken into review; open or reviewing ones resolved or dismissed, once. */
    private void decide(Exchange exchange) throws ProtocolException {
        curator(exchange);
        exchange.store.auth.recentMfa(exchange);
        WorkspaceDtos.CommunityReportAdmin old = reports.get(exchange.id("r"));
        if (old == null) {
            throw Exchange.fail(404, "not_found", "No community report has this id");
        }
        WorkspaceDtos.CommunityReportDecision decision = exchange.body(WorkspaceDtos.CommunityReportDecision.class);
        boolean review = decision.action() == WorkspaceDtos.CommunityReportDecisionAction.REVIEW;
        if (review ? !old.status().equals("open") : old.resolvedAt() != null) {
            throw Exchange.fail(409, "invalid_transition", "The report is already " + old.status());
        }
        String status = switch (decision.action()) {
            case REVIEW -> "reviewing";
            case RESOLVE -> "resolved";
            case DISMISS -> "dismissed";
        };
        WorkspaceDtos.CommunityReportAdmin decided = new WorkspaceDtos.CommunityReportAdmin(old.id(), old.entryId(),
                old.category(), status, old.createdAt(), old.details(), review ? null : decision.reason(),
                review ? null : Instant.now());
        reports.put(decided.id(), decided);
        exchange.send(decided);
    }
}
