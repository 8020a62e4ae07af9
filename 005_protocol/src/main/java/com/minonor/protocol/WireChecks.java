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

final class WireChecks {
    private static final ObjectMapper COMPACT_JSON = new ObjectMapper();
    private static final Pattern SYSTEM_KEY = Pattern.compile("^[a-z][a-z0-9.-]*$");
    private static final Pattern ERROR_CODE = Pattern.compile("^[a-z][a-z0-9_]*$");
    private static final Pattern CHANGED_FIELD = Pattern.compile("^[a-z][A-Za-z0-9]*$");
    private static final Pattern IDENTITY_PROVIDER = Pattern.compile("^[a-z][a-z0-9_.-]*$");
    private WireChecks() { }
    static UUID uuidV7(UUID value, String field) {
        Objects.requireNonNull(value, field);
        // variant 2 is the IETF variant used by UUIDv7
        if (value.version() != 7 || value.variant() != 2) throw new IllegalArgumentException(field + " must be a UUIDv7");
        return value;
    }
    static String text(String value, String field, int min, int max) {
        Objects.requireNonNull(value, field);
        if (value.length() < min || value.length() > max || min > 0 && value.trim().isEmpty()) throw new IllegalArgumentException(field + " is outside its protocol limits");
        return value;
    }
    static String systemKey(String value) { text(value, "systemKey", 1, 100); if (!SYSTEM_KEY.matcher(value).matches()) throw new IllegalArgumentException("systemKey is not canonical"); return value; }
    static String errorCode(String value) { text(value, "code", 1, 100); if (!ERROR_CODE.matcher(value).matches()) throw new IllegalArgumentException("error code is not canonical"); return value; }
    static String changedField(String value) { text(value, "changedField", 1, 100); if (!CHANGED_FIELD.matcher(value).matches()) throw new IllegalArgumentException("changedField is not canonical"); return value; }
    static String identityProvider(String value) { text(value, "authProvider", 1, 100); if (!IDENTITY_PROVIDER.matcher(value).matches()) throw new IllegalArgumentException("authProvider is not canonical"); return value; }
    static long version(long value) { if (value < 1) throw new IllegalArgumentException("version must be positive"); return value; }
    static <T> List<T> list(List<T> value, String field, int max) {
        Objects.requireNonNull(value, field);
        if (value.size() > max || value.stream().anyMatch(Objects::isNull)) throw new IllegalArgumentException(field + " is outside its protocol limits");
        return List.copyOf(value);
    }
    @SuppressWarnings("unchecked")
    static Map<String, Object> systemData(Map<String, Object> value) {
        Objects.requireNonNull(value, "systemData");
        Map<String, Object> copy = (Map<String, Object>) immutableJson(value, 0);
        try {
            if (COMPACT_JSON.writeValueAsBytes(copy).length > 262_144) throw new IllegalArgumentException("systemData exceeds 256 KiB");
            return copy;
        } catch (JsonProcessingException exception) {
            throw new IllegalArgumentException("systemData is not JSON-compatible", exception);
        }
    }
    static void systemDataNode(JsonNode value, int encodedBytes) {
        Objects.requireNonNull(value, "systemData");
        if (!value.isObject() || encodedBytes > 262_144)
            throw new IllegalArgumentException("systemData must be an object no larger than 256 KiB");
        validateDepth(value, 0);
    }
    static Instant instant(Instant value, String field) { return Objects.requireNonNull(value, field); }
    static String iceUrl(String value) {
        text(value, "iceUrl", 6, 2048);
        String scheme = URI.create(value).getScheme();
        if (!"stun".equals(scheme) && !"stuns".equals(scheme) && !"turn".equals(scheme) && !"turns".equals(scheme))
            throw new IllegalArgumentException("unsupported ICE URL scheme");
        return value;
    }
    private static Object immutableJson(Object value, int depth) {
        if (depth > 32) throw new IllegalArgumentException("systemData exceeds depth 32");
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((key, child) -> {
                if (!(key instanceof String)) throw new IllegalArgumentException("systemData keys must be strings");
                result.put((String) key, immutableJson(child, depth + 1));
            });
            return Collections.unmodifiableMap(result);
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>(list.size());
            list.forEach(child -> result.add(immutableJson(child, depth + 1)));
            return Collections.unmodifiableList(result);
        }
        if (value instanceof Double doubleNumber && !Double.isFinite(doubleNumber)
                || value instanceof Float floatNumber && !Float.isFinite(floatNumber))
            throw new IllegalArgumentException("systemData numbers must be finite");
        if (value != null && !(value instanceof String) && !(value instanceof Number) && !(value instanceof Boolean))
            throw new IllegalArgumentException("systemData values must be JSON-compatible");
        return value;
    }

    private static void validateDepth(JsonNode value, int depth) {
        if (depth > 32) throw new IllegalArgumentException("systemData exceeds depth 32");
        value.forEach(child -> validateDepth(child, depth + 1));
    }
}
