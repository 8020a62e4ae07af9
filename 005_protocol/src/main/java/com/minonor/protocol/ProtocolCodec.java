/*
 * Builds one strict Jackson mapper and wraps it in read and write methods that turn failures into
 * the checked ProtocolException. Custom deserializers accept Instant only as a parseable string
 * and UUID only as a canonical lowercase version-7 string. Mapper features reject unknown
 * properties, trailing tokens, scalar coercion and null for primitives. Every nested non-enum,
 * non-interface class of the listed DTO holders, except one, gets a mixin that exposes fields of
 * any visibility.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.UUID;
import java.util.regex.Pattern;

/** Strict Jackson codec for MinoNor protocol v1. */
public final class ProtocolCodec {
  /**
   * The third group must start with 7 and the fourth with 8, 9, a or b; only lowercase hex
   * matches, so an uppercase UUID or the all-zero UUID is rejected.
   */
  private static final Pattern UUID_V7 =
      Pattern.compile(
          "^[0-9a-f]{8}-[0-9a-f]{4}-7[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

  /**
   * Built once in the constructor; callers of mapper() get copies, never this instance.
   */
  private final ObjectMapper mapper;

  public ProtocolCodec() {
    var instantModule = new JavaTimeModule();
    instantModule.addDeserializer(Instant.class, new JsonDeserializer<>() {
      @Override
      public Instant deserialize(JsonParser parser, DeserializationContext context)
          throws IOException {
        // A non-string token, such as a numeric epoch, goes to handleUnexpectedToken, which throws
        // because no problem handler is registered.
        if (!parser.hasToken(JsonToken.VALUE_STRING)) {
          return (Instant) context.handleUnexpectedToken(Instant.class, parser);
        }
        var value = parser.getText();
        try {
          return Instant.parse(value);
        } catch (DateTimeParseException exception) {
          return (Instant)
              context.handleWeirdStringValue(
                  Instant.class, value, "timestamp must be an RFC 3339 instant");
        }
      }
    });
    var uuidModule = new SimpleModule();
    uuidModule.addDeserializer(UUID.class, new JsonDeserializer<>() {
      @Override
      public UUID deserialize(JsonParser parser, DeserializationContext context)
          throws IOException {
        // As with Instant, JSON numbers, objects or arrays are refused before any text is
        // inspected.
        if (!parser.hasToken(JsonToken.VALUE_STRING)) {
          return (UUID) context.handleUnexpectedToken(UUID.class, parser);
        }
        var value = parser.getText();
        if (!UUID_V7.matcher(value).matches()) {
          return (UUID)
              context.handleWeirdStringValue(
                  UUID.class, value, "UUID must be a canonical lowercase UUIDv7");
        }
        // fromString runs only after the pattern matched, so it always sees the canonical form.
        return UUID.fromString(value);
      }
    });
    // Turning off WRITE_DATES_AS_TIMESTAMPS writes instants as strings, which the string-only
    // Instant deserializer can read back. Turning off ALLOW_COERCION_OF_SCALARS stops a value like
    // "5" from filling a numeric field.
    var builder = JsonMapper.builder()
        .addModule(instantModule)
        .addModule(uuidModule)
        .addModule(new ParameterNamesModule(JsonCreator.Mode.PROPERTIES))
        .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
        .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
        .disable(MapperFeature.ALLOW_COERCION_OF_SCALARS)
        .enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .enable(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES)
        .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    registerAndroidRecordMixins(
        builder,
        ApiDtos.class,
        AuthDtos.class,
        LifecycleDtos.class,
        RealtimeMessages.class,
        WorkspaceDtos.class);
    mapper = builder.build();
  }

  private static void registerAndroidRecordMixins(
      JsonMapper.Builder builder, Class<?>... rootTypes) {
    for (var rootType : rootTypes) {
      // getDeclaredClasses returns only direct member classes, so types nested more deeply receive
      // no mixin.
      for (var nested : rootType.getDeclaredClasses()) {
        // PatchCharacterRequest is excluded by name and keeps Jackson's default detection.
        if (nested.isEnum()
            || nested.isInterface()
            || nested == ApiDtos.PatchCharacterRequest.class) {
          continue;
        }
        builder.addMixIn(nested, AndroidRecordMixin.class);
      }
    }
  }

  public ObjectMapper mapper() {
    // Returning a copy means configuration changes a caller makes cannot alter the codec's own
    // mapper.
    return mapper.copy();
  }

  public <T> T read(String json, Class<T> type) throws ProtocolException {
    try {
      return mapper.readValue(json, type);
    } catch (JsonProcessingException | IllegalArgumentException exception) {
      throw new ProtocolException("Payload does not conform to the MinoNor protocol", exception);
    }
  }

  public <T> T read(String json, TypeReference<T> type) throws ProtocolException {
    try {
      return mapper.readValue(json, type);
    } catch (JsonProcessingException | IllegalArgumentException exception) {
      throw new ProtocolException("Payload does not conform to the MinoNor protocol", exception);
    }
  }

  public RealtimeMessages.ClientMessage readClientMessage(String json) throws ProtocolException {
    return read(json, RealtimeMessages.ClientMessage.class);
  }

  public String writeClientMessage(RealtimeMessages.ClientMessage message)
      throws ProtocolException {
    try {
      // Writing through ClientMessage as the declared type applies its type-level annotations
      // whatever the runtime subclass is.
      return mapper.writerFor(RealtimeMessages.ClientMessage.class).writeValueAsString(message);
    } catch (JsonProcessingException exception) {
      throw new ProtocolException(
          "Could not encode a MinoNor protocol v1 client message", exception);
    }
  }

  public RealtimeMessages.ServerMessage readServerMessage(String json) throws ProtocolException {
    return read(json, RealtimeMessages.ServerMessage.class);
  }

  public String write(Object payload) throws ProtocolException {
    try {
      // Unlike writeClientMessage, this serializes by the payload's runtime class.
      return mapper.writeValueAsString(payload);
    } catch (JsonProcessingException exception) {
      throw new ProtocolException("Could not encode MinoNor protocol v1 payload", exception);
    }
  }

  /**
   * Reads a systemData payload, requiring a JSON object within the protocol's size and depth
   * limits.
   */
  public JsonNode readSystemData(String json) throws ProtocolException {
    try {
      var node = mapper.readTree(json);
      // Size is counted in UTF-8 bytes, not chars, so "é" counts as 2 toward the limit.
      WireChecks.systemDataNode(node, json.getBytes(StandardCharsets.UTF_8).length);
      return node;
    } catch (JsonProcessingException | IllegalArgumentException exception) {
      throw new ProtocolException("systemData must be a JSON object within protocol limits",
          exception);
    }
  }

  /**
   * The mixin lets Jackson find fields of any visibility, including private ones, on the classes
   * it is attached to.
   */
  @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
  private abstract static class AndroidRecordMixin {}
}
