package com.minonor.client.core;

import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

/** A closable, explicitly redacted character buffer for sensitive values. */
public final class SensitiveChars implements AutoCloseable {
    private char[] value;

    private SensitiveChars(char[] value) {
        this.value = value;
    }

    public static SensitiveChars copyOf(char[] source, String name) {
        Objects.requireNonNull(source, name);
        if (source.length == 0) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return new SensitiveChars(source.clone());
    }

    /** Provides a temporary copy. The callback's copy is wiped even when it throws. */
    public synchronized void withCopy(Consumer<char[]> consumer) {
        Objects.requireNonNull(consumer, "consumer");
        requireOpen();
        char[] copy = value.clone();
        try {
            consumer.accept(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }

    /** Returns a fresh copy of the value that the caller is responsible for wiping. */
    public synchronized char[] copy() {
        requireOpen();
        return value.clone();
    }

    public synchronized boolean destroyed() {
        return value == null;
    }

    @Override
    public synchronized void close() {
        if (value != null) {
            Arrays.fill(value, '\0');
            value = null;
        }
    }

    @Override
    public String toString() {
        return "SensitiveChars[redacted]";
    }

    private void requireOpen() {
        if (value == null) {
            throw new IllegalStateException("Sensitive value has been destroyed");
        }
    }
}
