package com.minonor.client.core;

import com.minonor.domain.VersionedResource;

import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

public final class OptimisticState<T extends VersionedResource> {
    public record Conflict<T>(T attempted, T authoritative, String message) {}

    private T authoritative;
    private T visible;
    private UUID pendingMutation;
    private Conflict<T> conflict;

    public OptimisticState(T initial) {
        this.authoritative = Objects.requireNonNull(initial, "initial");
        this.visible = initial;
    }

    public synchronized T visible() { return visible; }
    public synchronized boolean pending() { return pendingMutation != null; }

    public synchronized UUID begin(UnaryOperator<T> mutation) {
        if (pendingMutation != null) throw new IllegalStateException("a mutation is already pending");
        visible = Objects.requireNonNull(mutation.apply(authoritative), "mutation result");
        if (!visible.id().equals(authoritative.id())) throw new IllegalArgumentException("mutation changed resource id");
        pendingMutation = UUID.randomUUID();
        conflict = null;
        return pendingMutation;
    }

    public synchronized void confirm(UUID mutationId, T serverValue) {
        requirePending(mutationId);
        if (!authoritative.id().equals(serverValue.id()) || serverValue.version() <= authoritative.version()) {
            throw new IllegalArgumentException("server confirmation must advance the same resource");
        }
        authoritative = serverValue;
        visible = serverValue;
        pendingMutation = null;
        conflict = null;
    }

    public synchronized void rejectConflict(UUID mutationId, T latest, String message) {
        requirePending(mutationId);
        if (!authoritative.id().equals(latest.id())) throw new IllegalArgumentException("conflict changed resource id");
        T attempted = visible;
        authoritative = latest;
        visible = latest;
        pendingMutation = null;
        conflict = new Conflict<>(attempted, latest, Objects.requireNonNull(message, "message"));
    }

    public synchronized void rejectFailure(UUID mutationId) {
        requirePending(mutationId);
        visible = authoritative;
        pendingMutation = null;
    }

    public synchronized Conflict<T> conflict() { return conflict; }

    public synchronized boolean needsRefetch(long invalidatedVersion) {
        return invalidatedVersion > authoritative.version();
    }

    private void requirePending(UUID mutationId) {
        if (!Objects.equals(pendingMutation, mutationId)) {
            throw new IllegalStateException("mutation is no longer pending");
        }
    }
}
