package com.minonor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.domain.VersionedResource;
import com.minonor.protocol.ApiDtos;
import com.minonor.protocol.RealtimeMessages;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class RealtimeConsistencyTest {
    private static final Instant AT = Instant.parse("2026-01-02T03:04:05Z");

    record Doc(UUID id, long version, String text) implements VersionedResource {}

    @Test
    void optimisticEditsConfirmOrRollBackExactly() {
        UUID id = UuidV7.next();
        var state = new OptimisticState<>(new Doc(id, 1, "a"));
        UUID edit = state.begin(doc -> new Doc(id, 1, "b"));
        assertEquals("b", state.visible().text());
        assertTrue(state.pending());
        state.confirm(edit, new Doc(id, 2, "b"));
        assertEquals(new Doc(id, 2, "b"), state.visible());
        assertFalse(state.pending());
        assertFalse(state.needsRefetch(2));
        assertTrue(state.needsRefetch(3));

        UUID conflicting = state.begin(doc -> new Doc(id, 2, "c"));
        state.rejectConflict(conflicting, new Doc(id, 3, "server"), "changed elsewhere");
        assertEquals(new Doc(id, 3, "server"), state.visible());
        assertEquals(new OptimisticState.Conflict<>(new Doc(id, 2, "c"), new Doc(id, 3, "server"),
                "changed elsewhere"), state.conflict());

        UUID failing = state.begin(doc -> new Doc(id, 3, "d"));
        assertNull(state.conflict());
        state.rejectFailure(failing);
        assertEquals(new Doc(id, 3, "server"), state.visible());
        assertFalse(state.pending());
    }

    @Test
    void optimisticStateRefusesInvalidOrStaleResults() {
        UUID id = UuidV7.next();
        var state = new OptimisticState<>(new Doc(id, 5, "a"));
        assertThrows(IllegalArgumentException.class, () -> state.begin(doc -> new Doc(UuidV7.next(), 5, "x")));
        assertEquals(new Doc(id, 5, "a"), state.visible());
        assertFalse(state.pending());
        UUID edit = state.begin(doc -> new Doc(id, 5, "b"));
        assertThrows(IllegalStateException.class, () -> state.begin(doc -> doc));
        assertThrows(IllegalStateException.class, () -> state.confirm(UUID.randomUUID(), new Doc(id, 6, "b")));
        assertThrows(IllegalArgumentException.class, () -> state.confirm(edit, new Doc(id, 5, "b")));
        assertThrows(IllegalArgumentException.class,
                () -> state.rejectConflict(edit, new Doc(UuidV7.next(), 6, "x"), "other"));
        state.confirm(edit, new Doc(id, 6, "b"));
        assertThrows(IllegalStateException.class, () -> state.rejectFailure(edit));
    }

    private static RealtimeMessages.ResourceInvalidated invalidated(UUID resource, long version) {
        return new RealtimeMessages.ResourceInvalidated(UuidV7.next(), RealtimeMessages.ResourceType.NOTE,
                resource, version, List.of("body"), UuidV7.next(), UuidV7.next(), AT);
    }

    @Test
    void reconcilerRefetchesOnlyWhatTheSnapshotMissed() {
        UUID a = UuidV7.next();
        UUID b = UuidV7.next();
        UUID c = UuidV7.next();
        var reconciler = new RealtimeReconciler();
        Stream.of(invalidated(a, 3), invalidated(b, 2), invalidated(a, 4), invalidated(c, 1),
                new RealtimeMessages.SessionHeartbeatAck(UuidV7.next(), AT)).forEach(reconciler::accept);
        assertEquals(new RealtimeReconciler.Reconciliation(false, List.of(a, c)),
                reconciler.reconcile(Map.of(a, 3L, b, 2L)));
        reconciler.accept(new RealtimeMessages.ResyncRequired(RealtimeMessages.ResyncReason.EVENT_GAP, null));
        assertEquals(new RealtimeReconciler.Reconciliation(true, List.of()), reconciler.reconcile(Map.of()));
        assertEquals(new RealtimeReconciler.Reconciliation(false, List.of()), reconciler.reconcile(Map.of()));
    }

    private static RealtimeMessages.ConnectionPresence connection(String name, Instant lastSeen) {
        return new RealtimeMessages.ConnectionPresence(UuidV7.next(), UuidV7.next(), name,
                ApiDtos.MemberRoleDto.PLAYER, AT.minusSeconds(600), lastSeen);
    }

    @Test
    void presenceIsSortedAndFollowsJoinLeaveAndExpiry() {
        var presence = new PresenceState();
        var bea = connection("Bea", AT);
        var al = connection("Al", AT.minusSeconds(120));
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of(bea, al)));
        assertEquals(List.of(al, bea), presence.connections());
        var cy = connection("Cy", AT);
        presence.accept(new RealtimeMessages.PresenceJoined(cy));
        presence.accept(new RealtimeMessages.PresenceLeft(bea.connectionId(), bea.userId(),
                RealtimeMessages.PresenceLeaveReason.DISCONNECTED, AT));
        assertEquals(List.of(al, cy), presence.connections());
        presence.expireBefore(AT, Duration.ofSeconds(60));
        assertEquals(List.of(cy), presence.connections());
        presence.accept(new RealtimeMessages.PresenceSnapshot(List.of(bea)));
        assertEquals(List.of(bea), presence.connections());
    }

    @Test
    void eventIdsAreReportedOnceWithinTheBound() {
        var deduplicator = new EventIdDeduplicator();
        List<UUID> ids = Stream.generate(UuidV7::next).limit(513).toList();
        ids.forEach(id -> assertTrue(deduplicator.firstSeen(id)));
        assertFalse(deduplicator.firstSeen(ids.get(1)));
        assertFalse(deduplicator.firstSeen(ids.get(512)));
        assertTrue(deduplicator.firstSeen(ids.get(0)));
    }
}
