/*
 * Tracks one versioned resource through at most one optimistic edit at a time. begin applies an
 * edit to the authoritative copy, shows the result and returns a token. One of confirm,
 * rejectConflict or rejectFailure must then be called with that token to end the edit before begin
 * may be called again. The public methods share the instance lock, so readers see the fields
 * change together.
 */
package com.minonor.client.core;

import com.minonor.domain.VersionedResource;

import java.util.Objects;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * Applies only the declared optimistic state and retains the latest authoritative resource for
 * exact conflict comparison.
 */
public final class OptimisticState<T extends VersionedResource> {
    /**
     * Latest server state; edits are applied to this copy, and version checks compare against it.
     */
    private T authoritative;
    /**
     * Shown state: the optimistic result while an edit is pending, otherwise the same as
     * authoritative.
     */
    private T visible;
    /**
     * Token of the edit in flight, or null when none is; requirePending checks callers against it.
     */
    private UUID pendingMutation;
    /**
     * Set by rejectConflict and cleared by begin and confirm; rejectFailure leaves it unchanged.
     */
    private Conflict<T> conflict;

    public OptimisticState(T initial) {
        this.authoritative = Objects.requireNonNull(initial, "initial");
        this.visible = initial;
    }

    public synchronized T visible() { return visible; }
    public synchronized boolean pending() { return pendingMutation != null; }

    public synchronized UUID begin(UnaryOperator<T> optimistic) {
        if (pendingMutation != null) {
            throw new IllegalStateException("a mutation is already pending");
        }
        // The edit must return a non-null value with the same id; if either check fails, nothing
        // is changed.
        T next = Objects.requireNonNull(optimistic.apply(authoritative), "mutation result");
        if (!next.id().equals(authoritative.id())) {
            throw new IllegalArgumentException("mutation changed resource id");
        }
        visible = next;
        pendingMutation = UUID.randomUUID();
        conflict = null;
        return pendingMutation;
    }

    public synchronized void confirm(UUID mutation, T server) {
        requirePending(mutation);
        // The server copy must strictly raise the version: with authoritative at 4, a copy at 4 or
        // 3 throws and the edit stays pending.
        if (!authoritative.id().equals(server.id()) || server.version() <= authoritative.version()) {
            throw new IllegalArgumentException("server confirmation must advance the same resource");
        }
        authoritative = server;
        visible = server;
        pendingMutation = null;
        conflict = null;
    }

    public synchronized void rejectConflict(UUID mutation, T server, String detail) {
        requirePending(mutation);
        if (!authoritative.id().equals(server.id())) throw new IllegalArgumentException("conflict changed resource id");
        // The optimistic value is kept before visible is overwritten, so the conflict holds both
        // sides.
        T attempted = visible;
        authoritative = server;
        visible = server;
        pendingMutation = null;
        conflict = new Conflict<>(attempted, server, Objects.requireNonNull(detail, "message"));
    }

    public synchronized void rejectFailure(UUID mutation) {
        requirePending(mutation);
        // Only the optimistic view is dropped; authoritative and any earlier conflict stay as they
        // were.
        visible = authoritative;
        pendingMutation = null;
    }

    public synchronized Conflict<T> conflict() { return conflict; }

    /** Returns whether an event version is newer than the authoritative resource. */
    public synchronized boolean needsRefetch(long eventVersion) {
        // Strict: an event at the same version as the held copy needs no refetch.
        return eventVersion > authoritative.version();
    }

    private void requirePending(UUID mutation) {
        // A token from an edit that has already ended no longer matches, so it throws
        // IllegalStateException.
        if (!Objects.equals(pendingMutation, mutation)) {
            throw new IllegalStateException("mutation is no longer pending");
        }
    }

    public record Conflict<T>(T attempted, T authoritative, String message) {}
}
