/*
 * Checks that the domain records refuse out-of-range text and versions when built, and that a
 * campaign keeps its system data as a deep, read-only copy of JSON-like values. The helper fixes
 * every other argument, so each assertion varies one value.
 */
package com.minonor.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class DomainRecordsTest {
    private static final Instant AT = Instant.parse("2026-01-02T03:04:05Z");

    /**
     * Builds an active campaign with fresh random ids and the fixed instant for both time
     * arguments.
     */
    private static Campaign campaign(String name, String description, Map<String, Object> systemData, long version) {
        return new Campaign(UUID.randomUUID(), CampaignStatus.ACTIVE, name, description, "dnd5e", systemData,
                version, UUID.randomUUID(), AT, AT);
    }

    @Test
    void recordsRefuseOutOfRangeText() {
        assertEquals("", campaign("Keep", "", Map.of(), 1).description());
        assertThrows(IllegalArgumentException.class, () -> campaign(" ", "", Map.of(), 1));
        assertThrows(IllegalArgumentException.class, () -> campaign("x".repeat(201), "", Map.of(), 1));
        assertThrows(IllegalArgumentException.class, () -> campaign("Keep", "x".repeat(10_001), Map.of(), 1));
        // Version 0 is refused, while every other call here passes 1.
        assertThrows(IllegalArgumentException.class, () -> campaign("Keep", "", Map.of(), 0));
        assertThrows(IllegalArgumentException.class, () -> new User(UUID.randomUUID(), "x".repeat(121)));
        assertThrows(IllegalArgumentException.class, () -> new CampaignMember(UUID.randomUUID(),
                UUID.randomUUID(), UUID.randomUUID(), "", MemberRole.GM, 1, AT, null));
    }

    @Test
    @SuppressWarnings("unchecked")
    void systemDataIsFrozenJson() {
        // The inner list stays mutable so the test can change the source after construction. The
        // stored copy must still hold [1] and must itself reject additions.
        var source = new HashMap<String, Object>(Map.of("hp", new ArrayList<>(List.of(1))));
        var copy = campaign("Keep", "", source, 1).systemData();
        ((List<Object>) source.get("hp")).add(2);
        assertEquals(List.of(1), copy.get("hp"));
        assertThrows(UnsupportedOperationException.class, () -> ((List<Object>) copy.get("hp")).add(3));

        Map<String, Object> deep = Map.of();
        // Wraps an empty map 34 times, a nesting deep enough that the records must refuse it.
        for (int depth = 0; depth < 34; depth++) deep = Map.of("a", deep);
        var nonStringKey = new HashMap<String, Object>(Map.of("x", Map.of(1, "one")));
        // Campaign and CampaignCharacter both refuse each of these: an Instant value, an integer
        // map key and the deep nesting. The map's text labels any failing case.
        for (Map<String, Object> bad : List.<Map<String, Object>>of(Map.of("when", AT), nonStringKey, deep)) {
            assertThrows(IllegalArgumentException.class, () -> campaign("Keep", "", bad, 1), bad.toString());
            assertThrows(IllegalArgumentException.class, () -> new CampaignCharacter(UUID.randomUUID(),
                    UUID.randomUUID(), null, "Hero", "", bad, 1, AT, AT, null));
        }
    }
}
