/*
 * Exercises TacticalMapState's static edits on a small fixture map and inspects the body each call
 * returns: object moves and clamping, fog reveal, initiative order and rotation, viewport fit,
 * zoom and pan, and the exact messages of refused edits. The same fixture body is reused after
 * several calls, so the assertions rely on each operation leaving its input body unchanged. body()
 * rebuilds the fixture in each test, so no state carries between tests.
 */
package com.minonor.client.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minonor.protocol.WorkspaceDtos;
import com.minonor.protocol.WorkspaceDtos.MapBody;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class TacticalMapStateTest {
    /**
     * Ids are fixed once per class load, so the fixture and the assertions refer to the same
     * layers and objects.
     */
    private static final UUID TOKENS = UuidV7.next();
    private static final UUID FOG = UuidV7.next();
    private static final UUID LOCKED = UuidV7.next();
    private static final UUID HERO = UuidV7.next();
    private static final UUID GOBLIN = UuidV7.next();
    private static final UUID STATUE = UuidV7.next();
    private static final UUID CLOUD = UuidV7.next();

    /**
     * Fills the trailing fields with an empty string, null and no points, so only layer, kind,
     * placement and size vary.
     */
    private static WorkspaceDtos.MapObject object(UUID id, UUID layer, WorkspaceDtos.MapObjectKind kind,
                                                  int x, int y, int width, int height) {
        return new WorkspaceDtos.MapObject(id, layer, kind, x, y, width, height, "", null, List.of());
    }

    private static WorkspaceDtos.MapPoint point(int x, int y) {
        return new WorkspaceDtos.MapPoint(x, y);
    }

    /**
     * A 1000 by 800 map on a 50-pixel square grid at 5 ft per cell. The third layer is locked (its
     * last flag is true) and holds the statue, and a fog rectangle covers the whole map. Object
     * order matters: HERO is index 0, so an added object lands at index 4. Initiative starts
     * empty.
     */
    private static MapBody body() {
        var token = WorkspaceDtos.MapObjectKind.TOKEN;
        return new MapBody(null, 1000, 800, new WorkspaceDtos.MapGrid(WorkspaceDtos.GridKind.SQUARE, 50, "ft", 5),
                List.of(new WorkspaceDtos.MapLayer(TOKENS, "Tokens", WorkspaceDtos.MapLayerKind.TOKENS, 0, true, false),
                        new WorkspaceDtos.MapLayer(FOG, "Fog", WorkspaceDtos.MapLayerKind.FOG, 1, true, false),
                        new WorkspaceDtos.MapLayer(LOCKED, "Statues", WorkspaceDtos.MapLayerKind.TOKENS, 2, true, true)),
                List.of(object(HERO, TOKENS, token, 100, 100, 50, 50), object(GOBLIN, TOKENS, token, 300, 50, 50, 50),
                        object(STATUE, LOCKED, token, 500, 500, 50, 50),
                        object(CLOUD, FOG, WorkspaceDtos.MapObjectKind.FOG_RECT, 0, 0, 1000, 800)),
                List.of(), Map.of());
    }

    /**
     * Token ids in ascending position order, whatever order the entries are stored in.
     */
    private static List<UUID> order(MapBody body) {
        return body.initiative().stream().sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .map(WorkspaceDtos.MapInitiativeEntry::tokenId).toList();
    }

    /**
     * Token of the first entry flagged active; orElseThrow fails the test when no entry is active.
     */
    private static UUID active(MapBody body) {
        return body.initiative().stream().filter(WorkspaceDtos.MapInitiativeEntry::active).findFirst().orElseThrow()
                .tokenId();
    }

    @Test
    void mapOperationsReturnUpdatedBodies() {
        MapBody body = body();
        // The distance is 500 pixels (a 300-400-500 triangle). That is 10 cells of 50 pixels, and
        // 10 times 5 ft gives 50.0 ft.
        assertEquals("50.0 ft", TacticalMapState.measure(body, 0, 0, 300, 400).label());

        // Target x 2000 is clamped to 950 (map width 1000 minus token width 50), and y -5 is
        // clamped to 0.
        var hero = TacticalMapState.moveObject(body, HERO, 2000, -5).objects().get(0);
        assertEquals(List.of(950, 0), List.of(hero.x(), hero.y()));
        UUID polygon = UuidV7.next();
        // Polygon vertices are absolute map points. Moving the origin from (10,20) to (110,220)
        // must shift every vertex by (100,200).
        MapBody shaded = TacticalMapState.addObject(body, polygon, FOG, WorkspaceDtos.MapObjectKind.FOG_POLYGON,
                10, 20, 0, 0, "", null, List.of(point(10, 20), point(60, 20), point(10, 70)));
        assertEquals(List.of(point(110, 220), point(160, 220), point(110, 270)),
                TacticalMapState.moveObject(shaded, polygon, 110, 220).objects().get(4).points());

        // Cutting the 50-pixel square at (100,100) out of the full-map fog leaves four rectangles:
        // a full-width band above (height 100), one below (from 150, height 650), and left and
        // right strips in the band from 100 to 150. They are compared as a set because the order
        // of the pieces is not asserted.
        Set<List<Integer>> fog = TacticalMapState.revealArea(body, 100, 100, 50, 50).objects().stream()
                .filter(o -> o.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT)
                .map(o -> List.of(o.x(), o.y(), o.width(), o.height())).collect(Collectors.toSet());
        assertEquals(Set.of(List.of(0, 0, 1000, 100), List.of(0, 150, 1000, 650), List.of(0, 100, 100, 50),
                List.of(150, 100, 850, 50)), fog);

        // Each TOKEN object enters initiative, including the statue on the locked layer, while the
        // fog rectangle does not. The first entry starts active.
        MapBody encounter = TacticalMapState.startEncounter(body);
        assertEquals(List.of(GOBLIN, HERO, STATUE), order(encounter));
        assertEquals(GOBLIN, active(encounter));
        MapBody advanced = TacticalMapState.advanceInitiative(encounter);
        assertEquals(HERO, active(advanced));
        // Retreating from HERO reaches GOBLIN, and a second retreat wraps from the first position
        // to STATUE at the end.
        assertEquals(STATUE, active(TacticalMapState.retreatInitiative(TacticalMapState.retreatInitiative(advanced))));

        // 0.5 is the smaller of 500/1000 and 500/800, so the whole map fits a 500 by 500 view.
        assertEquals(0.5, TacticalMapState.fitScale(body, 500, 500));
        // Zooming to 2 around the anchor (500,400) from the initial viewport gives the offset
        // (250,200).
        var zoomed = TacticalMapState.zoomAt(body, TacticalMapState.Viewport.initial(), 500, 500, 2, 500, 400);
        assertEquals(new TacticalMapState.Viewport(2, 250, 200), zoomed);
        // A pan far past the map stops at the offset (500,300).
        assertEquals(new TacticalMapState.Viewport(2, 500, 300),
                TacticalMapState.panBy(body, zoomed, 500, 500, 10_000, 10_000));
        // A requested zoom of 9 is capped at MAX_ZOOM.
        assertEquals(TacticalMapState.MAX_ZOOM, TacticalMapState.zoomAt(body, zoomed, 500, 500, 9, 0, 0).zoom());
    }

    @Test
    void removingTheActiveTokenKeepsInitiativeConsistent() {
        MapBody encounter = TacticalMapState.startEncounter(body());
        // Removing the active token hands the active flag to the next token and renumbers
        // positions from 0 with no gap.
        MapBody after = TacticalMapState.removeToken(encounter, GOBLIN);
        assertEquals(List.of(HERO, STATUE), order(after));
        assertEquals(HERO, active(after));
        assertEquals(List.of(0, 1), after.initiative().stream().map(WorkspaceDtos.MapInitiativeEntry::position)
                .sorted().toList());
        // Adding a token that is already in initiative returns the very same body instead of a
        // duplicate entry.
        assertSame(after, TacticalMapState.addTokenToInitiative(after, HERO));
        // Moving the active entry by one places it after STATUE, and it keeps the active flag.
        MapBody moved = TacticalMapState.moveActiveInitiative(after, 1);
        assertEquals(List.of(STATUE, HERO), order(moved));
        assertEquals(HERO, active(moved));
        assertTrue(TacticalMapState.endEncounter(moved).initiative().isEmpty());
    }

    /**
     * Either exception type is accepted, but the message text must match exactly.
     */
    private static void assertRefused(String message, Executable edit) {
        RuntimeException error = assertThrows(RuntimeException.class, edit);
        assertTrue(error instanceof IllegalArgumentException || error instanceof IllegalStateException, error.toString());
        assertEquals(message, error.getMessage());
    }

    @Test
    void invalidEditsThrowReadableMessages() {
        MapBody body = body();
        assertRefused("Map object was not found.", () -> TacticalMapState.moveObject(body, UuidV7.next(), 0, 0));
        // STATUE sits on the locked layer.
        assertRefused("The map layer is locked.", () -> TacticalMapState.moveObject(body, STATUE, 0, 0));
        // The fog layer is neither a token layer nor a GM layer; this holds both for a new token
        // and for an existing token moved there.
        assertRefused("Tokens require an unlocked token or GM layer.", () -> TacticalMapState.addObject(body,
                UuidV7.next(), FOG, WorkspaceDtos.MapObjectKind.TOKEN, 0, 0, 50, 50, "Orc", null, null));
        assertRefused("Tokens require an unlocked token or GM layer.",
                () -> TacticalMapState.updateObject(body, HERO, FOG, 0, 0, 50, 50, "Hero", null));
        assertRefused("Only map tokens can have an owner.",
                () -> TacticalMapState.assignTokenOwner(body, CLOUD, UuidV7.next()));
        // x 1000 is the right edge of a 1000-wide map, so the area starts outside it.
        assertRefused("Reveal area is outside the map bounds.",
                () -> TacticalMapState.revealArea(body, 1000, 0, 10, 10));
        // The fixture has no initiative entries yet.
        assertRefused("That token is not in initiative.", () -> TacticalMapState.setActiveInitiative(body, HERO));
        // The fog layer still holds CLOUD.
        assertRefused("Move or remove every object on this layer first.",
                () -> TacticalMapState.removeLayer(body, FOG));
        // A zero viewport width is refused.
        assertRefused("map viewport dimensions are invalid", () -> TacticalMapState.fitScale(body, 0, 500));
    }
}
