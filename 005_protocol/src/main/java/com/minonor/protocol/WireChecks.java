/*
 * Validates protocol values against fixed limits and returns them, so callers can validate inline.
 * A null throws NullPointerException, and any other violation throws IllegalArgumentException. The
 * canonical-string checks first apply the length and blank rules of text, then a pattern.
 * systemData deep-copies a map into unmodifiable maps and lists and enforces a nesting limit of 32
 * and a serialized size of 256 KiB. systemDataNode applies the same object, depth and size rules
 * to an already parsed tree whose byte length the caller supplies.
 */
package com.minonor.protocol;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

/** Bounded structural validation used by the protocol records. */
final class WireChecks {
  /**
   * Shared across calls only to measure the serialized size of copied systemData; an unconfigured
   * ObjectMapper is thread-safe.
   */
  private static final ObjectMapper COMPACT_JSON = new ObjectMapper();
  private static final Pattern SYSTEM_KEY = Pattern.compile("^[a-z][a-z0-9.-]*$");
  private static final Pattern ERROR_CODE = Pattern.compile("^[a-z][a-z0-9_]*$");
  private static final Pattern CHANGED_FIELD = Pattern.compile("^[a-z][A-Za-z0-9]*$");
  private static final Pattern IDENTITY_PROVIDER = Pattern.compile("^[a-z][a-z0-9_.-]*$");

  private WireChecks() {}

  static UUID uuidV7(UUID value, String name) {
    Objects.requireNonNull(value, name);
    // Both checks must pass, so a random version-4 UUID fails even though its variant is 2.
    if (value.version() != 7 || value.variant() != 2) {
      throw new IllegalArgumentException(name + " must be a UUIDv7");
    }
    return value;
  }

  static String text(String value, String name, int minimum, int maximum) {
    Objects.requireNonNull(value, name);
    // Length counts UTF-16 chars, so a character outside the Basic Multilingual Plane uses two of
    // the allowed characters.
    if (value.length() < minimum || value.length() > maximum) {
      throw new IllegalArgumentException(name + " is outside its protocol limits");
    }
    // Fields with a positive minimum must not be blank.
    if (minimum > 0 && value.trim().isEmpty()) {
      throw new IllegalArgumentException(name + " is outside its protocol limits");
    }
    return value;
  }

  static String systemKey(String value) {
    text(value, "systemKey", 1, 100);
    if (!SYSTEM_KEY.matcher(value).matches()) {
      throw new IllegalArgumentException("systemKey is not canonical");
    }
    return value;
  }

  static String errorCode(String value) {
    text(value, "code", 1, 100);
    if (!ERROR_CODE.matcher(value).matches()) {
      throw new IllegalArgumentException("error code is not canonical");
    }
    return value;
  }

  static String changedField(String value) {
    text(value, "changedField", 1, 100);
    if (!CHANGED_FIELD.matcher(value).matches()) {
      throw new IllegalArgumentException("changedField is not canonical");
    }
    return value;
  }

  static String identityProvider(String value) {
    text(value, "authProvider", 1, 100);
    if (!IDENTITY_PROVIDER.matcher(value).matches()) {
      throw new IllegalArgumentException("authProvider is not canonical");
    }
    return value;
  }

  static long version(long value) {
    if (value < 1) {
      throw new IllegalArgumentException("version must be positive");
    }
    return value;
  }

  static <T> List<T> list(List<T> values, String name, int maximum) {
    Objects.requireNonNull(values, name);
    // Rejecting nulls here reports them as IllegalArgumentException rather than the
    // NullPointerException List.copyOf would throw. The maximum is inclusive.
    if (values.size() > maximum || values.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException(name + " is outside its protocol limits");
    }
    return List.copyOf(values);
  }

  static Map<String, Object> systemData(Map<String, Object> value) {
    Objects.requireNonNull(value, "systemData");
    @SuppressWarnings("unchecked")
    var copied = (Map<String, Object>) immutableJson(value, 0);
    try {
      // The limit is 262144 bytes; a payload of exactly that size passes.
      if (COMPACT_JSON.writeValueAsBytes(copied).length > 256 * 1024) {
        throw new IllegalArgumentException("systemData exceeds 256 KiB");
      }
    } catch (JsonProcessingException exception) {
      throw new IllegalArgumentException("systemData is not JSON-compatible", exception);
    }
    return copied;
  }

  static void systemDataNode(JsonNode value, int byteLength) {
    Objects.requireNonNull(value, "systemData");
    // Top-level arrays and scalars fail here even when small.
    if (!value.isObject() || byteLength > 256 * 1024) {
      throw new IllegalArgumentException("systemData must be an object no larger than 256 KiB");
    }
    validateDepth(value, 0);
  }

  static Instant instant(Instant value, String name) {
    return Objects.requireNonNull(value, name);
  }

  static String iceUrl(String value) {
    text(value, "iceUrl", 6, 2048);
    // URI.create throws IllegalArgumentException for malformed input. Matching is case-sensitive,
    // so "STUN:host" is rejected, and the minimum of 6 admits "stun:x".
    var scheme = URI.create(value).getScheme();
    if (!"stun".equals(scheme)
        && !"stuns".equals(scheme)
        && !"turn".equals(scheme)
        && !"turns".equals(scheme)) {
      throw new IllegalArgumentException("unsupported ICE URL scheme");
    }
    return value;
  }

  private static Object immutableJson(Object value, int depth) {
    // Depth counts every value, scalars included, so the top map at depth 0 plus 32 levels below
    // it are accepted.
    if (depth > 32) {
      throw new IllegalArgumentException("systemData exceeds depth 32");
    }
    if (value instanceof Map<?, ?> map) {
      var copy = new LinkedHashMap<String, Object>();
      map.forEach(
          (key, item) -> {
            // A non-string key aborts the whole copy, because the exception propagates out of
            // forEach.
            if (!(key instanceof String stringKey)) {
              throw new IllegalArgumentException("systemData keys must be strings");
            }
            copy.put(stringKey, immutableJson(item, depth + 1));
          });
      return Collections.unmodifiableMap(copy);
    }
    if (value instanceof List<?> list) {
      var copy = new ArrayList<Object>(list.size());
      list.forEach(item -> copy.add(immutableJson(item, depth + 1)));
      return Collections.unmodifiableList(copy);
    }
    // NaN and infinities have no JSON number form and would not survive serialization.
    if (value instanceof Double number && !Double.isFinite(number)) {
      throw new IllegalArgumentException("systemData numbers must be finite");
    }
    if (value instanceof Float number && !Float.isFinite(number)) {
      throw new IllegalArgumentException("systemData numbers must be finite");
    }
    // Null passes as JSON null, while types such as Character or Instant fall through to the final
    // throw.
    if (value == null
        || value instanceof String
        || value instanceof Number
        || value instanceof Boolean) {
      return value;
    }
    throw new IllegalArgumentException("systemData values must be JSON-compatible");
  }

  private static void validateDepth(JsonNode node, int depth) {
    if (depth > 32) {
      throw new IllegalArgumentException("systemData exceeds depth 32");
    }
    // JsonNode.forEach visits array elements or object values; scalars have none, so recursion
    // stops there, using the same depth counting as immutableJson.
    node.forEach(child -> validateDepth(child, depth + 1));
  }
}
