package com.minonor.stubs.server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.UuidV7;
import com.minonor.protocol.ApiDtos.CampaignMemberDto;
import com.minonor.protocol.ApiDtos.MemberRoleDto;
import com.minonor.protocol.ProtocolException;
import com.minonor.protocol.RealtimeMessages.ResourceType;
import com.minonor.protocol.WorkspaceDtos;
import com.minonor.protocol.WorkspaceDtos.CharacterSheetBody;
import com.minonor.protocol.WorkspaceDtos.InventoryTransaction;
import com.minonor.protocol.WorkspaceDtos.ResourceKind;
import com.minonor.protocol.WorkspaceDtos.SheetInventoryEntry;
import com.minonor.protocol.WorkspaceDtos.UploadSession;
import com.minonor.protocol.WorkspaceDtos.UploadStatus;
import com.minonor.protocol.WorkspaceDtos.WorkspaceResource;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the MinoNor server, for machines that cannot reach it: the World area. Resources
 * are created and patched with their bodies stored unchanged (checked against their kind's DTO),
 * uploads keep their content after a size and SHA-256 check, audio cues take playback commands,
 * and approved inventory transactions are applied to the character-sheet bodies.
 */
final class WorldRoutes {

    private static final MemberRoleDto[] WRITERS =
            {MemberRoleDto.OWNER, MemberRoleDto.GM, MemberRoleDto.PLAYER, MemberRoleDto.SCRIBE};
    private static final MemberRoleDto[] DM_TEAM = {MemberRoleDto.OWNER, MemberRoleDto.GM};
    private static final TypeReference<Map<String, Object>> OBJECT = new TypeReference<>() {
    };

    /** An upload session with the bytes it received, keyed by upload id. */
    private record Upload(UploadSession session, byte[] content) {
    }

    private static final Map<UUID, Upload> UPLOADS = new HashMap<>();

    private WorldRoutes() {
    }

    static void register(Router router) {
        router.add("POST", "/api/v2/campaigns/{c}/resources", WorldRoutes::createResource);
        router.add("PATCH", "/api/v2/campaigns/{c}/resources/{r}", WorldRoutes::patchResource);
        router.add("POST", "/api/v2/campaigns/{c}/audio-cues/{r}/playback", WorldRoutes::playback);
        router.add("POST", "/api/v2/campaigns/{c}/uploads", WorldRoutes::initiateUpload);
        router.add("PUT", "/api/v2/campaigns/{c}/uploads/{u}/content", WorldRoutes::transferUpload);
        router.add("GET", "/api/v2/campaigns/{c}/uploads/{u}/content", WorldRoutes::downloadUpload);
        router.add("POST", "/api/v2/campaigns/{c}/inventory-transactions", WorldRoutes::requestInventory);
        router.add("POST", "/api/v2/campaigns/{c}/inventory-transactions/{t}/decision", WorldRoutes::decideInventory);
    }

    private static void createResource(Exchange exchange) throws ProtocolException {
        CampaignMemberDto member = exchange.writer(WRITERS);
        WorkspaceDtos.WorkspaceResourceCreate create = exchange.body(WorkspaceDtos.WorkspaceResourceCreate.class);
        checkBody(exchange, member.campaignId(), create.kind(), create.body());
        Instant now = Instant.now();
        WorkspaceResource resource = new WorkspaceResource(UuidV7.next(), member.campaignId(), member.id(),
                create.kind(), create.title(), create.body(), create.audience(), 1, null, now, now);
        exchange.store.resources.put(resource.id(), resource);
        exchange.changed(member.campaignId(), type(resource), resource.id(), 1, List.of("title", "body"));
        exchange.send(201, resource);
    }

    /** The resource's owner or the DM team edit it at the version they saw. */
    private static void patchResource(Exchange exchange) throws ProtocolException {
        CampaignMemberDto member = exchange.writer(WRITERS);
        WorkspaceResource old = resource(exchange, member.campaignId(), exchange.id("r"));
        if (!old.ownerMemberId().equals(member.id()) && !List.of(DM_TEAM).contains(member.role())) {
            throw Exchange.fail(403, "forbidden", "Only the resource's owner or the DM team may edit it");
        }
        exchange.ifMatch(old.version());
        WorkspaceDtos.WorkspaceResourcePatch patch = exchange.body(WorkspaceDtos.WorkspaceResourcePatch.class);
        List<String> changed = new ArrayList<>();
        if (patch.body() != null) {
            checkBody(exchange, member.campaignId(), old.kind(), patch.body());
        }
        WorkspaceResource resource = new WorkspaceResource(old.id(), old.campaignId(), old.ownerMemberId(),
                old.kind(), CampaignRoutes.pick(patch.title(), old.title(), "title", changed),
                CampaignRoutes.pick(patch.body(), old.body(), "body", changed),
                CampaignRoutes.pick(patch.audience(), old.audience(), "audience", changed), old.version() + 1, null,
                old.createdAt(), Instant.now());
        save(exchange, resource, changed);
        exchange.send(resource);
    }

    /** Sets {@code body.playback} with a new cue id, so every client applies the command once. */
    private static void playback(Exchange exchange) throws ProtocolException {
        CampaignMemberDto member = exchange.writer(DM_TEAM);
        WorkspaceResource old = resource(exchange, member.campaignId(), exchange.id("r"));
        if (old.kind() != ResourceKind.AUDIO_CUE) {
            throw Exchange.fail(404, "resource_not_found", "No such audio cue in this campaign");
        }
        exchange.ifMatch(old.version());
        WorkspaceDtos.AudioPlaybackCommand command = exchange.body(WorkspaceDtos.AudioPlaybackCommand.class);
        Map<String, Object> body = new LinkedHashMap<>(old.body());
        body.put("playback", Exchange.CODEC.mapper().convertValue(new WorkspaceDtos.AudioPlaybackState(
                command.action(), command.positionMs(), UuidV7.next(), Instant.now(), member.id()), OBJECT));
        WorkspaceResource resource = new WorkspaceResource(old.id(), old.campaignId(), old.ownerMemberId(),
                old.kind(), old.title(), body, old.audience(), old.version() + 1, null, old.createdAt(), Instant.now());
        save(exchange, resource, List.of("body"));
        exchange.send(resource);
    }

    private static void initiateUpload(Exchange exchange) throws ProtocolException {
        CampaignMemberDto member = exchange.writer(WRITERS);
        WorkspaceDtos.UploadInitiate initiate = exchange.body(WorkspaceDtos.UploadInitiate.class);
        UploadSession session = new UploadSession(UuidV7.next(), member.campaignId(), initiate.filename(),
                initiate.declaredContentType(), null, initiate.size(), 0, initiate.sha256(), null, null,
                UploadStatus.INITIATED, null, initiate.audience(), Instant.now().plus(Duration.ofHours(1)), null);
        UPLOADS.put(session.id(), new Upload(session, null));
        exchange.send(201, session);
    }

    /** Receives the bytes once: ready when size and SHA-256 match what was declared, rejected otherwise. */
    private static void transferUpload(Exchange exchange) throws Exception {
        CampaignMemberDto member = exchange.writer(WRITERS);
        UploadSession old = upload(exchange, member.campaignId()).session();
        if (old.status() != UploadStatus.INITIATED) {
            throw Exchange.fail(409, "upload_not_pending", "This upload already received its content");
        }
        byte[] content;
        try (InputStream input = Content.Source.asInputStream(exchange.request)) {
            content = input.readNBytes((int) old.declaredSize() + 1);
        }
        String observed = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        WorkspaceDtos.UploadRejectionCode rejection = content.length != old.declaredSize()
                ? WorkspaceDtos.UploadRejectionCode.UPLOAD_SIZE_MISMATCH
                : observed.equals(old.expectedSha256()) ? null : WorkspaceDtos.UploadRejectionCode.DIGEST_MISMATCH;
        Instant now = Instant.now();
        UploadSession session = new UploadSession(old.id(), old.campaignId(), old.filename(),
                old.declaredContentType(), null, old.declaredSize(), Math.min(content.length, old.declaredSize()),
                old.expectedSha256(), rejection == WorkspaceDtos.UploadRejectionCode.UPLOAD_SIZE_MISMATCH ? null
                : observed, null, rejection == null ? UploadStatus.READY : UploadStatus.REJECTED, rejection,
                old.audience(), old.expiresAt(), rejection == null ? now : null);
        UPLOADS.put(session.id(), new Upload(session, rejection == null ? content : null));
        exchange.changed(member.campaignId(), ResourceType.UPLOAD, session.id(), 1, List.of("status"));
        exchange.send(session);
    }

    /** The bytes of a ready upload, when its type is among those the caller accepts (406 otherwise). */
    private static void downloadUpload(Exchange exchange) {
        Upload upload = upload(exchange, exchange.member().campaignId());
        if (upload.content() == null) {
            throw Exchange.fail(409, "upload_not_ready", "This upload has no accepted content");
        }
        String type = upload.session().declaredContentType().wireValue();
        String accept = exchange.request.getHeaders().get(HttpHeader.ACCEPT);
        if (accept != null && !List.of(accept.replace(" ", "").split(",")).contains(type)) {
            throw Exchange.fail(406, "not_acceptable", "This upload is " + type);
        }
        exchange.response.setStatus(200);
        exchange.response.getHeaders().put(HttpHeader.CONTENT_TYPE, type);
        exchange.response.getHeaders().put(HttpHeader.CONTENT_LENGTH, upload.content().length);
        exchange.response.write(true, ByteBuffer.wrap(upload.content()), exchange.callback);
    }

    /** A pending request; players may only name their own sheets. */
    private static void requestInventory(Exchange exchange) throws ProtocolException {
        CampaignMemberDto member = exchange.writer(WRITERS);
        UUID campaignId = member.campaignId();
        WorkspaceDtos.InventoryTransactionCreate create = exchange.body(WorkspaceDtos.InventoryTransactionCreate.class);
        boolean dm = List.of(DM_TEAM).contains(member.role());
        kind(exchange, campaignId, create.itemResourceId(), ResourceKind.ITEM);
        for (UUID sheet : new UUID[] {create.targetSheetId(), create.sourceSheetId()}) {
            if (sheet != null && !kind(exchange, campaignId, sheet, ResourceKind.CHARACTER_SHEET).ownerMemberId()
                    .equals(member.id()) && !dm) {
                throw Exchange.fail(403, "forbidden", "Players may only request changes to their own sheets");
            }
        }
        if (create.targetSheetId().equals(create.sourceSheetId())) {
            throw Exchange.fail(400, "validation_failed", "A transfer needs two different sheets");
        }
        if (create.shopResourceId() != null) {
            kind(exchange, campaignId, create.shopResourceId(), ResourceKind.SHOP);
        }
        Instant now = Instant.now();
        InventoryTransaction transaction = new InventoryTransaction(UuidV7.next(), campaignId, member.id(),
                create.action(), create.itemResourceId(), create.sourceSheetId(), create.targetSheetId(),
                create.shopResourceId(), create.quantity(), create.currencyKey(), WorkspaceDtos.InventoryStatus.PENDING,
                null, null, Map.of(), now, now, null);
        exchange.store.inventory.put(transaction.id(), transaction);
        announce(exchange, transaction);
        exchange.send(201, transaction);
    }

    /**
     * The DM team approves (at the resource versions they saw; 412 version_conflict otherwise) or
     * rejects a pending request. Approval changes the sheet bodies: AWARD adds items, PURCHASE adds
     * them for {@code quantity × price} of the currency (the price is the shop body's
     * {@code prices.<itemId>}, 0 when it names none), TRANSFER moves them, EQUIP/UNEQUIP mark them.
     */
    private static void decideInventory(Exchange exchange) throws ProtocolException {
        CampaignMemberDto member = exchange.writer(DM_TEAM);
        UUID campaignId = member.campaignId();
        InventoryTransaction old = exchange.store.inventory.get(exchange.id("t"));
        if (old == null || !old.campaignId().equals(campaignId)) {
            throw Exchange.fail(404, "inventory_transaction_not_found", "No such inventory request in this campaign");
        }
        if (old.status() != WorkspaceDtos.InventoryStatus.PENDING) {
            throw Exchange.fail(409, "inventory_transaction_decided", "This request was already decided");
        }
        WorkspaceDtos.InventoryTransactionDecision decision =
                exchange.body(WorkspaceDtos.InventoryTransactionDecision.class);
        boolean approve = decision.decision() == WorkspaceDtos.InventoryDecisionKind.APPROVE;
        Map<String, Long> applied = new HashMap<>();
        if (approve) {
            Set<UUID> affected = new LinkedHashSet<>();
            for (UUID id : new UUID[] {old.itemResourceId(), old.targetSheetId(), old.sourceSheetId(),
                    old.shopResourceId()}) {
                if (id != null) {
                    affected.add(id);
                    long version = resource(exchange, campaignId, id).version();
                    if (!Long.valueOf(version).equals(decision.expectedVersions().get(id))) {
                        throw Exchange.fail(412, "version_conflict", "Resource " + id + " is now at v" + version);
                    }
                }
            }
            apply(exchange, old);
            affected.forEach(id -> applied.put(id.toString(), exchange.store.resources.get(id).version()));
        }
        Instant now = Instant.now();
        InventoryTransaction transaction = new InventoryTransaction(old.id(), campaignId, old.requestedByMemberId(),
                old.action(), old.itemResourceId(), old.sourceSheetId(), old.targetSheetId(), old.shopResourceId(),
                old.quantity(), old.currencyKey(), approve ? WorkspaceDtos.InventoryStatus.APPLIED
                : WorkspaceDtos.InventoryStatus.REJECTED, exchange.user().id(), decision.reason(), applied,
                old.createdAt(), now, now);
        exchange.store.inventory.put(transaction.id(), transaction);
        announce(exchange, transaction);
        exchange.send(transaction);
    }

    private static void apply(Exchange exchange, InventoryTransaction transaction) {
        UUID campaignId = transaction.campaignId();
        UUID item = transaction.itemResourceId();
        WorkspaceResource target = resource(exchange, campaignId, transaction.targetSheetId());
        CharacterSheetBody sheet = sheet(target);
        Map<String, Long> currencies = new LinkedHashMap<>(sheet.currencies());
        switch (transaction.action()) {
            case AWARD -> sheet = add(sheet, item, transaction.quantity());
            case PURCHASE -> {
                Object prices = resource(exchange, campaignId, transaction.shopResourceId()).body().get("prices");
                long price = prices instanceof Map<?, ?> map && map.get(item.toString()) instanceof Number number
                        ? number.longValue() : 0;
                Long balance = currencies.get(transaction.currencyKey());
                if (balance == null || balance < price * transaction.quantity()) {
                    throw Exchange.fail(409, "insufficient_funds", "The sheet cannot pay "
                            + price * transaction.quantity() + " " + transaction.currencyKey());
                }
                currencies.put(transaction.currencyKey(), balance - price * transaction.quantity());
                sheet = add(sheet, item, transaction.quantity());
            }
            case TRANSFER -> {
                WorkspaceResource source = resource(exchange, campaignId, transaction.sourceSheetId());
                save(exchange, with(source, add(sheet(source), item, -transaction.quantity())), List.of("body"));
                sheet = add(sheet, item, transaction.quantity());
            }
            case EQUIP, UNEQUIP -> sheet = equip(sheet, item, transaction.action() == WorkspaceDtos.InventoryAction.EQUIP);
        }
        save(exchange, with(target, holding(sheet, currencies, sheet.inventory(), sheet.equipped())), List.of("body"));
    }

    /** The sheet with {@code quantity} more (or fewer, when negative) of the item; an emptied entry leaves. */
    private static CharacterSheetBody add(CharacterSheetBody sheet, UUID item, long quantity) {
        List<SheetInventoryEntry> inventory = new ArrayList<>();
        long held = 0;
        for (SheetInventoryEntry entry : sheet.inventory()) {
            if (entry.itemId().equals(item)) {
                held = entry.quantity();
            } else {
                inventory.add(entry);
            }
        }
        if (held + quantity < 0) {
            throw Exchange.fail(409, "insufficient_items", "The source sheet holds only " + held);
        }
        boolean equipped = sheet.equipped().contains(item) && held + quantity > 0;
        if (held + quantity > 0) {
            inventory.add(new SheetInventoryEntry(item, held + quantity, equipped));
        }
        List<UUID> equippedIds = new ArrayList<>(sheet.equipped());
        if (!equipped) {
            equippedIds.remove(item);
        }
        return holding(sheet, sheet.currencies(), inventory, equippedIds);
    }

    private static CharacterSheetBody equip(CharacterSheetBody sheet, UUID item, boolean equipped) {
        if (sheet.inventory().stream().noneMatch(entry -> entry.itemId().equals(item))) {
            throw Exchange.fail(409, "insufficient_items", "The sheet does not hold this item");
        }
        List<UUID> equippedIds = new ArrayList<>(sheet.equipped());
        equippedIds.remove(item);
        if (equipped) {
            equippedIds.add(item);
        }
        return holding(sheet, sheet.currencies(), sheet.inventory().stream()
                .map(entry -> entry.itemId().equals(item) ? new SheetInventoryEntry(item, entry.quantity(), equipped)
                        : entry).toList(), equippedIds);
    }

    /** The sheet with other currencies and inventory, its fields unchanged. */
    private static CharacterSheetBody holding(CharacterSheetBody sheet, Map<String, Long> currencies,
            List<SheetInventoryEntry> inventory, List<UUID> equipped) {
        return new CharacterSheetBody(sheet.templateResourceId(), sheet.values(), sheet.textValues(),
                sheet.booleanValues(), sheet.formulas(), currencies, inventory, equipped, sheet.systemData());
    }

    private static CharacterSheetBody sheet(WorkspaceResource resource) {
        return Exchange.CODEC.mapper().convertValue(resource.body(), CharacterSheetBody.class);
    }

    private static WorkspaceResource with(WorkspaceResource old, CharacterSheetBody sheet) {
        return new WorkspaceResource(old.id(), old.campaignId(), old.ownerMemberId(), old.kind(), old.title(),
                Exchange.CODEC.mapper().convertValue(sheet, OBJECT), old.audience(), old.version() + 1, null,
                old.createdAt(), Instant.now());
    }

    /** Bodies of the kinds the client parses strictly must parse as their DTO; an upload must be ready. */
    private static void checkBody(Exchange exchange, UUID campaignId, ResourceKind kind, Map<String, Object> body) {
        Class<?> type = switch (kind) {
            case MAP -> WorkspaceDtos.MapBody.class;
            case AUDIO_CUE -> WorkspaceDtos.AudioCueBody.class;
            case CHARACTER_SHEET -> CharacterSheetBody.class;
            case SCHEMA_TEMPLATE -> WorkspaceDtos.SchemaTemplateBody.class;
            default -> null;
        };
        if (type != null) {
            Exchange.CODEC.mapper().convertValue(body, type);
        }
        if (body.get("uploadId") instanceof String uploadId) {
            Upload upload = UPLOADS.get(UUID.fromString(uploadId));
            if (upload == null || !upload.session().campaignId().equals(campaignId) || upload.content() == null) {
                throw Exchange.fail(400, "validation_failed", "uploadId names no ready upload of this campaign");
            }
        }
    }

    private static WorkspaceResource resource(Exchange exchange, UUID campaignId, UUID id) {
        WorkspaceResource resource = exchange.store.resources.get(id);
        if (resource == null || !resource.campaignId().equals(campaignId) || resource.deletedAt() != null) {
            throw Exchange.fail(404, "resource_not_found", "No resource " + id + " in this campaign");
        }
        return resource;
    }

    private static WorkspaceResource kind(Exchange exchange, UUID campaignId, UUID id, ResourceKind kind) {
        WorkspaceResource resource = resource(exchange, campaignId, id);
        if (resource.kind() != kind) {
            throw Exchange.fail(400, "validation_failed", "Resource " + id + " is not a " + kind.name().toLowerCase(Locale.ROOT));
        }
        return resource;
    }

    private static Upload upload(Exchange exchange, UUID campaignId) {
        Upload upload = UPLOADS.get(exchange.id("u"));
        if (upload == null || !upload.session().campaignId().equals(campaignId)) {
            throw Exchange.fail(404, "upload_not_found", "No such upload in this campaign");
        }
        return upload;
    }

    private static void save(Exchange exchange, WorkspaceResource resource, List<String> changed) {
        exchange.store.resources.put(resource.id(), resource);
        exchange.changed(resource.campaignId(), type(resource), resource.id(), resource.version(), changed);
    }

    /** Inventory requests have no realtime type of their own: the target sheet's clients are told. */
    private static void announce(Exchange exchange, InventoryTransaction transaction) {
        WorkspaceResource target = exchange.store.resources.get(transaction.targetSheetId());
        exchange.changed(transaction.campaignId(), ResourceType.CHARACTER_SHEET, target.id(), target.version(),
                List.of("inventoryTransactions"));
    }

    private static ResourceType type(WorkspaceResource resource) {
        return ResourceType.valueOf(resource.kind().name());
    }
}
