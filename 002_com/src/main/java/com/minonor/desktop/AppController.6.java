package com.minonor.desktop;
import com.fasterxml.jackson.core.type.TypeReference;
import com.minonor.client.core.AuthSession;
import com.minonor.client.core.ServerProfile;
import com.minonor.client.core.UuidV7;
import com.minonor.client.core.WorkspaceTransport;
import com.minonor.domain.Campaign;
import com.minonor.protocol.ProtocolCodec;
import com.minonor.protocol.WorkspaceDtos;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.stage.FileChooser;

public final class AppController implements AutoCloseable {
    private final ProtocolCodec codec = new ProtocolCodec();
    private final WorkspaceTransport workspace = platformTransport;
    private ServerProfile profile;
    private AuthSession session;
    private Campaign currentCampaign;
    private WorkspaceDtos.CampaignHub currentHub;
    private int workspaceGeneration;
    private List<WorkspaceDtos.WorkspaceResource> workspaceResourceCache = List.of();

    @FXML private Label statusText;

    private Map<UUID, Long> inventoryVersions(WorkspaceDtos.InventoryTransaction entry) {
        Set<UUID> ids = new LinkedHashSet<>();
        ids.add(entry.itemResourceId());
        ids.add(entry.targetSheetId());
        if (entry.sourceSheetId() != null) ids.add(entry.sourceSheetId());
        if (entry.shopResourceId() != null) ids.add(entry.shopResourceId());
        Map<UUID, Long> out = new LinkedHashMap<>();
        for (UUID id : ids) {
            var resource = workspaceResourceCache.stream().filter(r -> r.id().equals(id)).findFirst().orElse(null);
            if (resource == null) return null;
            out.put(id, resource.version());
        }
        return Map.copyOf(out);
    }

    private void refreshInventoryTransactions(Campaign campaign, int generation) {
        onFxWorkspace(workspace.listInventoryTransactions(profile, session, campaign.id(), null, 100),
            generation, campaign.id(), this::renderInventoryTransactions);
    }

    private boolean currentUserIsDm() {
        return currentHub != null && ("owner".equals(currentHub.builtInRole()) || "gm".equals(currentHub.builtInRole()));
    }

    private static String inventoryActionLabel(WorkspaceDtos.InventoryAction action) {
        return switch (action) {
            case PURCHASE -> "Purchase";
            case AWARD -> "Award";
            case TRANSFER -> "Transfer";
            case EQUIP -> "Equip";
            case UNEQUIP -> "Unequip";
        };
    }

    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    private static String resourceKindLabel(WorkspaceDtos.ResourceKind kind) {
        return switch (kind) {
            case CHAPTER -> "Chapter";
            case NOTE -> "Note";
            case HANDOUT -> "Handout";
            case SCHEMA_TEMPLATE -> "Sheet template";
            case CHARACTER_SHEET -> "Character sheet";
            case ITEM -> "Item";
            case SHOP -> "Shop";
            case LOOT_TABLE -> "Loot table";
            case MAP -> "Map";
            case ENCOUNTER -> "Encounter";
            case AUDIO_CUE -> "Audio cue";
        };
    }
    @FXML private void createWorkspaceResource() {
        Campaign campaign = currentCampaign; if (campaign == null || !ready()) return;
        if (!durableWorkspaceReady("Resource creation")) return;
        ChoiceDialog<WorkspaceDtos.ResourceKind> kinds = new ChoiceDialog<>(WorkspaceDtos.ResourceKind.NOTE, List.of(WorkspaceDtos.ResourceKind.values()));
        kinds.setTitle("Create campaign resource"); kinds.setHeaderText("Choose a system-neutral resource type"); kinds.setContentText("Type");
        WorkspaceDtos.ResourceKind kind = kinds.showAndWait().orElse(null); if (kind == null) return;
        if (kind == WorkspaceDtos.ResourceKind.AUDIO_CUE) { showMessage("Upload audio first", "Audio cues must reference a validated campaign audio upload. Use Upload media."); return; }
        TextInputDialog title = new TextInputDialog(); title.setTitle("Create " + resourceKindLabel(kind)); title.setHeaderText("Name this campaign resource"); title.setContentText("Title");
        String resourceTitle = title.showAndWait().map(String::strip).orElse(""); if (resourceTitle.isEmpty()) { showMessage("Title required", "Enter a title before creating a resource."); return; }
        Map<String, Object> body = kind == WorkspaceDtos.ResourceKind.MAP ? mapBody(null) : Map.of();
        if (kind == WorkspaceDtos.ResourceKind.CHARACTER_SHEET) {
            var sheet = CharacterSheetEditorDialog.edit(resourceTitle, new WorkspaceDtos.CharacterSheetBody(null, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), List.of(), List.of(), Map.of())).orElse(null);
            if (sheet == null) return;
            body = codec.mapper().convertValue(sheet, new TypeReference<>() {});
        } else if (kind == WorkspaceDtos.ResourceKind.SCHEMA_TEMPLATE) {
            var starter = new WorkspaceDtos.SheetFieldDefinition("agility", "Agility", "Core", 0, WorkspaceDtos.SheetFieldKind.NUMBER, 0L, null, null, null, true, true);
            var template = SchemaTemplateBuilderDialog.edit(resourceTitle, new WorkspaceDtos.SchemaTemplateBody(List.of(starter), Map.of())).orElse(null);
            if (template == null) return;
            body = codec.mapper().convertValue(template, new TypeReference<>() {});
        }
        ChoiceDialog<String> audience = new ChoiceDialog<>("Everyone", List.of("Everyone", "DM team")); audience.setTitle("Resource audience"); audience.setHeaderText("Choose who can discover this resource"); audience.setContentText("Audience");
        String selected = audience.showAndWait().orElse(null); if (selected == null) return;
        WorkspaceDtos.AudienceKind kindAudience = "DM team".equals(selected) ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE;
        WorkspaceDtos.WorkspaceResourceCreate create = new WorkspaceDtos.WorkspaceResourceCreate(kind, resourceTitle, body, new WorkspaceDtos.Audience(kindAudience, List.of(), List.of()));
        int generation = workspaceGeneration;
        onFxWorkspace(workspace.createResource(profile, session, campaign.id(), "desktop-resource-" + UUID.randomUUID(), create), generation, campaign.id(), created -> {
            onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100), generation, campaign.id(), loaded -> renderWorkspaceResources(loaded.items()));
            setStatus(resourceKindLabel(created.kind()) + " created."); });
    }

    private void editCharacterSheet(WorkspaceDtos.WorkspaceResource resource) {
        var sheet = characterSheetBody(resource.body());
        if (sheet == null) { showMessage("Sheet unavailable", "This sheet uses unsupported data and cannot be edited safely."); return; }
        CharacterSheetEditorDialog.edit(resource.title(), sheet).ifPresent(updated -> updateResourceBody(resource, updated, "Character sheet saved."));
    }

    private void editSchemaTemplate(WorkspaceDtos.WorkspaceResource resource) {
        var template = schemaTemplateBody(resource.body());
        if (template == null) { showMessage("Template unavailable", "This template uses unsupported data and cannot be edited safely."); return; }
        SchemaTemplateBuilderDialog.edit(resource.title(), template).ifPresent(updated -> updateResourceBody(resource, updated, "Sheet template saved."));
    }

    private void updateResourceBody(WorkspaceDtos.WorkspaceResource resource, Object body, String message) {
        Campaign campaign = currentCampaign; if (campaign == null) return;
        if (!durableWorkspaceReady("Resource edits")) return;
        Map<String, Object> value = codec.mapper().convertValue(body, new TypeReference<>() {});
        int generation = workspaceGeneration;
        onFxWorkspace(workspace.updateResource(profile, session, campaign.id(), resource.id(), resource.version(), new WorkspaceDtos.WorkspaceResourcePatch(null, value, null)), generation, campaign.id(), ignored -> {
            setStatus(message);
            onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100), generation, campaign.id(), loaded -> renderWorkspaceResources(loaded.items()));
        });
    }

    private WorkspaceDtos.CharacterSheetBody characterSheetBody(Map<String, Object> value) {
        try { return codec.mapper().convertValue(value, WorkspaceDtos.CharacterSheetBody.class); } catch (IllegalArgumentException ignored) { return null; }
    }

    private WorkspaceDtos.SchemaTemplateBody schemaTemplateBody(Map<String, Object> value) {
        try { return codec.mapper().convertValue(value, WorkspaceDtos.SchemaTemplateBody.class); } catch (IllegalArgumentException ignored) { return null; }
    }

    private static Map<String, Object> uploadedResourceBody(WorkspaceDtos.ResourceKind kind, WorkspaceDtos.UploadSession uploaded) {
        if (kind == WorkspaceDtos.ResourceKind.MAP) return mapBody(uploaded.id());
        if (kind == WorkspaceDtos.ResourceKind.AUDIO_CUE) return Map.of("uploadId", uploaded.id().toString(), "volume", 100, "loop", false, "systemData", Map.of());
        return Map.of("uploadId", uploaded.id().toString(), "filename", uploaded.filename(), "contentType", uploaded.declaredContentType().wireValue(), "size", uploaded.declaredSize());
    }

    private static Map<String, Object> mapBody(UUID upload) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("uploadId", upload == null ? null : upload.toString()); body.put("width", 1600); body.put("height", 900);
        body.put("grid", Map.of("kind", "square", "sizePx", 64, "unitLabel", "units", "unitsPerCell", 1));
        body.put("layers", List.of(mapLayer("Table view", "base", 0, true, upload != null), mapLayer("Tokens", "tokens", 1, true, false), mapLayer("Annotations", "annotations", 2, true, false), mapLayer("Fog of war", "fog", 3, true, false), mapLayer("GM notes", "gm", 4, false, false)));
        body.put("objects", List.of()); body.put("initiative", List.of()); body.put("systemData", Map.of()); return Collections.unmodifiableMap(body);
    }

    private static Map<String, Object> mapLayer(String name, String kind, int position, boolean players, boolean locked) {
        return Map.of("id", UuidV7.next().toString(), "name", name, "kind", kind, "position", position, "visibleToPlayers", players, "locked", locked);
    }

    private static Map<String, Long> sheetValues(Map<String, Object> body) {
        Map<String, Long> values = new LinkedHashMap<>();
        if (body.get("values") instanceof Map<?, ?> raw) raw.forEach((key, value) -> { if (key instanceof String label && value instanceof Number number) values.put(label, number.longValue()); });
        return values;
    }

    private static Map<String, String> sheetFormulas(Map<String, Object> body) {
        Map<String, String> formulas = new LinkedHashMap<>();
        if (body.get("formulas") instanceof Map<?, ?> raw) raw.forEach((key, value) -> { if (key instanceof String label && value instanceof String formula) formulas.put(label, formula); });
        return formulas;
    }

    private static String formatBindings(Map<String, ?> bindings) {
        return bindings.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining(","));
    }
    @FXML private void uploadWorkspaceFile() {
        Campaign campaign = currentCampaign; if (campaign == null || !ready()) return;
        FileChooser chooser = new FileChooser(); chooser.setTitle("Upload safe campaign media");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("MinoNor media", "*.png", "*.jpg", "*.jpeg", "*.webp", "*.mp3", "*.ogg", "*.wav", "*.pdf", "*.txt", "*.md", "*.markdown"),
                new FileChooser.ExtensionFilter("All files", "*.*"));
        File selected = chooser.showOpenDialog(statusText.getScene().getWindow()); if (selected == null) return;
        Path path = selected.toPath(); WorkspaceDtos.UploadContentType type; long size;
        try { type = uploadContentType(selected.getName()); size = Files.size(path); }
        catch (IllegalArgumentException rejected) { showMessage("Upload type rejected", rejected.getMessage()); return; }
        catch (IOException rejected) { showMessage("Upload unavailable", "MinoNor could not read that file."); return; }
        if (size < 1 || size > 100L * 1024 * 1024) { showMessage("Upload size rejected", "Choose a non-empty file no larger than 100 MiB."); return; }

        ChoiceDialog<String> audience = new ChoiceDialog<>("Everyone", List.of("Everyone", "DM team"));
        audience.setTitle("Upload audience"); audience.setHeaderText("Choose who may discover and download this file"); audience.setContentText("Audience");
        String selectedAudience = audience.showAndWait().orElse(null); if (selectedAudience == null) return;
        WorkspaceDtos.Audience destination = new WorkspaceDtos.Audience(
                "DM team".equals(selectedAudience) ? WorkspaceDtos.AudienceKind.DM_TEAM : WorkspaceDtos.AudienceKind.EVERYONE, List.of(), List.of());
        WorkspaceDtos.ResourceKind resourceKind = resourceKindForUpload(type);
        if (type == WorkspaceDtos.UploadContentType.IMAGE_PNG || type == WorkspaceDtos.UploadContentType.IMAGE_JPEG || type == WorkspaceDtos.UploadContentType.IMAGE_WEBP) {
            ChoiceDialog<WorkspaceDtos.ResourceKind> purpose = new ChoiceDialog<>(WorkspaceDtos.ResourceKind.HANDOUT, List.of(WorkspaceDtos.ResourceKind.HANDOUT, WorkspaceDtos.ResourceKind.MAP));
            purpose.setTitle("Image purpose"); purpose.setHeaderText("Add this image as a handout or map"); purpose.setContentText("Purpose");
            resourceKind = purpose.showAndWait().orElse(null); if (resourceKind == null) return;
        }
        int generation = workspaceGeneration; WorkspaceDtos.ResourceKind selectedKind = resourceKind;
        CompletableFuture<WorkspaceDtos.WorkspaceResource> work = CompletableFuture.supplyAsync(() -> digestSha256(path))
                .thenCompose(digest -> workspace.initiateUpload(profile, session, campaign.id(), "desktop-upload-" + UUID.randomUUID(),
                    new WorkspaceDtos.UploadInitiate(selected.getName(), type, size, digest, destination)))
                .thenCompose(uploaded -> workspace.transferUpload(profile, session, campaign.id(), uploaded.id(),
                    new WorkspaceTransport.UploadContent(size, () -> Files.newInputStream(path))))
                .thenCompose(uploaded -> {
                    if (uploaded.status() != WorkspaceDtos.UploadStatus.READY) {
                        String reason = uploaded.rejectionCode() == null ? uploaded.status().name().toLowerCase(Locale.ROOT) : uploaded.rejectionCode().name().toLowerCase(Locale.ROOT);
                        return CompletableFuture.failedFuture(new IllegalStateException("Upload was not accepted: " + reason));
                    }
                    Map<String, Object> body = uploadedResourceBody(selectedKind, uploaded);
                    return workspace.createResource(profile, session, campaign.id(), "desktop-upload-resource-" + UUID.randomUUID(),
                            new WorkspaceDtos.WorkspaceResourceCreate(selectedKind, uploaded.filename(), body, destination));
                });
        setStatus("Validating and uploading " + selected.getName() + "\u2026");
        onFxWorkspace(work, generation, campaign.id(), resource -> {
            onFxWorkspace(workspace.listResources(profile, session, campaign.id(), 100), generation, campaign.id(), loaded -> renderWorkspaceResources(loaded.items()));
            setStatus(resourceKindLabel(resource.kind()) + " uploaded and ready.");
        });
    }

    private static WorkspaceDtos.UploadContentType uploadContentType(String filename) {
        String lower = filename.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return WorkspaceDtos.UploadContentType.IMAGE_PNG;
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return WorkspaceDtos.UploadContentType.IMAGE_JPEG;
        if (lower.endsWith(".webp")) return WorkspaceDtos.UploadContentType.IMAGE_WEBP;
        if (lower.endsWith(".mp3")) return WorkspaceDtos.UploadContentType.AUDIO_MPEG;
        if (lower.endsWith(".ogg")) return WorkspaceDtos.UploadContentType.AUDIO_OGG;
        if (lower.endsWith(".wav")) return WorkspaceDtos.UploadContentType.AUDIO_WAV;
        if (lower.endsWith(".pdf")) return WorkspaceDtos.UploadContentType.APPLICATION_PDF;
        if (lower.endsWith(".md") || lower.endsWith(".markdown")) return WorkspaceDtos.UploadContentType.TEXT_MARKDOWN;
        if (lower.endsWith(".txt")) return WorkspaceDtos.UploadContentType.TEXT_PLAIN;
        throw new IllegalArgumentException("MinoNor accepts PNG, JPEG, WebP, MP3, OGG, WAV, PDF, plain text, and Markdown.");
    }
    private static WorkspaceDtos.ResourceKind resourceKindForUpload(WorkspaceDtos.UploadContentType type) {
        return switch (type) {
            case AUDIO_MPEG, AUDIO_OGG, AUDIO_WAV -> WorkspaceDtos.ResourceKind.AUDIO_CUE;
            default -> WorkspaceDtos.ResourceKind.HANDOUT;
        };
    }

    private static String digestSha256(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256"); byte[] buffer = new byte[64 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException error) { throw new CompletionException(error); }
    }
    private static String chatSemanticLabel(WorkspaceDtos.ChatItem item) {
        String base = switch (item.semanticKind()) {
            case NARRATION -> "Narration"; case IN_CHARACTER -> "In character"; case OOC -> "Out of character";
            case ROLL -> item.provenance().kind() == null ? "Roll" : "Verified server roll";
            case WHISPER -> "Whisper"; case LOOT -> "Loot"; case NOTE -> "Note"; case SYSTEM -> "System event"; case ACTION -> "Action";
        };
        return item.deletedAt() == null ? base : base + " · deleted";
    }
    private static String chatAudienceLabel(WorkspaceDtos.AudienceKind kind) {
        return switch (kind) { case EVERYONE -> "Everyone"; case DM_TEAM -> "DM team"; case ROLES -> "Selected roles"; case MEMBERS -> "Selected members"; case PERSONAL -> "Personal"; };
    }

}
