/*
 * Checks ProtocolCodec and WireChecks. Messages and DTOs must come back equal after a write and a
 * read. Malformed or out-of-range input must be refused with ProtocolException from the readers,
 * or IllegalArgumentException from the checks and record constructors. The tests share one codec
 * instance.
 */
package com.minonor.protocol;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ProtocolCodecTest {
  /**
   * A fixed instant keeps the serialized sentAt text predictable, and the malformed cases edit
   * that text by string replacement.
   */
  private static final Instant AT = Instant.parse("2026-01-02T03:04:05Z");
  private final ProtocolCodec codec = new ProtocolCodec();

  /**
   * Forces the version nibble to 7: masking with ~0xF000 clears bits 12 to 15 of the high word and
   * 0x7000 sets them, while the random variant bits stay. This satisfies the version-7 checks
   * without being time-based.
   */
  static UUID v7() {
    UUID random = UUID.randomUUID();
    return new UUID(
        random.getMostSignificantBits() & ~0xF000L | 0x7000L, random.getLeastSignificantBits());
  }

  @Test
  void realtimeMessagesAndDtosRoundTripStrictly() throws Exception {
    var heartbeat = new RealtimeMessages.SessionHeartbeat(v7(), AT);
    String json = codec.writeClientMessage(heartbeat);
    // The message type travels in the JSON as a "type" discriminator string.
    assertTrue(json.contains("\"type\":\"session.heartbeat\""), json);
    assertEquals(heartbeat, codec.readClientMessage(json));
    // Null optional fields must survive the round trip.
    var ice = new RealtimeMessages.ClientSignalIceCandidate(v7(), v7(), v7(), "candidate:1", null, null);
    assertEquals(ice, codec.readClientMessage(codec.writeClientMessage(ice)));

    var invalidated = new RealtimeMessages.ResourceInvalidated(v7(),
        RealtimeMessages.ResourceType.CHARACTER_SHEET, v7(), 4, List.of("name"), v7(), v7(), AT);
    String serverJson = codec.write(invalidated);
    // Server messages go through write and readServerMessage. The enum value CHARACTER_SHEET is
    // written in lowercase as character_sheet.
    assertTrue(serverJson.contains("\"type\":\"resource.invalidated\"")
        && serverJson.contains("\"resourceType\":\"character_sheet\""), serverJson);
    assertEquals(invalidated, codec.readServerMessage(serverJson));

    // Free-form system data with nested numbers, strings, lists and booleans must round-trip
    // inside the DTO.
    var campaign = new ApiDtos.CampaignDto(v7(), ApiDtos.CampaignStatusDto.ACTIVE, "Keep", "",
        "dnd5e", Map.of("level", 3, "tags", List.of("a", true)), 2, v7(), AT, AT);
    assertEquals(campaign, codec.read(codec.write(campaign), ApiDtos.CampaignDto.class));
    var page = new ApiDtos.Page<>(List.of(new ApiDtos.UserDto(v7(), "Ana")), null);
    // The anonymous TypeReference keeps the Page element type, which a plain Class argument cannot
    // carry.
    assertEquals(page, codec.read(codec.write(page), new TypeReference<ApiDtos.Page<ApiDtos.UserDto>>() {}));
  }

  @Test
  void malformedMessagesAreRefused() {
    String id = v7().toString();
    // Both prefixes are left unclosed so that each case appends its own ending.
    String heartbeat = "{\"type\":\"session.heartbeat\",\"messageId\":\"" + id + "\",\"sentAt\":\"" + AT + "\"";
    String typing = "{\"type\":\"direct.typing\",\"messageId\":\"" + id + "\",\"conversationId\":\"" + id + "\"";
    assertDoesNotThrow(() -> codec.readClientMessage(heartbeat + "}"));
    assertDoesNotThrow(() -> codec.readClientMessage(typing + ",\"active\":true}"));
    // Refused in turn: an unknown field, a random version-4 id, an uppercase UUID, an unparsable
    // instant, trailing content after the object, a missing active flag, a string where a boolean
    // belongs, and an unknown type.
    for (String bad : List.of(
        heartbeat + ",\"extra\":1}",
        heartbeat.replace(id, UUID.randomUUID().toString()) + "}",
        heartbeat.replace(id, id.toUpperCase()) + "}",
        heartbeat.replace(AT.toString(), "yesterday") + "}",
        heartbeat + "} {}",
        typing + "}",
        typing + ",\"active\":\"true\"}",
        "{\"type\":\"session.unknown\"}")) {
      assertThrows(ProtocolException.class, () -> codec.readClientMessage(bad), bad);
    }
    // An explicit null for latestEventId is accepted, but leaving the field out is refused, so the
    // reader tells a missing field apart from null.
    assertDoesNotThrow(() -> codec.readServerMessage(
        "{\"type\":\"resync.required\",\"reason\":\"event_gap\",\"latestEventId\":null}"));
    assertThrows(ProtocolException.class, () -> codec.readServerMessage(
        "{\"type\":\"resync.required\",\"reason\":\"event_gap\"}"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void systemDataAndWireChecksRefuseOutOfRangeValues() throws Exception {
    assertEquals(3, codec.readSystemData("{\"hp\":3}").get("hp").asInt());
    // 34 nested objects and a string of 256 KiB characters must trip the reader's depth and size
    // limits. An array and a bare string are refused because system data must be an object.
    String deep = "{\"a\":".repeat(34) + "1" + "}".repeat(34);
    String large = "{\"a\":\"" + "x".repeat(256 * 1024) + "\"}";
    for (String bad : List.of("[1]", "\"text\"", deep, large)) {
      assertThrows(ProtocolException.class, () -> codec.readSystemData(bad));
    }
    // Values that are not JSON types, such as an Instant or NaN, are refused.
    var nonJson = new HashMap<String, Object>(Map.of("when", AT));
    assertThrows(IllegalArgumentException.class, () -> WireChecks.systemData(nonJson));
    assertThrows(IllegalArgumentException.class, () -> WireChecks.systemData(Map.of("x", Double.NaN)));
    // Adding to the source list after the check leaves the returned map unchanged, so systemData
    // copies nested lists.
    var source = new HashMap<String, Object>(Map.of("k", new ArrayList<>(List.of(1))));
    var copy = WireChecks.systemData(source);
    ((List<Object>) source.get("k")).add(2);
    assertEquals(List.of(1), copy.get("k"));

    // Each of these is refused: a non-v7 id, a blank or 121-character display name, the mixed-case
    // key DnD, an https ICE URL, and a repeated changed-field name.
    assertThrows(IllegalArgumentException.class, () -> WireChecks.uuidV7(UUID.randomUUID(), "id"));
    assertThrows(IllegalArgumentException.class, () -> new ApiDtos.UserDto(v7(), "  "));
    assertThrows(IllegalArgumentException.class, () -> new ApiDtos.UserDto(v7(), "x".repeat(121)));
    assertThrows(IllegalArgumentException.class, () -> WireChecks.systemKey("DnD"));
    assertThrows(IllegalArgumentException.class, () -> WireChecks.iceUrl("https://127.0.0.1"));
    assertThrows(IllegalArgumentException.class, () -> new RealtimeMessages.ResourceInvalidated(v7(),
        RealtimeMessages.ResourceType.NOTE, v7(), 1, List.of("a", "a"), v7(), v7(), AT));
  }
}
