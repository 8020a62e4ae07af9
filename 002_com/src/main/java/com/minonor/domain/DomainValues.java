package com.minonor.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class DomainValues {
    private DomainValues() {}
    static UUID uuid(UUID value, String name) { return Objects.requireNonNull(value, name); }
    static String text(String value, String name, int max, boolean allowBlank) {
        Objects.requireNonNull(value, name);
        if ((!allowBlank && value.trim().isEmpty()) || value.length() > max) {
            throw new IllegalArgumentException(name + " is outside the supported length");
        }
        return value;
    }
    static long version(long value) {
        if (value < 1) throw new IllegalArgumentException("version must be positive");
        return value;
    }

    static Map<String, Object> systemData(Map<String, Object> value) {
        Objects.requireNonNull(value, "systemData");
        return (Map<String, Object>) freeze(value, 0);
    }

    private static Object freeze(Object value, int depth) {
        if (depth > 32) {
            throw new IllegalArgumentException("systemData exceeds maximum depth 32");
        }
        if (value instanceof Map<?, ?> map) {
            LinkedHashMap<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, nested) -> {
                if (!(key instanceof String text)) {
                    throw new IllegalArgumentException("systemData keys must be strings");
                }
                copy.put(text, freeze(nested, depth + 1));
            });
            return Collections.unmodifiableMap(copy);
        }
        if (value instanceof List<?> list) {
            ArrayList<Object> copy = new ArrayList<>(list.size());
            list.forEach(item -> copy.add(freeze(item, depth + 1)));
            return Collections.unmodifiableList(copy);
        }
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("systemData contains a non-JSON value");
    }
}
