package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Workspace, chat, rights, media and Social wire records. */
@SuppressWarnings("NullAway")
public final class WorkspaceDtos {
  private WorkspaceDtos() {}

  private static String base64Url(final String value, final String name, final int exactLength) {
    final var text = WireChecks.text(value, name, exactLength, exactLength);
    if (!text.matches("^[A-Za-z0-9_-]+$")) {
      throw new IllegalArgumentException(name + " is invalid");
    }
    return text;
  }

  private static void requireTextScale(final int textScale) {
    if (!Set.of(100, 110, 125, 150, 175, 200).contains(textScale)) {
      throw new IllegalArgumentException("textScale is not supported");
    }
  }

  private static double contrastRatio(final String first, final String second) {
    final var firstLuminance = relativeLuminance(first);
    final var secondLuminance = relativeLuminance(second);
    return (Math.max(firstLuminance, secondLuminance) + 0.05)
        / (Math.min(firstLuminance, secondLuminance) + 0.05);
  }

  private static double relativeLuminance(final String color) {
    final var red = linearChannel(Integer.parseInt(color.substring(1, 3), 16) / 255.0);
    final var green = linearChannel(Integer.parseInt(color.substring(3, 5), 16) / 255.0);
    final var blue = linearChannel(Integer.parseInt(color.substring(5, 7), 16) / 255.0);
    return 0.2126 * red + 0.7152 * green + 0.0722 * blue;
  }

  private static double linearChannel(final double channel) {
    return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
  }

  private static String roleKey(final String value, final String name) {
    WireChecks.text(value, name, 1, 64);
    if (!value.matches("^[a-z][a-z0-9_.-]{0,63}$")) {
      throw new IllegalArgumentException(name + " is not canonical");
    }
    return value;
  }

  private static String socialHandle(final String value, final String name) {
    WireChecks.text(value, name, 3, 32);
    if (!value.matches("^[a-z0-9._-]+$")) {
      throw new IllegalArgumentException(name + " is not canonical");
    }
    return value;
  }

  private static String safeFilename(final String filename) {
    WireChecks.text(filename, "filename", 1, 240);
    if (filename.equals(".")
        || filename.equals("..")
        || filename.indexOf('/') >= 0
        || filename.indexOf('\\') >= 0
        || filename.indexOf('\u0000') >= 0) {
      throw new IllegalArgumentException("filename must be plain");
    }
    return filename;
  }

  private static String canonicalSha256(final String value, final String name) {
    WireChecks.text(value, name, 64, 64);
    if (!value.matches("^[0-9a-f]{64}$")) {
      throw new IllegalArgumentException(name + " is not canonical");
    }
    return value;
  }

  private static void boundedCoordinate(final int value, final String name) {
    if (value < -1_000_000 || value > 1_000_000) {
      throw new IllegalArgumentException(name + " is outside map bounds");
    }
  }

  private static void boundedSize(final int value, final String name) {
    if (value < 0 || value > 1_000_000) {
      throw new IllegalArgumentException(name + " is outside map bounds");
    }
  }

  private static void boundedPosition(final int value) {
    if (value < 0 || value > 86_400_000) {
      throw new IllegalArgumentException("positionMs is invalid");
    }
  }

  private static Map<String, Long> immutableNumbers(
      final Map<String, Long> values, final String name, final int maxEntries) {
    Objects.requireNonNull(values, name);
    if (values.size() > maxEntries) {
      throw new IllegalArgumentException(name + " is too large");
    }
    values.forEach(
        (key, value) -> {
          roleKey(key, name + " key");
          if (value == null || Math.abs(value) > 1_000_000_000_000L) {
            throw new IllegalArgumentException(name + " value is outside the safe range");
          }
        });
    return Map.copyOf(values);
  }

  private static Map<String, String> immutableTexts(
      final Map<String, String> values, final String name, final int maxEntries, final int max) {
    Objects.requireNonNull(values, name);
    if (values.size() > maxEntries) {
      throw new IllegalArgumentException(name + " is too large");
    }
    values.forEach(
        (key, value) -> {
          roleKey(key, name + " key");
          WireChecks.text(value, name + " value", name.equals("formulas") ? 1 : 0, max);
        });
    return Map.copyOf(values);
  }

  private static Map<String, Boolean> immutableBooleans(
      final Map<String, Boolean> values, final String name, final int maxEntries) {
    Objects.requireNonNull(values, name);
    if (values.size() > maxEntries) {
      throw new IllegalArgumentException(name + " is too large");
    }
    values.forEach(
        (key, value) -> {
          roleKey(key, name + " key");
          Objects.requireNonNull(value, name + " value");
        });
    return Map.copyOf(values);
  }

  public enum AudienceKind {
    @JsonProperty("everyone")
    EVERYONE,
    @JsonProperty("dm_team")
    DM_TEAM,
    @JsonProperty("roles")
    ROLES,
    @JsonProperty("members")
    MEMBERS,
    @JsonProperty("personal")
    PERSONAL
  }

  public enum SemanticKind {
    @JsonProperty("narration")
    NARRATION,
    @JsonProperty("in_character")
    IN_CHARACTER,
    @JsonProperty("ooc")
    OOC,
    @JsonProperty("roll")
    ROLL,
    @JsonProperty("whisper")
    WHISPER,
    @JsonProperty("loot")
    LOOT,
    @JsonProperty("note")
    NOTE,
    @JsonProperty("system")
    SYSTEM,
    @JsonProperty("action")
    ACTION
  }

  public enum NotificationKind {
    @JsonProperty("invitation")
    INVITATION,
    @JsonProperty("mention")
    MENTION,
    @JsonProperty("roll_request")
    ROLL_REQUEST,
    @JsonProperty("session_start")
    SESSION_START,
    @JsonProperty("assignment")
    ASSIGNMENT,
    @JsonProperty("direct_message")
    DIRECT_MESSAGE
  }

  public enum ThemeMode {
    @JsonProperty("system")
    SYSTEM,
    @JsonProperty("light")
    LIGHT,
    @JsonProperty("dark")
    DARK
  }

  public enum AccentKind {
    @JsonProperty("preset")
    PRESET,
    @JsonProperty("custom")
    CUSTOM
  }

  public enum DensityMode {
    @JsonProperty("comfortable")
    COMFORTABLE,
    @JsonProperty("compact")
    COMPACT
  }

  public enum SocialDrawerMode {
    @JsonProperty("closed")
    CLOSED,
    @JsonProperty("open")
    OPEN,
    @JsonProperty("pinned")
    PINNED
  }

  public enum SocialDrawerTab {
    @JsonProperty("people")
    PEOPLE,
    @JsonProperty("messages")
    MESSAGES,
    @JsonProperty("requests")
    REQUESTS
  }

  public enum SocialDrawerWidth {
    @JsonProperty("standard")
    STANDARD,
    @JsonProperty("wide")
    WIDE
  }

  public enum ContrastMode {
    @JsonProperty("standard")
    STANDARD,
    @JsonProperty("increased")
    INCREASED
  }

  public enum MotionMode {
    @JsonProperty("system")
    SYSTEM,
    @JsonProperty("full")
    FULL,
    @JsonProperty("reduced")
    REDUCED
  }

  public enum DesktopLayoutMode {
    @JsonProperty("prepare")
    PREPARE,
    @JsonProperty("run-session")
    RUN_SESSION,
    @JsonProperty("review")
    REVIEW,
    @JsonProperty("custom")
    CUSTOM
  }

  public record Audience(
      AudienceKind kind, List<String> roleKeys, List<java.util.UUID> memberIds) {
    @SuppressWarnings("NullAway")
    public Audience {
      kind = Objects.requireNonNull(kind, "kind");
      roleKeys = WireChecks.list(roleKeys, "roleKeys", 20);
      memberIds = WireChecks.list(memberIds, "memberIds", 100);
      roleKeys.forEach(role -> roleKey(role, "roleKey"));
      memberIds.forEach(member -> WireChecks.uuidV7(member, "memberId"));
      if (kind == AudienceKind.ROLES && roleKeys.isEmpty()) {
        throw new IllegalArgumentException("roles audiences require roleKeys");
      }
      if (kind == AudienceKind.MEMBERS && memberIds.isEmpty()) {
        throw new IllegalArgumentException("members audiences require memberIds");
      }
    }
  }

  public enum ResourceKind {
    @JsonProperty("chapter")
    CHAPTER,
    @JsonProperty("note")
    NOTE,
    @JsonProperty("handout")
    HANDOUT,
    @JsonProperty("schema_template")
    SCHEMA_TEMPLATE,
    @JsonProperty("character_sheet")
    CHARACTER_SHEET,
    @JsonProperty("item")
    ITEM,
    @JsonProperty("shop")
    SHOP,
    @JsonProperty("loot_table")
    LOOT_TABLE,
    @JsonProperty("map")
    MAP,
    @JsonProperty("encounter")
    ENCOUNTER,
    @JsonProperty("audio_cue")
    AUDIO_CUE
  }

  public enum SheetFieldKind {
    @JsonProperty("number")
    NUMBER,
    @JsonProperty("text")
    TEXT,
    @JsonProperty("boolean")
    BOOLEAN
  }

  public enum GridKind {
    @JsonProperty("none")
    NONE,
    @JsonProperty("square")
    SQUARE,
    @JsonProperty("hex_flat")
    HEX_FLAT,
    @JsonProperty("hex_pointy")
    HEX_POINTY
  }

  public enum MapLayerKind {
    @JsonProperty("base")
    BASE,
    @JsonProperty("tokens")
    TOKENS,
    @JsonProperty("annotations")
    ANNOTATIONS,
    @JsonProperty("fog")
    FOG,
    @JsonProperty("gm")
    GM
  }

  public enum MapObjectKind {
    @JsonProperty("token")
    TOKEN,
    @JsonProperty("pin")
    PIN,
    @JsonProperty("label")
    LABEL,
    @JsonProperty("annotation")
    ANNOTATION,
    @JsonProperty("fog_rect")
    FOG_RECT,
    @JsonProperty("fog_polygon")
    FOG_POLYGON
  }

  public enum PlaybackAction {
    @JsonProperty("play")
    PLAY,
    @JsonProperty("pause")
    PAUSE,
    @JsonProperty("stop")
    STOP
  }

  public enum UploadContentType {
    @JsonProperty("image/png")
    IMAGE_PNG("image/png"),
    @JsonProperty("image/jpeg")
    IMAGE_JPEG("image/jpeg"),
    @JsonProperty("image/webp")
    IMAGE_WEBP("image/webp"),
    @JsonProperty("audio/mpeg")
    AUDIO_MPEG("audio/mpeg"),
    @JsonProperty("audio/ogg")
    AUDIO_OGG("audio/ogg"),
    @JsonProperty("audio/wav")
    AUDIO_WAV("audio/wav"),
    @JsonProperty("application/pdf")
    APPLICATION_PDF("application/pdf"),
    @JsonProperty("text/plain")
    TEXT_PLAIN("text/plain"),
    @JsonProperty("text/markdown")
    TEXT_MARKDOWN("text/markdown");

    private final String wireValue;

    UploadContentType(final String wireValue) {
      this.wireValue = wireValue;
    }

    public String wireValue() {
      return wireValue;
    }

    public static UploadContentType fromWireValue(final String value) {
      for (final var candidate : values()) {
        if (candidate.wireValue.equals(value)) return candidate;
      }
      throw new IllegalArgumentException("unsupported upload content type");
    }
  }

  public enum UploadStatus {
    @JsonProperty("initiated")
    INITIATED,
    @JsonProperty("transferring")
    TRANSFERRING,
    @JsonProperty("scanning")
    SCANNING,
    @JsonProperty("quarantined")
    QUARANTINED,
    @JsonProperty("ready")
    READY,
    @JsonProperty("rejected")
    REJECTED
  }

  public enum UploadRejectionCode {
    @JsonProperty("digest_mismatch")
    DIGEST_MISMATCH,
    @JsonProperty("content_type_mismatch")
    CONTENT_TYPE_MISMATCH,
    @JsonProperty("malware_detected")
    MALWARE_DETECTED,
    @JsonProperty("scan_unavailable")
    SCAN_UNAVAILABLE,
    @JsonProperty("upload_size_mismatch")
    UPLOAD_SIZE_MISMATCH,
    @JsonProperty("upload_failed")
    UPLOAD_FAILED
  }

  public enum InventoryAction {
    @JsonProperty("purchase")
    PURCHASE,
    @JsonProperty("award")
    AWARD,
    @JsonProperty("transfer")
    TRANSFER,
    @JsonProperty("equip")
    EQUIP,
    @JsonProperty("unequip")
    UNEQUIP
  }

  public enum InventoryStatus {
    @JsonProperty("pending")
    PENDING,
    @JsonProperty("applied")
    APPLIED,
    @JsonProperty("rejected")
    REJECTED
  }

  public enum InventoryDecisionKind {
    @JsonProperty("approve")
    APPROVE,
    @JsonProperty("reject")
    REJECT
  }

  public enum CommunityContentType {
    @JsonProperty("item")
    ITEM,
    @JsonProperty("shop")
    SHOP,
    @JsonProperty("loot_table")
    LOOT_TABLE,
    @JsonProperty("map")
    MAP,
    @JsonProperty("schema_template")
    SCHEMA_TEMPLATE,
    @JsonProperty("encounter")
    ENCOUNTER,
    @JsonProperty("handout")
    HANDOUT,
    @JsonProperty("original_content")
    ORIGINAL_CONTENT
  }

  public enum CommunityPublicationStatus {
    @JsonProperty("draft")
    DRAFT,
    @JsonProperty("approved")
    APPROVED,
    @JsonProperty("unlisted")
    UNLISTED,
    @JsonProperty("taken_down")
    TAKEN_DOWN
  }

  public enum CommunityReviewStatus {
    @JsonProperty("none")
    NONE,
    @JsonProperty("submitted")
    SUBMITTED,
    @JsonProperty("rejected")
    REJECTED
  }

  public enum CommunityReportCategory {
    @JsonProperty("rights")
    RIGHTS,
    @JsonProperty("safety")
    SAFETY,
    @JsonProperty("malware")
    MALWARE,
    @JsonProperty("privacy")
    PRIVACY,
    @JsonProperty("other")
    OTHER
  }

  public enum CommunityReportDecisionAction {
    @JsonProperty("review")
    REVIEW,
    @JsonProperty("resolve")
    RESOLVE,
    @JsonProperty("dismiss")
    DISMISS
  }

  public enum CommunityCurationAction {
    @JsonProperty("approve")
    APPROVE,
    @JsonProperty("reject")
    REJECT,
    @JsonProperty("unlist")
    UNLIST,
    @JsonProperty("relist")
    RELIST,
    @JsonProperty("take_down")
    TAKE_DOWN
  }

  public record MapPoint(int x, int y) {
    public MapPoint {
      boundedCoordinate(x, "x");
      boundedCoordinate(y, "y");
    }
  }

  public record MapGrid(GridKind kind, int sizePx, String unitLabel, int unitsPerCell) {
    public MapGrid {
      kind = Objects.requireNonNull(kind, "kind");
      if (sizePx < 8 || sizePx > 512) throw new IllegalArgumentException("sizePx is invalid");
      unitLabel = WireChecks.text(unitLabel, "unitLabel", 1, 32);
      if (unitsPerCell < 1 || unitsPerCell > 1_000_000) {
        throw new IllegalArgumentException("unitsPerCell is invalid");
      }
    }
  }

  public record MapLayer(
      java.util.UUID id,
      String name,
      MapLayerKind kind,
      int position,
      boolean visibleToPlayers,
      boolean locked) {
    public MapLayer {
      id = WireChecks.uuidV7(id, "id");
      name = WireChecks.text(name, "name", 1, 80);
      kind = Objects.requireNonNull(kind, "kind");
      if (position < 0 || position > 63) throw new IllegalArgumentException("position is invalid");
      if (kind == MapLayerKind.GM && visibleToPlayers) {
        throw new IllegalArgumentException("GM layers cannot be visible to players");
      }
    }
  }

  public record MapObject(
      java.util.UUID id,
      java.util.UUID layerId,
      MapObjectKind kind,
      int x,
      int y,
      int width,
      int height,
      String label,
      java.util.UUID memberId,
      List<MapPoint> points) {
    @SuppressWarnings("NullAway")
    public MapObject {
      id = WireChecks.uuidV7(id, "id");
      layerId = WireChecks.uuidV7(layerId, "layerId");
      kind = Objects.requireNonNull(kind, "kind");
      boundedCoordinate(x, "x");
      boundedCoordinate(y, "y");
      boundedSize(width, "width");
      boundedSize(height, "height");
      label = WireChecks.text(label, "label", 0, 200);
      memberId = memberId == null ? null : WireChecks.uuidV7(memberId, "memberId");
      if (memberId != null && kind != MapObjectKind.TOKEN) {
        throw new IllegalArgumentException("only map tokens can have an owner");
      }
      points = WireChecks.list(points, "points", 200);
      final var uniquePoints = new HashSet<>(points);
      if (kind == MapObjectKind.FOG_POLYGON && uniquePoints.size() < 3) {
        throw new IllegalArgumentException("fog polygons require at least three points");
      }
      if (kind == MapObjectKind.ANNOTATION && uniquePoints.size() < 2) {
        throw new IllegalArgumentException("freehand annotations require at least two points");
      }
      if (uniquePoints.size() != points.size()) {
        throw new IllegalArgumentException("map geometry points must be unique");
      }
      if (kind != MapObjectKind.FOG_POLYGON
          && kind != MapObjectKind.ANNOTATION
          && !points.isEmpty()) {
        throw new IllegalArgumentException("points are allowed only for fog polygons and annotations");
      }
      if (kind == MapObjectKind.FOG_RECT && (width == 0 || height == 0)) {
        throw new IllegalArgumentException("fog rectangles require non-zero dimensions");
      }
    }
  }

  public record MapInitiativeEntry(java.util.UUID tokenId, int position, boolean active) {
    public MapInitiativeEntry {
      tokenId = WireChecks.uuidV7(tokenId, "tokenId");
      if (position < 0 || position > 999) {
        throw new IllegalArgumentException("initiative position is invalid");
      }
    }
  }

  public record MapBody(
      java.util.UUID uploadId,
      int width,
      int height,
      MapGrid grid,
      List<MapLayer> layers,
      List<MapObject> objects,
      List<MapInitiativeEntry> initiative,
      Map<String, Object> systemData) {
    @SuppressWarnings("NullAway")
    public MapBody {
      uploadId = uploadId == null ? null : WireChecks.uuidV7(uploadId, "uploadId");
      if (width < 1 || width > 100_000 || height < 1 || height > 100_000) {
        throw new IllegalArgumentException("map dimensions are invalid");
      }
      grid = Objects.requireNonNull(grid, "grid");
      layers = WireChecks.list(layers, "layers", 64);
      if (layers.isEmpty()) throw new IllegalArgumentException("map requires a layer");
      objects = WireChecks.list(objects, "objects", 2_000);
      initiative = WireChecks.list(initiative, "initiative", 1_000);
      systemData =
          java.util.Collections.unmodifiableMap(
              new java.util.LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));

      final var layerIds = new HashSet<java.util.UUID>();
      final var layerPositions = new HashSet<Integer>();
      for (final var layer : layers) {
        if (!layerIds.add(layer.id()) || !layerPositions.add(layer.position())) {
          throw new IllegalArgumentException("map layers must have unique IDs and positions");
        }
      }
      final var objectIds = new HashSet<java.util.UUID>();
      final var tokenIds = new HashSet<java.util.UUID>();
      final Map<java.util.UUID, MapLayerKind> layerKinds = new HashMap<>();
      layers.forEach(layer -> layerKinds.put(layer.id(), layer.kind()));
      for (final var object : objects) {
        if (!objectIds.add(object.id()) || !layerIds.contains(object.layerId())) {
          throw new IllegalArgumentException(
              "map objects must be unique and reference a layer");
        }
        if ((object.kind() == MapObjectKind.FOG_RECT
                || object.kind() == MapObjectKind.FOG_POLYGON)
            && layerKinds.get(object.layerId()) != MapLayerKind.FOG) {
          throw new IllegalArgumentException("fog objects must be placed on a fog layer");
        }
        if (object.kind() == MapObjectKind.TOKEN
            && layerKinds.get(object.layerId()) != MapLayerKind.TOKENS
            && layerKinds.get(object.layerId()) != MapLayerKind.GM) {
          throw new IllegalArgumentException(
              "tokens must be placed on a token or GM layer");
        }
        if ((object.kind() == MapObjectKind.PIN
                || object.kind() == MapObjectKind.LABEL
                || object.kind() == MapObjectKind.ANNOTATION)
            && layerKinds.get(object.layerId()) != MapLayerKind.ANNOTATIONS
            && layerKinds.get(object.layerId()) != MapLayerKind.GM) {
          throw new IllegalArgumentException(
              "annotations must be placed on an annotation or GM layer");
        }
        if (object.kind() == MapObjectKind.TOKEN) tokenIds.add(object.id());
        if (object.x() < 0
            || object.y() < 0
            || object.x() > width
            || object.y() > height
            || (long) object.x() + object.width() > width
            || (long) object.y() + object.height() > height
            || object
                .points()
                .stream()
                .anyMatch(
                    point ->
                        point.x() < 0
                            || point.x() > width
                            || point.y() < 0
                            || point.y() > height)) {
          throw new IllegalArgumentException("map object geometry must stay within bounds");
        }
      }
      final var initiativeTokens = new HashSet<java.util.UUID>();
      var activeCount = 0;
      for (final var entry : initiative) {
        if (!initiativeTokens.add(entry.tokenId()) || !tokenIds.contains(entry.tokenId())) {
          throw new IllegalArgumentException("initiative must reference unique map tokens");
        }
        if (entry.active()) activeCount++;
      }
      if (activeCount > 1) {
        throw new IllegalArgumentException("only one initiative entry can be active");
      }
    }
  }

  public record AudioPlaybackState(
      PlaybackAction action,
      int positionMs,
      java.util.UUID cueId,
      java.time.Instant issuedAt,
      java.util.UUID issuedByMemberId) {
    public AudioPlaybackState {
      action = Objects.requireNonNull(action, "action");
      boundedPosition(positionMs);
      cueId = WireChecks.uuidV7(cueId, "cueId");
      issuedAt = WireChecks.instant(issuedAt, "issuedAt");
      issuedByMemberId = WireChecks.uuidV7(issuedByMemberId, "issuedByMemberId");
    }
  }

  public record AudioCueBody(
      java.util.UUID uploadId,
      int volume,
      boolean loop,
      AudioPlaybackState playback,
      Map<String, Object> systemData) {
    public AudioCueBody {
      uploadId = WireChecks.uuidV7(uploadId, "uploadId");
      if (volume < 0 || volume > 100) throw new IllegalArgumentException("volume is invalid");
      systemData =
          java.util.Collections.unmodifiableMap(
              new java.util.LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));
    }
  }

  public record AudioPlaybackCommand(PlaybackAction action, int positionMs) {
    public AudioPlaybackCommand {
      action = Objects.requireNonNull(action, "action");
      boundedPosition(positionMs);
      if (action == PlaybackAction.STOP && positionMs != 0) {
        throw new IllegalArgumentException("stopped cues must use positionMs 0");
      }
    }
  }

  public record SheetFieldDefinition(
      String key,
      String label,
      String section,
      int position,
      SheetFieldKind kind,
      Long defaultNumber,
      String defaultText,
      Boolean defaultBoolean,
      String formula,
      boolean quickAction,
      boolean playerEditable) {
    public SheetFieldDefinition {
      key = roleKey(key, "field key");
      label = WireChecks.text(label, "field label", 1, 120);
      section = WireChecks.text(section, "field section", 1, 80);
      if (position < 0 || position > 199) {
        throw new IllegalArgumentException("field position is invalid");
      }
      kind = Objects.requireNonNull(kind, "kind");
      if (defaultNumber != null && Math.abs(defaultNumber) > 1_000_000_000_000L) {
        throw new IllegalArgumentException("default number is outside the safe range");
      }
      if (defaultText != null) {
        defaultText = WireChecks.text(defaultText, "default text", 0, 2000);
      }
      if (formula != null) {
        formula = WireChecks.text(formula, "formula", 1, 200);
      }
      final var defaultCount =
          (defaultNumber == null ? 0 : 1)
              + (defaultText == null ? 0 : 1)
              + (defaultBoolean == null ? 0 : 1);
      if (defaultCount > 1
          || (defaultNumber != null && kind != SheetFieldKind.NUMBER)
          || (defaultText != null && kind != SheetFieldKind.TEXT)
          || (defaultBoolean != null && kind != SheetFieldKind.BOOLEAN)
          || (formula != null && kind != SheetFieldKind.NUMBER)) {
        throw new IllegalArgumentException("field default or formula does not match its kind");
      }
    }
  }

  public record SchemaTemplateBody(List<SheetFieldDefinition> fields, Map<String, Object> systemData) {
    @SuppressWarnings("NullAway")
    public SchemaTemplateBody {
      fields = WireChecks.list(fields, "fields", 200);
      if (fields.isEmpty()) throw new IllegalArgumentException("template requires a field");
      final var keys = new HashSet<String>();
      final var positions = new HashSet<Integer>();
      for (final var field : fields) {
        if (!keys.add(field.key()) || !positions.add(field.position())) {
          throw new IllegalArgumentException("template fields require unique keys and positions");
        }
      }
      systemData =
          java.util.Collections.unmodifiableMap(
              new java.util.LinkedHashMap<>(Objects.requireNonNull(systemData, "systemData")));
    }
  }

  public record SheetInventoryEntry(java.util.UUID itemId, long quantity, boolean equipped) {
    public SheetInventoryEntry {
      itemId = WireChecks.uuidV7(itemId, "itemId");
      if (quantity < 0 || quantity > 1_000_000_000L) {
        throw new IllegalArgumentException("inventory quantity is invalid");
      }
    }
  }

  @SuppressWarnings("NullAway")
  public record CharacterSheetBody(
      java.util.UUID templateResourceId,
      Map<String, Long> values,
      Map<String, String> textValues,
      Map<String, Boolean> booleanValues,
      Map<String, String> formulas,
      Map<String, Long> currencies,
      List<SheetInventoryEntry> inventory,
      List<java.util.UUID> equipped,
      Map<String, Object> systemData) {
    public CharacterSheetBody {
      if (templateResourceId != null) templateResourceId = WireChecks.uuidV7(templateResourceId, "templateResourceId");
      values = immutableNumbers(values == null ? Map.of() : values, "values", 200);
      currencies = immutableNumbers(currencies == null ? Map.of() : currencies, "currencies", 100);
      textValues =
          immutableTexts(textValues == null ? Map.of() : textValues, "textValues", 200, 2000);
      booleanValues =
          immutableBooleans(booleanValues == null ? Map.of() : booleanValues, "booleanValues", 200);
      formulas = immutableTexts(formulas == null ? Map.of() : formulas, "formulas", 50, 200);
      final var allKeys = new HashSet<String>();
      var total = values.size() + textValues.size() + booleanValues.size() + formulas.size() + currencies.size();
      allKeys.addAll(values.keySet());
      allKeys.addAll(textValues.keySet());
      allKeys.addAll(booleanValues.keySet());
      allKeys.addAll(formulas.keySet());
      allKeys.addAll(currencies.keySet());
      if (allKeys.size() != total) {
        throw new IllegalArgumentException("sheet field keys must belong to exactly one typed collection");
      }
      inventory = WireChecks.list(inventory == null ? List.of() : inventory, "inventory", 1_000);
      equipped = WireChecks.list(equipped == null ? List.of() : equipped, "equipped", 1_000);
      final var inventoryIds = new HashSet<java.util.UUID>();
      for (final var entry : inventory) {
        if (!inventoryIds.add(entry.itemId())) {
          throw new IllegalArgumentException("inventory item IDs must be unique");
        }
      }
      final var equippedIds = new HashSet<>(equipped);
      if (equippedIds.size() != equipped.size() || !inventoryIds.containsAll(equippedIds)) {
        throw new IllegalArgumentException("equipped items must be unique inventory entries");
      }
      systemData =
          java.util.Collections.unmodifiableMap(
              new java.util.LinkedHashMap<>(systemData == null ? Map.of() : systemData));
    }
  }

  public record WorkspaceResource(
      java.util.UUID id,
      java.util.UUID campaignId,
      java.util.UUID ownerMemberId,
      ResourceKind kind,
      String title,
      Map<String, Object> body,
      Audience audience,
      long version,
      java.time.Instant deletedAt,
      java.time.Instant createdAt,
      java.time.Instant updatedAt) {
    @SuppressWarnings("NullAway")
    public WorkspaceResource {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      ownerMemberId = WireChecks.uuidV7(ownerMemberId, "ownerMemberId");
      kind = Objects.requireNonNull(kind, "kind");
      title = WireChecks.text(title, "title", 1, 200);
      body =
          java.util.Collections.unmodifiableMap(
              new java.util.LinkedHashMap<>(Objects.requireNonNull(body, "body")));
      audience = Objects.requireNonNull(audience, "audience");
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
    }
  }

  public record WorkspaceResourceCreate(
      ResourceKind kind, String title, Map<String, Object> body, Audience audience) {
    @SuppressWarnings("NullAway")
    public WorkspaceResourceCreate {
      kind = Objects.requireNonNull(kind, "kind");
      title = WireChecks.text(title, "title", 1, 200);
      body =
          java.util.Collections.unmodifiableMap(
              new java.util.LinkedHashMap<>(Objects.requireNonNull(body, "body")));
      audience = Objects.requireNonNull(audience, "audience");
    }
  }

  public record WorkspaceResourcePatch(
      String title, Map<String, Object> body, Audience audience) {
    public WorkspaceResourcePatch {
      if (title != null) {
        title = WireChecks.text(title, "title", 1, 200);
      }
      if (body != null) {
        body = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(body));
      }
      if (title == null && body == null && audience == null) {
        throw new IllegalArgumentException("resource patch requires a change");
      }
    }
  }

  public record WorkspaceResourceList(List<WorkspaceResource> items, String nextCursor) {
    public WorkspaceResourceList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) {
        WireChecks.text(nextCursor, "nextCursor", 1, 500);
      }
    }
  }

  public record UploadInitiate(
      String filename,
      UploadContentType declaredContentType,
      long size,
      String sha256,
      Audience audience) {
    public UploadInitiate {
      filename = safeFilename(filename);
      declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
      if (size < 1L || size > 100L * 1024L * 1024L) {
        throw new IllegalArgumentException("upload size is outside its protocol limits");
      }
      sha256 = canonicalSha256(sha256, "sha256");
      audience = Objects.requireNonNull(audience, "audience");
    }
  }

  public record UploadSession(
      java.util.UUID id,
      java.util.UUID campaignId,
      String filename,
      UploadContentType declaredContentType,
      String detectedContentType,
      long declaredSize,
      long receivedSize,
      String expectedSha256,
      String observedSha256,
      java.util.UUID deduplicatedFromId,
      UploadStatus status,
      UploadRejectionCode rejectionCode,
      Audience audience,
      java.time.Instant expiresAt,
      java.time.Instant readyAt) {
    public UploadSession {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      filename = safeFilename(filename);
      declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
      if (detectedContentType != null) {
        detectedContentType = WireChecks.text(detectedContentType, "detectedContentType", 1, 100);
      }
      if (declaredSize < 1L
          || declaredSize > 100L * 1024L * 1024L
          || receivedSize < 0L
          || receivedSize > 100L * 1024L * 1024L) {
        throw new IllegalArgumentException("upload sizes are outside protocol limits");
      }
      expectedSha256 = canonicalSha256(expectedSha256, "expectedSha256");
      observedSha256 =
          observedSha256 == null ? null : canonicalSha256(observedSha256, "observedSha256");
      deduplicatedFromId =
          deduplicatedFromId == null
              ? null
              : WireChecks.uuidV7(deduplicatedFromId, "deduplicatedFromId");
      status = Objects.requireNonNull(status, "status");
      audience = Objects.requireNonNull(audience, "audience");
      expiresAt = WireChecks.instant(expiresAt, "expiresAt");
      if (status == UploadStatus.READY && readyAt == null) {
        throw new IllegalArgumentException("ready uploads require readyAt");
      }
      if (status == UploadStatus.REJECTED && rejectionCode == null) {
        throw new IllegalArgumentException("rejected uploads require rejectionCode");
      }
    }
  }

  public record InventoryTransactionCreate(
      InventoryAction action,
      java.util.UUID itemResourceId,
      java.util.UUID sourceSheetId,
      java.util.UUID targetSheetId,
      java.util.UUID shopResourceId,
      long quantity,
      String currencyKey) {
    public InventoryTransactionCreate {
      action = Objects.requireNonNull(action, "action");
      itemResourceId = WireChecks.uuidV7(itemResourceId, "itemResourceId");
      sourceSheetId =
          sourceSheetId == null ? null : WireChecks.uuidV7(sourceSheetId, "sourceSheetId");
      targetSheetId = WireChecks.uuidV7(targetSheetId, "targetSheetId");
      shopResourceId =
          shopResourceId == null ? null : WireChecks.uuidV7(shopResourceId, "shopResourceId");
      if (quantity < 1L || quantity > 1_000_000L) {
        throw new IllegalArgumentException("inventory quantity is outside protocol limits");
      }
      currencyKey = currencyKey == null ? null : roleKey(currencyKey, "currencyKey");
      if (action == InventoryAction.PURCHASE && (shopResourceId == null || currencyKey == null)) {
        throw new IllegalArgumentException("purchase requires a shop and currency");
      }
      if (action == InventoryAction.TRANSFER && sourceSheetId == null) {
        throw new IllegalArgumentException("transfer requires a source sheet");
      }
      if ((action != InventoryAction.PURCHASE && action != InventoryAction.TRANSFER)
          && (shopResourceId != null || sourceSheetId != null)) {
        throw new IllegalArgumentException("inventory action has unused resources");
      }
    }
  }

  public record InventoryTransactionDecision(
      InventoryDecisionKind decision, String reason, Map<java.util.UUID, Long> expectedVersions) {
    @SuppressWarnings("NullAway")
    public InventoryTransactionDecision {
      decision = Objects.requireNonNull(decision, "decision");
      reason = WireChecks.text(reason, "reason", 3, 1000);
      Objects.requireNonNull(expectedVersions, "expectedVersions");
      if (expectedVersions.size() > 4)
        throw new IllegalArgumentException("too many inventory versions");
      expectedVersions.forEach(
          (memberId, version) -> {
            WireChecks.uuidV7(memberId, "expectedVersions key");
            if (version == null || version < 1L) {
              throw new IllegalArgumentException("inventory version must be positive");
            }
          });
      expectedVersions = Map.copyOf(expectedVersions);
    }
  }

  public record InventoryTransaction(
      java.util.UUID id,
      java.util.UUID campaignId,
      java.util.UUID requestedByMemberId,
      InventoryAction action,
      java.util.UUID itemResourceId,
      java.util.UUID sourceSheetId,
      java.util.UUID targetSheetId,
      java.util.UUID shopResourceId,
      long quantity,
      String currencyKey,
      InventoryStatus status,
      java.util.UUID decidedByUserId,
      String decisionReason,
      Map<String, Long> appliedVersions,
      java.time.Instant createdAt,
      java.time.Instant updatedAt,
      java.time.Instant decidedAt) {
    public InventoryTransaction {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      requestedByMemberId = WireChecks.uuidV7(requestedByMemberId, "requestedByMemberId");
      action = Objects.requireNonNull(action, "action");
      itemResourceId = WireChecks.uuidV7(itemResourceId, "itemResourceId");
      sourceSheetId =
          sourceSheetId == null ? null : WireChecks.uuidV7(sourceSheetId, "sourceSheetId");
      targetSheetId = WireChecks.uuidV7(targetSheetId, "targetSheetId");
      shopResourceId =
          shopResourceId == null ? null : WireChecks.uuidV7(shopResourceId, "shopResourceId");
      if (quantity < 1L || quantity > 1_000_000L) {
        throw new IllegalArgumentException("inventory quantity is outside protocol limits");
      }
      currencyKey = currencyKey == null ? null : roleKey(currencyKey, "currencyKey");
      status = Objects.requireNonNull(status, "status");
      decidedByUserId =
          decidedByUserId == null
              ? null
              : WireChecks.uuidV7(decidedByUserId, "decidedByUserId");
      decisionReason =
          decisionReason == null
              ? null
              : WireChecks.text(decisionReason, "decisionReason", 3, 1000);
      Objects.requireNonNull(appliedVersions, "appliedVersions");
      if (appliedVersions.size() > 4)
        throw new IllegalArgumentException("too many applied versions");
      appliedVersions.forEach(
          (key, version) -> {
            WireChecks.uuidV7(java.util.UUID.fromString(key), "appliedVersions key");
            if (version == null || version < 1L) {
              throw new IllegalArgumentException("invalid applied version");
            }
          });
      appliedVersions = Map.copyOf(appliedVersions);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
      if (status == InventoryStatus.PENDING && decidedAt != null) {
        throw new IllegalArgumentException("pending inventory transaction cannot be decided");
      }
      if (status != InventoryStatus.PENDING && (decidedAt == null || decisionReason == null)) {
        throw new IllegalArgumentException("decided inventory transaction lacks decision metadata");
      }
    }
  }

  public record InventoryTransactionList(
      List<InventoryTransaction> items, String nextCursor) {
    public InventoryTransactionList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record CampaignHub(
      java.util.UUID campaignId,
      java.util.UUID memberId,
      List<String> hubs,
      java.util.UUID campaignChannelId,
      String builtInRole,
      SessionSummary activeSession,
      List<CampaignRoleSummary> roles) {
    @SuppressWarnings("NullAway")
    public CampaignHub {
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      memberId = WireChecks.uuidV7(memberId, "memberId");
      campaignChannelId = WireChecks.uuidV7(campaignChannelId, "campaignChannelId");
      hubs = WireChecks.list(hubs, "hubs", 6);
      if (!hubs.equals(List.of("dashboard", "live", "story", "world", "roster", "studio"))) {
        throw new IllegalArgumentException("hubs are not canonical");
      }
      roles = WireChecks.list(roles, "roles", 100);
      builtInRole = roleKey(builtInRole, "builtInRole");
    }
  }

  public record SessionSummary(
      java.util.UUID id,
      java.util.UUID campaignId,
      String title,
      java.util.UUID startedByMemberId,
      java.time.Instant startedAt,
      java.time.Instant endedAt,
      long version) {
    public SessionSummary {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      title = WireChecks.text(title, "title", 1, 200);
      startedByMemberId = WireChecks.uuidV7(startedByMemberId, "startedByMemberId");
      startedAt = WireChecks.instant(startedAt, "startedAt");
      version = WireChecks.version(version);
    }
  }

  public record SceneSummary(
      java.util.UUID id,
      java.util.UUID campaignId,
      java.util.UUID sessionId,
      String title,
      int position,
      java.time.Instant startedAt,
      java.time.Instant endedAt,
      long version) {
    public SceneSummary {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      sessionId = WireChecks.uuidV7(sessionId, "sessionId");
      title = WireChecks.text(title, "title", 1, 200);
      if (position < 0) throw new IllegalArgumentException("position is invalid");
      startedAt = WireChecks.instant(startedAt, "startedAt");
      version = WireChecks.version(version);
    }
  }

  @SuppressWarnings("NullAway")
  public record StoryTimelineItem(SessionSummary session, List<SceneSummary> scenes) {
    public StoryTimelineItem {
      session = Objects.requireNonNull(session, "session");
      scenes = WireChecks.list(scenes, "scenes", 1_000);
      for (final var scene : scenes) {
        if (!scene.campaignId().equals(session.campaignId())
            || !scene.sessionId().equals(session.id())) {
          throw new IllegalArgumentException("scene is outside its timeline session");
        }
      }
    }
  }

  @SuppressWarnings("NullAway")
  public record StoryTimeline(List<StoryTimelineItem> items) {
    public StoryTimeline {
      items = WireChecks.list(items, "items", 100);
    }
  }

  public record SocialPerson(String handle, String displayName, String avatarPath) {
    public SocialPerson {
      handle = socialHandle(handle, "handle");
      if (displayName != null) {
        displayName = WireChecks.text(displayName, "displayName", 1, 200);
      }
      if (avatarPath != null) {
        avatarPath = WireChecks.text(avatarPath, "avatarPath", 1, 500);
      }
    }
  }

  public record SocialSnapshot(
      boolean available,
      java.time.Instant checkedAt,
      boolean refreshRequired,
      List<SocialPerson> friends,
      List<SocialPerson> incoming,
      List<SocialPerson> outgoing) {
    @SuppressWarnings("NullAway")
    public SocialSnapshot {
      if (checkedAt != null) {
        checkedAt = WireChecks.instant(checkedAt, "checkedAt");
      }
      friends = WireChecks.list(friends, "friends", 100);
      incoming = WireChecks.list(incoming, "incoming", 100);
      outgoing = WireChecks.list(outgoing, "outgoing", 100);
    }
  }

  public enum DirectRelationship {
    @JsonProperty("friend")
    FRIEND,
    @JsonProperty("campaign_member")
    CAMPAIGN_MEMBER,
    @JsonProperty("friend_and_campaign_member")
    FRIEND_AND_CAMPAIGN_MEMBER,
    @JsonProperty("former")
    FORMER
  }

  public enum DirectPresence {
    @JsonProperty("online")
    ONLINE,
    @JsonProperty("away")
    AWAY,
    @JsonProperty("offline")
    OFFLINE
  }

  public enum DirectReactionKind {
    @JsonProperty("acknowledge")
    ACKNOWLEDGE,
    @JsonProperty("like")
    LIKE,
    @JsonProperty("love")
    LOVE,
    @JsonProperty("laugh")
    LAUGH,
    @JsonProperty("surprised")
    SURPRISED,
    @JsonProperty("sad")
    SAD
  }

  public record DirectPerson(
      java.util.UUID userId,
      String handle,
      String displayName,
      String avatarPath,
      DirectRelationship relationship,
      DirectPresence presence,
      boolean blocked) {
    public DirectPerson {
      userId = WireChecks.uuidV7(userId, "userId");
      handle = socialHandle(handle, "handle");
      displayName = WireChecks.text(displayName, "displayName", 1, 120);
      if (avatarPath != null) avatarPath = WireChecks.text(avatarPath, "avatarPath", 1, 500);
      relationship = Objects.requireNonNull(relationship, "relationship");
      presence = Objects.requireNonNull(presence, "presence");
    }
  }

  public record DirectAttachment(
      java.util.UUID id,
      java.util.UUID conversationId,
      java.util.UUID messageId,
      String filename,
      UploadContentType declaredContentType,
      String detectedContentType,
      long declaredSize,
      long receivedSize,
      String expectedSha256,
      String observedSha256,
      String status,
      String rejectionCode,
      java.time.Instant readyAt) {
    public DirectAttachment {
      id = WireChecks.uuidV7(id, "id");
      conversationId = WireChecks.uuidV7(conversationId, "conversationId");
      messageId = messageId == null ? null : WireChecks.uuidV7(messageId, "messageId");
      filename = WireChecks.text(filename, "filename", 1, 240);
      declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
      detectedContentType =
          detectedContentType == null
              ? null
              : WireChecks.text(detectedContentType, "detectedContentType", 1, 100);
      if (declaredSize < 1L
          || declaredSize > 25L * 1024L * 1024L
          || receivedSize < 0L
          || receivedSize > declaredSize) {
        throw new IllegalArgumentException("direct attachment size is invalid");
      }
      expectedSha256 = canonicalSha256(expectedSha256, "expectedSha256");
      observedSha256 =
          observedSha256 == null ? null : canonicalSha256(observedSha256, "observedSha256");
      if (!List.of("initiated", "uploaded", "scanning", "ready", "rejected").contains(status)) {
        throw new IllegalArgumentException("direct attachment status is invalid");
      }
      rejectionCode =
          rejectionCode == null ? null : WireChecks.text(rejectionCode, "rejectionCode", 1, 40);
      readyAt = readyAt == null ? null : WireChecks.instant(readyAt, "readyAt");
    }
  }

  @SuppressWarnings("NullAway")
  public record DirectReaction(
      DirectReactionKind reaction, List<java.util.UUID> userIds) {
    public DirectReaction {
      reaction = Objects.requireNonNull(reaction, "reaction");
      userIds = WireChecks.list(userIds, "userIds", 100);
      if (new HashSet<>(userIds).size() != userIds.size()) {
        throw new IllegalArgumentException("reaction userIds must be unique");
      }
      userIds.forEach(userId -> WireChecks.uuidV7(userId, "userId"));
    }
  }

  public record DirectMessage(
      java.util.UUID id,
      java.util.UUID conversationId,
      java.util.UUID authorUserId,
      String content,
      java.util.UUID replyToId,
      List<DirectAttachment> attachments,
      List<DirectReaction> reactions,
      long version,
      java.time.Instant createdAt,
      java.time.Instant editedAt,
      java.time.Instant deletedAt) {
    public DirectMessage {
      id = WireChecks.uuidV7(id, "id");
      conversationId = WireChecks.uuidV7(conversationId, "conversationId");
      authorUserId = WireChecks.uuidV7(authorUserId, "authorUserId");
      content = WireChecks.text(content, "content", 0, 10_000);
      replyToId = replyToId == null ? null : WireChecks.uuidV7(replyToId, "replyToId");
      attachments = WireChecks.list(attachments, "attachments", 4);
      reactions = WireChecks.list(reactions, "reactions", 6);
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      editedAt = editedAt == null ? null : WireChecks.instant(editedAt, "editedAt");
      deletedAt = deletedAt == null ? null : WireChecks.instant(deletedAt, "deletedAt");
      if (deletedAt != null && !content.isEmpty()) {
        throw new IllegalArgumentException("deleted direct messages must be tombstones");
      }
    }
  }

  @SuppressWarnings("NullAway")
  public record DirectMessageList(List<DirectMessage> items, String nextCursor) {
    public DirectMessageList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record DirectConversation(
      java.util.UUID id,
      DirectPerson other,
      boolean muted,
      boolean blocked,
      boolean eligibleToSend,
      int unreadCount,
      java.util.UUID lastReadMessageId,
      java.util.UUID otherLastReadMessageId,
      DirectMessage lastMessage,
      long version,
      java.time.Instant createdAt,
      java.time.Instant updatedAt) {
    public DirectConversation {
      id = WireChecks.uuidV7(id, "id");
      other = Objects.requireNonNull(other, "other");
      if (unreadCount < 0) throw new IllegalArgumentException("unreadCount is invalid");
      lastReadMessageId =
          lastReadMessageId == null ? null : WireChecks.uuidV7(lastReadMessageId, "lastReadMessageId");
      otherLastReadMessageId =
          otherLastReadMessageId == null
              ? null
              : WireChecks.uuidV7(otherLastReadMessageId, "otherLastReadMessageId");
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
    }
  }

  @SuppressWarnings("NullAway")
  public record DirectConversationList(List<DirectConversation> items, String nextCursor) {
    public DirectConversationList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) nextCursor = WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record SocialInbox(
      boolean available,
      java.time.Instant checkedAt,
      boolean refreshRequired,
      List<DirectPerson> people,
      List<SocialPerson> incoming,
      List<SocialPerson> outgoing,
      List<CampaignInvitation> campaignInvitations,
      int unreadMessages,
      int pendingRequests) {
    @SuppressWarnings("NullAway")
    public SocialInbox {
      if (checkedAt != null) {
        checkedAt = WireChecks.instant(checkedAt, "checkedAt");
      }
      people = WireChecks.list(people, "people", 200);
      incoming = WireChecks.list(incoming, "incoming", 100);
      outgoing = WireChecks.list(outgoing, "outgoing", 100);
      campaignInvitations =
          WireChecks.list(campaignInvitations, "campaignInvitations", 100);
      if (unreadMessages < 0 || pendingRequests < 0) {
        throw new IllegalArgumentException("social badge counts are invalid");
      }
    }
  }

  public record DirectConversationCreate(java.util.UUID targetUserId) {
    public DirectConversationCreate {
      targetUserId = WireChecks.uuidV7(targetUserId, "targetUserId");
    }
  }

  public record DirectMessageCreate(
      String content, java.util.UUID replyToId, List<java.util.UUID> attachmentIds) {
    @SuppressWarnings("NullAway")
    public DirectMessageCreate {
      content = WireChecks.text(content, "content", 1, 10_000);
      replyToId = replyToId == null ? null : WireChecks.uuidV7(replyToId, "replyToId");
      attachmentIds = WireChecks.list(attachmentIds, "attachmentIds", 4);
      if (new HashSet<>(attachmentIds).size() != attachmentIds.size()) {
        throw new IllegalArgumentException("attachmentIds must be unique");
      }
      attachmentIds.forEach(id -> WireChecks.uuidV7(id, "attachmentId"));
    }
  }

  public record DirectMessagePatch(String content) {
    public DirectMessagePatch {
      content = WireChecks.text(content, "content", 1, 10_000);
    }
  }

  public record DirectReactionPut(DirectReactionKind reaction, boolean active) {
    public DirectReactionPut {
      reaction = Objects.requireNonNull(reaction, "reaction");
    }
  }

  public record DirectReadPut(
      @JsonProperty(required = true) java.util.UUID messageId) {
    public DirectReadPut {
      if (messageId != null) messageId = WireChecks.uuidV7(messageId, "messageId");
    }
  }

  public record DirectMutePut(boolean muted) {}

  public record DirectBlockPut(java.util.UUID targetUserId, boolean blocked) {
    public DirectBlockPut {
      targetUserId = WireChecks.uuidV7(targetUserId, "targetUserId");
    }
  }

  public record DirectAttachmentInitiate(
      String filename, UploadContentType declaredContentType, long size, String sha256) {
    public DirectAttachmentInitiate {
      filename = WireChecks.text(filename, "filename", 1, 240);
      if (filename.equals(".")
          || filename.equals("..")
          || filename.contains("/")
          || filename.contains("\\")
          || filename.indexOf('\u0000') >= 0
          || filename.chars().anyMatch(c -> c < 32 || c == 127)) {
        throw new IllegalArgumentException("filename is invalid");
      }
      declaredContentType = Objects.requireNonNull(declaredContentType, "declaredContentType");
      if (size < 1 || size > 25L * 1024 * 1024) {
        throw new IllegalArgumentException("size is invalid");
      }
      sha256 = canonicalSha256(sha256, "sha256");
    }
  }

  public enum DirectReportCategory {
    @JsonProperty("harassment")
    HARASSMENT,
    @JsonProperty("threat")
    THREAT,
    @JsonProperty("spam")
    SPAM,
    @JsonProperty("privacy")
    PRIVACY,
    @JsonProperty("other")
    OTHER
  }

  public record DirectReportCreate(
      DirectReportCategory category,
      String reason,
      List<java.util.UUID> messageIds) {
    @SuppressWarnings("NullAway")
    public DirectReportCreate {
      category = Objects.requireNonNull(category, "category");
      reason = WireChecks.text(reason, "reason", 3, 2000);
      messageIds = WireChecks.list(messageIds, "messageIds", 20);
      if (messageIds.isEmpty() || new HashSet<>(messageIds).size() != messageIds.size()) {
        throw new IllegalArgumentException("messageIds must be non-empty and unique");
      }
      messageIds.forEach(id -> WireChecks.uuidV7(id, "messageId"));
    }
  }

  public enum DirectReportStatus {
    @JsonProperty("open")
    OPEN,
    @JsonProperty("reviewing")
    REVIEWING,
    @JsonProperty("resolved")
    RESOLVED,
    @JsonProperty("dismissed")
    DISMISSED
  }

  public record DirectReportAttachmentEvidence(
      java.util.UUID id, String filename, String contentType, long size, String sha256) {
    public DirectReportAttachmentEvidence {
      id = WireChecks.uuidV7(id, "id");
      filename = WireChecks.text(filename, "filename", 1, 240);
      contentType =
          contentType == null ? null : WireChecks.text(contentType, "contentType", 1, 100);
      if (size < 0 || size > 25L * 1024 * 1024) {
        throw new IllegalArgumentException("size is invalid");
      }
      sha256 = sha256 == null ? null : canonicalSha256(sha256, "sha256");
    }
  }

  @SuppressWarnings("NullAway")
  public record DirectReportMessageEvidence(
      java.util.UUID authorUserId,
      String content,
      java.util.UUID replyToId,
      long version,
      java.time.Instant createdAt,
      java.time.Instant editedAt,
      java.time.Instant deletedAt,
      List<DirectReportAttachmentEvidence> attachments) {
    public DirectReportMessageEvidence {
      authorUserId = WireChecks.uuidV7(authorUserId, "authorUserId");
      content = WireChecks.text(content, "content", 0, 10_000);
      replyToId = replyToId == null ? null : WireChecks.uuidV7(replyToId, "replyToId");
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      editedAt = editedAt == null ? null : WireChecks.instant(editedAt, "editedAt");
      deletedAt = deletedAt == null ? null : WireChecks.instant(deletedAt, "deletedAt");
      attachments = WireChecks.list(attachments, "attachments", 4);
    }
  }

  public record DirectReportEvidence(
      java.util.UUID messageId,
      DirectReportMessageEvidence snapshot,
      java.time.Instant createdAt) {
    public DirectReportEvidence {
      messageId = WireChecks.uuidV7(messageId, "messageId");
      snapshot = Objects.requireNonNull(snapshot, "snapshot");
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  @SuppressWarnings("NullAway")
  public record DirectReport(
      java.util.UUID id,
      java.util.UUID conversationId,
      java.util.UUID reporterUserId,
      java.util.UUID reportedUserId,
      DirectReportCategory category,
      String reason,
      DirectReportStatus status,
      long version,
      List<DirectReportEvidence> evidence,
      String decisionReason,
      java.time.Instant createdAt,
      java.time.Instant updatedAt,
      java.time.Instant decidedAt) {
    public DirectReport {
      id = WireChecks.uuidV7(id, "id");
      conversationId = WireChecks.uuidV7(conversationId, "conversationId");
      reporterUserId = WireChecks.uuidV7(reporterUserId, "reporterUserId");
      reportedUserId = WireChecks.uuidV7(reportedUserId, "reportedUserId");
      category = Objects.requireNonNull(category, "category");
      reason = WireChecks.text(reason, "reason", 3, 2000);
      status = Objects.requireNonNull(status, "status");
      version = WireChecks.version(version);
      evidence = WireChecks.list(evidence, "evidence", 20);
      decisionReason =
          decisionReason == null ? null : WireChecks.text(decisionReason, "decisionReason", 3, 2000);
      createdAt = WireChecks.instant(createdAt, "createdAt");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
      decidedAt = decidedAt == null ? null : WireChecks.instant(decidedAt, "decidedAt");
    }
  }

  @SuppressWarnings("NullAway")
  public record DirectReportList(List<DirectReport> items, String nextCursor) {
    public DirectReportList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record DirectReportDecision(DirectReportStatus status, String reason) {
    public DirectReportDecision {
      status = Objects.requireNonNull(status, "status");
      if (status == DirectReportStatus.OPEN) {
        throw new IllegalArgumentException("status is invalid");
      }
      reason = WireChecks.text(reason, "reason", 3, 2000);
    }
  }

  public record SocialReauthorization(String clientKind, String action, String handle) {
    public SocialReauthorization {
      if (!"android".equals(clientKind) && !"desktop".equals(clientKind)) {
        throw new IllegalArgumentException("clientKind is invalid");
      }
      if (!List.of(
              "refresh",
              "send_request",
              "accept_request",
              "decline_request",
              "cancel_request",
              "remove_friend")
          .contains(action)) {
        throw new IllegalArgumentException("action is invalid");
      }
      if ("refresh".equals(action)) {
        if (handle != null) {
          throw new IllegalArgumentException("refresh does not accept a handle");
        }
      } else {
        handle = socialHandle(handle, "handle");
      }
    }
  }

  public record CampaignInvitation(
      java.util.UUID id,
      java.util.UUID campaignId,
      String campaignName,
      java.util.UUID invitedByMemberId,
      String targetKind,
      String targetHandleSnapshot,
      String initialRoleKey,
      String status,
      java.time.Instant expiresAt,
      java.time.Instant respondedAt,
      java.time.Instant createdAt) {
    public CampaignInvitation {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      campaignName = WireChecks.text(campaignName, "campaignName", 1, 200);
      invitedByMemberId = WireChecks.uuidV7(invitedByMemberId, "invitedByMemberId");
      if (!targetKind.equals("friend") && !targetKind.equals("exact_handle")) {
        throw new IllegalArgumentException("targetKind is invalid");
      }
      targetHandleSnapshot = socialHandle(targetHandleSnapshot, "targetHandleSnapshot");
      initialRoleKey = roleKey(initialRoleKey, "initialRoleKey");
      if (!List.of("pending", "accepted", "declined", "cancelled", "expired")
          .contains(status)) {
        throw new IllegalArgumentException("status is invalid");
      }
      expiresAt = WireChecks.instant(expiresAt, "expiresAt");
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  @SuppressWarnings("NullAway")
  public record CampaignInvitationList(List<CampaignInvitation> items, String nextCursor) {
    public CampaignInvitationList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record CampaignInvitationDecision(String decision) {
    public CampaignInvitationDecision {
      if (!"accept".equals(decision) && !"decline".equals(decision)) {
        throw new IllegalArgumentException("decision is invalid");
      }
    }
  }

  public record CampaignInvitationCreate(
      String targetKind, String targetHandle, String initialRoleKey) {
    public CampaignInvitationCreate {
      if (!"friend".equals(targetKind) && !"exact_handle".equals(targetKind)) {
        throw new IllegalArgumentException("targetKind is invalid");
      }
      targetHandle = socialHandle(targetHandle, "targetHandle");
      initialRoleKey = roleKey(initialRoleKey, "initialRoleKey");
      if ("owner".equals(initialRoleKey)) {
        throw new IllegalArgumentException("owner invitations use the protected owner flow");
      }
    }
  }

  public record CampaignRoleSummary(
      java.util.UUID id,
      String key,
      String name,
      String kind,
      int rank,
      List<String> permissions) {
    @SuppressWarnings("NullAway")
    public CampaignRoleSummary {
      id = WireChecks.uuidV7(id, "id");
      key = roleKey(key, "key");
      name = WireChecks.text(name, "name", 1, 200);
      if (!kind.equals("builtin") && !kind.equals("custom")) {
        throw new IllegalArgumentException("kind is invalid");
      }
      if (rank < 0 || rank > 100) {
        throw new IllegalArgumentException("rank is invalid");
      }
      permissions = WireChecks.list(permissions, "permissions", 20);
      permissions.forEach(p -> roleKey(p, "permission"));
    }
  }

  public record ChatItemCreate(
      java.util.UUID channelId,
      SemanticKind semanticKind,
      String content,
      Audience audience,
      java.util.UUID replyToId,
      List<java.util.UUID> mentionMemberIds) {
    public ChatItemCreate {
      channelId = WireChecks.uuidV7(channelId, "channelId");
      semanticKind = Objects.requireNonNull(semanticKind, "semanticKind");
      content = WireChecks.text(content, "content", 1, 10_000);
      audience = Objects.requireNonNull(audience, "audience");
      if (replyToId != null) {
        WireChecks.uuidV7(replyToId, "replyToId");
      }
      mentionMemberIds = WireChecks.list(mentionMemberIds, "mentionMemberIds", 100);
      mentionMemberIds.forEach(member -> WireChecks.uuidV7(member, "mentionMemberId"));
    }
  }

  public record ChatCommand(String command, Audience audience) {
    public ChatCommand {
      command = WireChecks.text(command, "command", 2, 500);
      if (!command.matches("^/[a-z][^\\r\\n]{0,499}$")) {
        throw new IllegalArgumentException("command is not canonical");
      }
      audience = Objects.requireNonNull(audience, "audience");
    }
  }

  public record ChatProvenance(
      String command,
      String kind,
      String expression,
      List<Integer> values,
      Integer modifier,
      Integer total,
      java.util.UUID sessionId,
      java.util.UUID sceneId) {
    @SuppressWarnings("NullAway")
    public ChatProvenance {
      if (command != null) command = roleKey(command, "command");
      if (kind != null && !kind.equals("server")) {
        throw new IllegalArgumentException("provenance kind is invalid");
      }
      if (expression != null) expression = WireChecks.text(expression, "expression", 1, 100);
      if (values != null) values = WireChecks.list(values, "values", 100);
      if (sessionId != null) sessionId = WireChecks.uuidV7(sessionId, "sessionId");
      if (sceneId != null) sceneId = WireChecks.uuidV7(sceneId, "sceneId");
    }
  }

  @SuppressWarnings("NullAway")
  public record ChatItem(
      java.util.UUID id,
      java.util.UUID campaignId,
      java.util.UUID channelId,
      java.util.UUID authorMemberId,
      SemanticKind semanticKind,
      String content,
      Audience audience,
      List<java.util.UUID> mentionMemberIds,
      java.util.UUID replyToId,
      String commandName,
      ChatProvenance provenance,
      boolean pinned,
      long version,
      java.time.Instant createdAt,
      java.time.Instant editedAt,
      java.time.Instant deletedAt) {
    public ChatItem {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      channelId = WireChecks.uuidV7(channelId, "channelId");
      authorMemberId = WireChecks.uuidV7(authorMemberId, "authorMemberId");
      semanticKind = Objects.requireNonNull(semanticKind, "semanticKind");
      content = WireChecks.text(content, "content", 1, 10_000);
      audience = Objects.requireNonNull(audience, "audience");
      mentionMemberIds = WireChecks.list(mentionMemberIds, "mentionMemberIds", 100);
      mentionMemberIds.forEach(member -> WireChecks.uuidV7(member, "mentionMemberId"));
      if (replyToId != null) {
        WireChecks.uuidV7(replyToId, "replyToId");
      }
      if (commandName != null) commandName = roleKey(commandName, "commandName");
      provenance = Objects.requireNonNull(provenance, "provenance");
      version = WireChecks.version(version);
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  public record ChatItemList(List<ChatItem> items, String nextCursor) {
    public ChatItemList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) {
        WireChecks.text(nextCursor, "nextCursor", 1, 500);
      }
    }
  }

  public record FormulaEvaluationRequest(
      Map<String, Long> values, Map<String, String> formulas) {
    public FormulaEvaluationRequest {
      values = immutableNumbers(values, "values", 200);
      Objects.requireNonNull(formulas, "formulas");
      if (formulas.size() > 50) throw new IllegalArgumentException("too many formulas");
      formulas = Map.copyOf(formulas);
      formulas.forEach(
          (key, value) -> {
            roleKey(key, "formula key");
            WireChecks.text(value, "formula", 1, 200);
          });
    }
  }

  public record FormulaEvaluationResponse(Map<String, Long> results) {
    public FormulaEvaluationResponse {
      results = immutableNumbers(results, "results", 50);
    }
  }

  public record NotificationItem(
      java.util.UUID id,
      java.util.UUID campaignId,
      java.util.UUID recipientMemberId,
      NotificationKind kind,
      java.util.UUID navigationId,
      java.time.Instant createdAt,
      java.time.Instant readAt) {
    public NotificationItem {
      id = WireChecks.uuidV7(id, "id");
      campaignId = WireChecks.uuidV7(campaignId, "campaignId");
      recipientMemberId = WireChecks.uuidV7(recipientMemberId, "recipientMemberId");
      kind = Objects.requireNonNull(kind, "kind");
      navigationId = WireChecks.uuidV7(navigationId, "navigationId");
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  public record NotificationHint(
      String type,
      java.util.UUID eventId,
      NotificationKind kind,
      java.util.UUID navigationId) {
    public NotificationHint {
      type = WireChecks.text(type, "type", 17, 17);
      if (!"notification.hint".equals(type)) {
        throw new IllegalArgumentException("type is invalid");
      }
      eventId = WireChecks.uuidV7(eventId, "eventId");
      kind = Objects.requireNonNull(kind, "kind");
      navigationId = WireChecks.uuidV7(navigationId, "navigationId");
    }
  }

  public record NotificationList(List<NotificationItem> items, String nextCursor) {
    public NotificationList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) {
        WireChecks.text(nextCursor, "nextCursor", 1, 500);
      }
    }
  }

  public record RightsAttestation(
      boolean ownedOrAuthorized, String sourceStatement, String licenseStatement) {
    public RightsAttestation {
      sourceStatement = WireChecks.text(sourceStatement, "sourceStatement", 10, 1_000);
      licenseStatement = WireChecks.text(licenseStatement, "licenseStatement", 3, 500);
      if (!ownedOrAuthorized) {
        throw new IllegalArgumentException("rights attestation must be affirmative");
      }
    }
  }

  public record CommunitySubmission(
      String title,
      String summary,
      CommunityContentType contentType,
      String language,
      String accessibilityNotes,
      String version,
      Map<String, Object> manifest,
      RightsAttestation rightsAttestation) {
    public CommunitySubmission {
      title = WireChecks.text(title, "title", 1, 200);
      summary = WireChecks.text(summary, "summary", 10, 2_000);
      contentType = Objects.requireNonNull(contentType, "contentType");
      language = WireChecks.text(language, "language", 2, 5);
      if (!language.matches("^[a-z]{2}(?:-[A-Z]{2})?$")) {
        throw new IllegalArgumentException("language is invalid");
      }
      accessibilityNotes =
          WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2_000);
      version = WireChecks.text(version, "version", 5, 32);
      if (!version.matches("^(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)$")) {
        throw new IllegalArgumentException("version is invalid");
      }
      Objects.requireNonNull(manifest, "manifest");
      if (!manifest.keySet().equals(Set.of("description", "tags", "systemData"))
          || !(manifest.get("description") instanceof String description)
          || !(manifest.get("tags") instanceof List<?> tags)
          || !(manifest.get("systemData") instanceof Map<?, ?>)) {
        throw new IllegalArgumentException("manifest is not canonical");
      }
      WireChecks.text(description, "manifest description", 1, 10_000);
      if (tags.size() > 20 || tags.stream().anyMatch(tag -> !(tag instanceof String))) {
        throw new IllegalArgumentException("manifest tags are invalid");
      }
      manifest = Map.copyOf(manifest);
      rightsAttestation = Objects.requireNonNull(rightsAttestation, "rightsAttestation");
    }
  }

  public record CommunityEntry(
      java.util.UUID id,
      String title,
      String summary,
      CommunityContentType contentType,
      String language,
      String accessibilityNotes,
      CommunityPublicationStatus publicationStatus,
      CommunityReviewStatus reviewStatus,
      String submissionVersion,
      java.util.UUID currentVersionId,
      java.time.Instant updatedAt) {
    public CommunityEntry {
      id = WireChecks.uuidV7(id, "id");
      title = WireChecks.text(title, "title", 1, 200);
      summary = WireChecks.text(summary, "summary", 10, 2_000);
      contentType = Objects.requireNonNull(contentType, "contentType");
      language = WireChecks.text(language, "language", 2, 5);
      accessibilityNotes =
          WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2_000);
      publicationStatus = Objects.requireNonNull(publicationStatus, "publicationStatus");
      reviewStatus = Objects.requireNonNull(reviewStatus, "reviewStatus");
      submissionVersion = WireChecks.text(submissionVersion, "submissionVersion", 5, 32);
      if (currentVersionId != null) {
        WireChecks.uuidV7(currentVersionId, "currentVersionId");
      }
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
    }
  }

  public record CommunityEntryList(List<CommunityEntry> items, String nextCursor) {
    public CommunityEntryList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record PublicCommunityEntry(
      java.util.UUID id,
      String title,
      String summary,
      CommunityContentType contentType,
      String language,
      String accessibilityNotes,
      java.util.UUID versionId,
      String version,
      String contentDigest,
      java.time.Instant publishedAt) {
    public PublicCommunityEntry {
      id = WireChecks.uuidV7(id, "id");
      title = WireChecks.text(title, "title", 1, 200);
      summary = WireChecks.text(summary, "summary", 10, 2_000);
      contentType = Objects.requireNonNull(contentType, "contentType");
      language = WireChecks.text(language, "language", 2, 5);
      accessibilityNotes =
          WireChecks.text(accessibilityNotes, "accessibilityNotes", 0, 2_000);
      versionId = WireChecks.uuidV7(versionId, "versionId");
      version = WireChecks.text(version, "version", 5, 32);
      contentDigest = canonicalSha256(contentDigest, "contentDigest");
      publishedAt = WireChecks.instant(publishedAt, "publishedAt");
    }
  }

  public record PublicCommunityEntryList(List<PublicCommunityEntry> items, String nextCursor) {
    public PublicCommunityEntryList {
      items = WireChecks.list(items, "items", 50);
      if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record CommunityReportCreate(CommunityReportCategory category, String details) {
    public CommunityReportCreate {
      category = Objects.requireNonNull(category, "category");
      details = WireChecks.text(details, "details", 10, 4_000);
    }
  }

  public record CommunityReport(
      java.util.UUID id,
      java.util.UUID entryId,
      CommunityReportCategory category,
      String status,
      java.time.Instant createdAt) {
    public CommunityReport {
      id = WireChecks.uuidV7(id, "id");
      entryId = WireChecks.uuidV7(entryId, "entryId");
      category = Objects.requireNonNull(category, "category");
      status = WireChecks.text(status, "status", 4, 16);
      createdAt = WireChecks.instant(createdAt, "createdAt");
    }
  }

  public record CommunityReportAdmin(
      java.util.UUID id,
      java.util.UUID entryId,
      CommunityReportCategory category,
      String status,
      java.time.Instant createdAt,
      String details,
      String resolutionReason,
      java.time.Instant resolvedAt) {
    public CommunityReportAdmin {
      id = WireChecks.uuidV7(id, "id");
      entryId = WireChecks.uuidV7(entryId, "entryId");
      category = Objects.requireNonNull(category, "category");
      status = WireChecks.text(status, "status", 4, 16);
      if (!Set.of("open", "reviewing", "resolved", "dismissed").contains(status)) {
        throw new IllegalArgumentException("status is invalid");
      }
      createdAt = WireChecks.instant(createdAt, "createdAt");
      details = WireChecks.text(details, "details", 10, 4_000);
      resolutionReason =
          resolutionReason == null
              ? null
              : WireChecks.text(resolutionReason, "resolutionReason", 10, 2_000);
      resolvedAt = resolvedAt == null ? null : WireChecks.instant(resolvedAt, "resolvedAt");
      if (Set.of("resolved", "dismissed").contains(status) != (resolvedAt != null)) {
        throw new IllegalArgumentException("resolvedAt is inconsistent with status");
      }
    }
  }

  public record CommunityReportList(List<CommunityReportAdmin> items, String nextCursor) {
    public CommunityReportList {
      items = WireChecks.list(items, "items", 100);
      if (nextCursor != null) WireChecks.text(nextCursor, "nextCursor", 1, 500);
    }
  }

  public record CommunityReportDecision(
      CommunityReportDecisionAction action, String reason) {
    public CommunityReportDecision {
      action = Objects.requireNonNull(action, "action");
      reason = WireChecks.text(reason, "reason", 10, 2_000);
    }
  }

  public record CommunityCuration(CommunityCurationAction action, String reason) {
    public CommunityCuration {
      action = Objects.requireNonNull(action, "action");
      reason = WireChecks.text(reason, "reason", 10, 2_000);
    }
  }

  public record AdvancedStatus(
      boolean available,
      java.time.Instant checkedAt,
      String releaseVersion,
      java.util.UUID requestId) {
    public AdvancedStatus {
      checkedAt = WireChecks.instant(checkedAt, "checkedAt");
      releaseVersion = WireChecks.text(releaseVersion, "releaseVersion", 5, 64);
      requestId = WireChecks.uuidV7(requestId, "requestId");
    }
  }

  public record UiAccent(AccentKind kind, String value) {
    private static final Set<String> PRESETS =
        Set.of(
            "sea-glass",
            "antique-gold",
            "violet",
            "azure",
            "emerald",
            "coral",
            "rose",
            "slate");

    public UiAccent {
      kind = Objects.requireNonNull(kind, "kind");
      value = WireChecks.text(value, "value", 3, 16);
      if (kind == AccentKind.PRESET) {
        if (!PRESETS.contains(value)) {
          throw new IllegalArgumentException("accent preset is not supported");
        }
      } else if (!value.matches("^#[0-9A-Fa-f]{6}$")) {
        throw new IllegalArgumentException("custom accent is not canonical RGB");
      } else {
        value = value.toUpperCase(java.util.Locale.ROOT);
        final double lightContrast = contrastRatio(value, "#FFFCF7");
        final double darkContrast = contrastRatio(value, "#22163A");
        if (Math.min(lightContrast, darkContrast) < 3.0) {
          throw new IllegalArgumentException("custom accent is not distinguishable in both themes");
        }
      }
    }
  }

  public record DesktopPanel(String id, int position, int span, boolean collapsed) {
    private static final Set<String> IDS =
        Set.of(
            "navigation",
            "content",
            "inspector",
            "timeline",
            "chat",
            "initiative",
            "audio",
            "pinned");

    public DesktopPanel {
      id = WireChecks.text(id, "id", 3, 24);
      if (!IDS.contains(id)) {
        throw new IllegalArgumentException("desktop panel is invalid");
      }
      if (position < 0 || position > 11) {
        throw new IllegalArgumentException("desktop panel position is invalid");
      }
      if (span < 1 || span > 12) {
        throw new IllegalArgumentException("desktop panel span is invalid");
      }
    }
  }

  public record DesktopLayout(DesktopLayoutMode mode, List<DesktopPanel> panels) {
    @SuppressWarnings("NullAway")
    public DesktopLayout {
      mode = Objects.requireNonNull(mode, "mode");
      panels = WireChecks.list(panels, "panels", 8);
      if (mode != DesktopLayoutMode.CUSTOM) {
        if (!panels.isEmpty()) {
          throw new IllegalArgumentException("preset layouts cannot include panels");
        }
      } else {
        if (panels.size() < 2) {
          throw new IllegalArgumentException("custom layout requires at least two panels");
        }
        final var ids = new HashSet<String>();
        final var positions = new HashSet<Integer>();
        var contentCount = 0;
        var span = 0;
        for (final var panel : panels) {
          if (!ids.add(panel.id()) || !positions.add(panel.position())) {
            throw new IllegalArgumentException("custom layout panels must be unique");
          }
          if ("content".equals(panel.id())) contentCount++;
          if (!panel.collapsed()) span += panel.span();
        }
        if (contentCount != 1 || span > 24) {
          throw new IllegalArgumentException("custom layout topology is invalid");
        }
      }
    }
  }

  public record UiPreferencesUpdate(
      ThemeMode themeMode,
      UiAccent accent,
      DensityMode density,
      int textScale,
      ContrastMode contrast,
      MotionMode motion,
      boolean ribbonCollapsed,
      DesktopLayout desktopLayout,
      boolean navigationCollapsed,
      SocialDrawerMode socialDrawerMode,
      SocialDrawerTab socialDrawerTab,
      SocialDrawerWidth socialDrawerWidth,
      boolean appearOffline) {
    public UiPreferencesUpdate(
        final ThemeMode themeMode,
        final UiAccent accent,
        final DensityMode density,
        final int textScale,
        final ContrastMode contrast,
        final MotionMode motion,
        final boolean ribbonCollapsed,
        final DesktopLayout desktopLayout) {
      this(
          themeMode,
          accent,
          density,
          textScale,
          contrast,
          motion,
          ribbonCollapsed,
          desktopLayout,
          false,
          SocialDrawerMode.CLOSED,
          SocialDrawerTab.PEOPLE,
          SocialDrawerWidth.STANDARD,
          false);
    }

    public UiPreferencesUpdate {
      themeMode = Objects.requireNonNull(themeMode, "themeMode");
      accent = Objects.requireNonNull(accent, "accent");
      density = Objects.requireNonNull(density, "density");
      requireTextScale(textScale);
      contrast = Objects.requireNonNull(contrast, "contrast");
      motion = Objects.requireNonNull(motion, "motion");
      desktopLayout = Objects.requireNonNull(desktopLayout, "desktopLayout");
      socialDrawerMode = Objects.requireNonNull(socialDrawerMode, "socialDrawerMode");
      socialDrawerTab = Objects.requireNonNull(socialDrawerTab, "socialDrawerTab");
      socialDrawerWidth = Objects.requireNonNull(socialDrawerWidth, "socialDrawerWidth");
    }
  }

  public record UiPreferences(
      ThemeMode themeMode,
      UiAccent accent,
      DensityMode density,
      int textScale,
      ContrastMode contrast,
      MotionMode motion,
      boolean ribbonCollapsed,
      DesktopLayout desktopLayout,
      boolean navigationCollapsed,
      SocialDrawerMode socialDrawerMode,
      SocialDrawerTab socialDrawerTab,
      SocialDrawerWidth socialDrawerWidth,
      boolean appearOffline,
      long version,
      java.time.Instant updatedAt) {
    public UiPreferences(
        final ThemeMode themeMode,
        final UiAccent accent,
        final DensityMode density,
        final int textScale,
        final ContrastMode contrast,
        final MotionMode motion,
        final boolean ribbonCollapsed,
        final DesktopLayout desktopLayout,
        final long version,
        final java.time.Instant updatedAt) {
      this(
          themeMode,
          accent,
          density,
          textScale,
          contrast,
          motion,
          ribbonCollapsed,
          desktopLayout,
          false,
          SocialDrawerMode.CLOSED,
          SocialDrawerTab.PEOPLE,
          SocialDrawerWidth.STANDARD,
          false,
          version,
          updatedAt);
    }

    public UiPreferences {
      themeMode = Objects.requireNonNull(themeMode, "themeMode");
      accent = Objects.requireNonNull(accent, "accent");
      density = Objects.requireNonNull(density, "density");
      requireTextScale(textScale);
      contrast = Objects.requireNonNull(contrast, "contrast");
      motion = Objects.requireNonNull(motion, "motion");
      desktopLayout = Objects.requireNonNull(desktopLayout, "desktopLayout");
      socialDrawerMode = Objects.requireNonNull(socialDrawerMode, "socialDrawerMode");
      socialDrawerTab = Objects.requireNonNull(socialDrawerTab, "socialDrawerTab");
      socialDrawerWidth = Objects.requireNonNull(socialDrawerWidth, "socialDrawerWidth");
      if (version < 0) throw new IllegalArgumentException("version is invalid");
      if (version == 0 && updatedAt != null) {
        throw new IllegalArgumentException("default preferences cannot have updatedAt");
      }
      if (version > 0) updatedAt = WireChecks.instant(updatedAt, "updatedAt");
    }

    public UiPreferencesUpdate asUpdate() {
      return new UiPreferencesUpdate(
          themeMode,
          accent,
          density,
          textScale,
          contrast,
          motion,
          ribbonCollapsed,
          desktopLayout,
          navigationCollapsed,
          socialDrawerMode,
          socialDrawerTab,
          socialDrawerWidth,
          appearOffline);
    }

    public static UiPreferences defaults() {
      return new UiPreferences(
          ThemeMode.SYSTEM,
          new UiAccent(AccentKind.PRESET, "sea-glass"),
          DensityMode.COMFORTABLE,
          100,
          ContrastMode.STANDARD,
          MotionMode.SYSTEM,
          false,
          new DesktopLayout(DesktopLayoutMode.PREPARE, List.of()),
          false,
          SocialDrawerMode.CLOSED,
          SocialDrawerTab.PEOPLE,
          SocialDrawerWidth.STANDARD,
          false,
          0,
          null);
    }
  }

  public record PushConfig(boolean enabled, String vapidPublicKey) {
    public PushConfig {
      if (enabled) {
        if (vapidPublicKey == null
            || vapidPublicKey.length() != 87
            || !vapidPublicKey.matches("^[A-Za-z0-9_-]+$")) {
          throw new IllegalArgumentException("vapidPublicKey is invalid");
        }
      } else if (vapidPublicKey != null) {
        throw new IllegalArgumentException("disabled push config cannot include a VAPID key");
      }
    }
  }

  public record PushSubscriptionPut(
      String platform, String endpoint, String p256dh, String auth) {
    public PushSubscriptionPut {
      platform = WireChecks.text(platform, "platform", 7, 7);
      if (!"android".equals(platform)) {
        throw new IllegalArgumentException("platform is invalid");
      }
      endpoint = WireChecks.text(endpoint, "endpoint", 16, 1_000);
      if (!endpoint.startsWith("https://")) {
        throw new IllegalArgumentException("endpoint must use HTTPS");
      }
      p256dh = base64Url(p256dh, "p256dh", 87);
      auth = base64Url(auth, "auth", 22);
    }
  }

  public record PushSubscriptionStatus(
      java.util.UUID installationId,
      String platform,
      long version,
      boolean active,
      java.time.Instant updatedAt) {
    public PushSubscriptionStatus {
      installationId = Objects.requireNonNull(installationId, "installationId");
      platform = WireChecks.text(platform, "platform", 7, 7);
      if (!"android".equals(platform)) {
        throw new IllegalArgumentException("platform is invalid");
      }
      if (version < 1L) throw new IllegalArgumentException("version is invalid");
      updatedAt = WireChecks.instant(updatedAt, "updatedAt");
    }
  }
}
