/*
 * Pure operations on a tactical map. Most editing methods take a MapBody and build a new one
 * through copy, which keeps the upload id, size, grid and system data and swaps in new layer,
 * object or initiative lists. Some no-op cases return the given body unchanged. Object edits first
 * resolve the object's layer through requireEditableLayer, so an unknown layer raises
 * IllegalArgumentException and a locked one raises IllegalStateException. Layer and initiative
 * positions are renumbered from 0 after moves and removals. Viewport methods derive a
 * fit-to-viewport scale and clamp zoom and pan, and fog reveals cut fog rectangles into strips and
 * fog polygons into clipped fragments.
 */
package com.minonor.client.core;

import com.minonor.protocol.WorkspaceDtos;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Tactical-map operations that return updated copies of a map body. */
public final class TacticalMapState {
    /**
     * Holds only static methods and constants, so it is never instantiated.
     */
    private TacticalMapState() {}

    /**
     * Divides the straight-line pixel distance by the grid cell size, then scales it by units per
     * cell. For example, from (0,0) to (30,40) is 50 px; with a 50 px cell and 5 units per cell
     * that is 1 cell, 5 units and the label "5.0" followed by the unit label.
     */
    public static Measurement measure(
            WorkspaceDtos.MapBody body,
            int fromX,
            int fromY,
            int toX,
            int toY) {
        Objects.requireNonNull(body, "body");
        // A zero cell size gives NaN or infinity here, and the Measurement constructor then
        // rejects it.
        double squares = Math.hypot((double) toX - fromX, (double) toY - fromY)
                / body.grid().sizePx();
        double units = squares * body.grid().unitsPerCell();
        return new Measurement(
                squares,
                units,
                String.format(
                        Locale.ROOT,
                        "%.1f %s",
                        units,
                        body.grid().unitLabel()));
    }

    /** Returns the lowest-positioned unlocked layer of the given kind. */
    public static WorkspaceDtos.MapLayer firstEditableLayer(
            WorkspaceDtos.MapBody body, WorkspaceDtos.MapLayerKind kind) {
        // A null kind matches no layer, so it also ends in the IllegalStateException.
        return body.layers().stream()
                .filter(layer -> layer.kind() == kind && !layer.locked())
                .min(java.util.Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .orElseThrow(() -> new IllegalStateException(
                        "No unlocked " + kind.name().toLowerCase(Locale.ROOT)
                                + " layer is available."));
    }

    /** Appends an unlocked layer at the next position. */
    public static WorkspaceDtos.MapBody addLayer(WorkspaceDtos.MapBody body, java.util.UUID id,
            String name, WorkspaceDtos.MapLayerKind kind, boolean visibleToPlayers) {
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(kind, "kind");
        // The new layer's position is the list size before adding, so for layers at 0, 1 and 2 it
        // gets 3. This relies on existing positions running from 0 without gaps. An id already
        // present in the list is not checked for.
        java.util.List<WorkspaceDtos.MapLayer> layers = new java.util.ArrayList<>(body.layers());
        layers.add(new WorkspaceDtos.MapLayer(id, name, kind, layers.size(), visibleToPlayers, false));
        return copy(body, layers, body.objects(), body.initiative());
    }

    /** Replaces the name, visibility and lock state of one layer. */
    public static WorkspaceDtos.MapBody updateLayer(WorkspaceDtos.MapBody body,
            java.util.UUID layerId, String name, boolean visibleToPlayers, boolean locked) {
        // Kind and position are carried over unchanged. There is no lock check here, so this is
        // also how a locked layer is unlocked.
        Objects.requireNonNull(body, "body");
        java.util.List<WorkspaceDtos.MapLayer> layers = new java.util.ArrayList<>(body.layers().size());
        boolean found = false;
        // Every layer with a matching id is replaced, and the order of the list is preserved.
        for (WorkspaceDtos.MapLayer layer : body.layers()) {
            if (layer.id().equals(layerId)) {
                layers.add(new WorkspaceDtos.MapLayer(
                        layer.id(), name, layer.kind(), layer.position(), visibleToPlayers, locked));
                found = true;
            } else {
                layers.add(layer);
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        return copy(body, layers, body.objects(), body.initiative());
    }

    /**
     * Swaps a layer with its neighbour in position order and then renumbers all layers from 0.
     */
    public static WorkspaceDtos.MapBody moveLayer(
            WorkspaceDtos.MapBody body, java.util.UUID layerId, int delta) {
        Objects.requireNonNull(body, "body");
        if (delta != -1 && delta != 1) {
            throw new IllegalArgumentException("Layer direction must be -1 or 1.");
        }
        // Sorting by position first means delta -1 and 1 refer to the visual stacking order, not
        // the list order.
        var layers = body.layers().stream()
                .sorted(java.util.Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .toList();
        int source = -1;
        // If several layers share the id, the last one in sorted order becomes the source.
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).id().equals(layerId)) {
                source = i;
            }
        }
        if (source < 0) {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        int target = source + delta;
        // Moving the bottom layer down or the top layer up is a no-op that returns the same body
        // instance.
        if (target < 0 || target >= layers.size()) {
            return body;
        }
        var ordered = new java.util.ArrayList<>(layers);
        // Remove then insert at the target index swaps the two neighbours. For A0, B1, C2 with C
        // moved by -1: source 2, target 1, and the result is A, C, B.
        ordered.add(target, ordered.remove(source));
        var reindexed = new java.util.ArrayList<WorkspaceDtos.MapLayer>(ordered.size());
        // Renumbering from the sorted order also closes any gaps. Positions 0, 5 and 9 come out as
        // 0, 1 and 2.
        for (int i = 0; i < ordered.size(); i++) {
            WorkspaceDtos.MapLayer layer = ordered.get(i);
            reindexed.add(new WorkspaceDtos.MapLayer(
                    layer.id(), layer.name(), layer.kind(), i,
                    layer.visibleToPlayers(), layer.locked()));
        }
        return copy(body, reindexed, body.objects(), body.initiative());
    }

    /**
     * Deletes an empty layer and renumbers the rest from 0; the layer's lock state is not checked.
     */
    public static WorkspaceDtos.MapBody removeLayer(
            WorkspaceDtos.MapBody body, java.util.UUID layerId) {
        Objects.requireNonNull(body, "body");
        // This check runs before the id lookup, so on a one-layer map even an unknown id raises
        // this IllegalStateException rather than "not found".
        if (body.layers().size() == 1) {
            throw new IllegalStateException("A map must retain at least one layer.");
        }
        // Objects keep their layer id, so removing a layer that still has objects would leave them
        // pointing at nothing.
        if (body.objects().stream().anyMatch(object -> object.layerId().equals(layerId))) {
            throw new IllegalStateException("Move or remove every object on this layer first.");
        }
        var remaining = body.layers().stream()
                .filter(layer -> !layer.id().equals(layerId))
                .sorted(java.util.Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .toList();
        // No size change means no layer had the id.
        if (remaining.size() == body.layers().size()) {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        var reindexed = new java.util.ArrayList<WorkspaceDtos.MapLayer>(remaining.size());
        for (int i = 0; i < remaining.size(); i++) {
            WorkspaceDtos.MapLayer layer = remaining.get(i);
            reindexed.add(new WorkspaceDtos.MapLayer(
                    layer.id(), layer.name(), layer.kind(), i,
                    layer.visibleToPlayers(), layer.locked()));
        }
        return copy(body, reindexed, body.objects(), body.initiative());
    }

    /**
     * Returns the largest scale at which the whole map fits the viewport. For a 2000x1000 map in a
     * 1000x800 viewport this is min(0.5, 0.8) = 0.5.
     */
    public static double fitScale(
            WorkspaceDtos.MapBody body,
            double viewportWidth,
            double viewportHeight) {
        Objects.requireNonNull(body, "body");
        // The isFinite tests reject NaN and infinity, which the <= 0 comparisons alone would let
        // through.
        if (!Double.isFinite(viewportWidth) || viewportWidth <= 0
                || !Double.isFinite(viewportHeight) || viewportHeight <= 0) {
            throw new IllegalArgumentException("map viewport dimensions are invalid");
        }
        return Math.min(viewportWidth / body.width(), viewportHeight / body.height());
    }

    /**
     * Changes zoom while keeping the map point under (focalX, focalY) at the same screen position,
     * then clamps the pan.
     */
    public static Viewport zoomAt(
            WorkspaceDtos.MapBody body,
            Viewport current,
            double viewportWidth,
            double viewportHeight,
            double requestedZoom,
            double focalX,
            double focalY) {
        Objects.requireNonNull(current, "viewport");
        // An out-of-range zoom request is clamped here rather than rejected.
        double zoom = clamp(requestedZoom, MIN_ZOOM, MAX_ZOOM);
        double scale = fitScale(body, viewportWidth, viewportHeight);
        // This is the screen-space distance of the focal point from the view's top-left corner at
        // the old zoom.
        double offsetX = (focalX - current.panX()) * scale * current.zoom();
        double offsetY = (focalY - current.panY()) * scale * current.zoom();
        // Dividing that distance by the new total scale gives the new pan. With scale 1, old zoom
        // 1, pan 0 and focal 100, zooming to 2 gives pan 100 - 100/2 = 50.
        return clampViewport(
                body,
                new Viewport(
                        zoom,
                        Math.max(0, focalX - offsetX / (scale * zoom)),
                        Math.max(0, focalY - offsetY / (scale * zoom))),
                viewportWidth,
                viewportHeight);
    }

    /**
     * Deltas are in map coordinates and are added directly to the pan, then limited to the map's
     * bounds.
     */
    public static Viewport panBy(
            WorkspaceDtos.MapBody body,
            Viewport current,
            double viewportWidth,
            double viewportHeight,
            double deltaX,
            double deltaY) {
        Objects.requireNonNull(current, "viewport");
        if (!Double.isFinite(deltaX) || !Double.isFinite(deltaY)) {
            throw new IllegalArgumentException("map pan delta is invalid");
        }
        return clampViewport(
                body,
                new Viewport(
                        current.zoom(),
                        Math.max(0, current.panX() + deltaX),
                        Math.max(0, current.panY() + deltaY)),
                viewportWidth,
                viewportHeight);
    }

    /**
     * Limits the pan so the visible window cannot run past the right or bottom edge of the map.
     * The zoom is kept unchanged.
     */
    public static Viewport clampViewport(
            WorkspaceDtos.MapBody body,
            Viewport current,
            double viewportWidth,
            double viewportHeight) {
        Objects.requireNonNull(current, "viewport");
        double scale = fitScale(body, viewportWidth, viewportHeight) * current.zoom();
        // When zoomed out further than the map, the visible extent is capped at the map size so
        // the limit below is 0. For example, a 1000x500 map in an 800x800 viewport at zoom 2 has
        // scale 1.6 and sees 500x500 map units. That gives maxX 500 and maxY 0.
        double visibleWidth = Math.min(body.width(), viewportWidth / scale);
        double visibleHeight = Math.min(body.height(), viewportHeight / scale);
        double maxX = Math.max(0, body.width() - visibleWidth);
        double maxY = Math.max(0, body.height() - visibleHeight);
        return new Viewport(
                current.zoom(),
                clamp(current.panX(), 0, maxX),
                clamp(current.panY(), 0, maxY));
    }

    /** Adds an object clamped to the map bounds after checking that the layer accepts its kind. */
    public static WorkspaceDtos.MapBody addObject(WorkspaceDtos.MapBody body,
            java.util.UUID id, java.util.UUID layerId, WorkspaceDtos.MapObjectKind kind,
            int x, int y, int width, int height, String label, java.util.UUID memberId,
            List<WorkspaceDtos.MapPoint> points) {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapLayer layer = requireEditableLayer(body, layerId);
        // Kinds not named in these three checks pass on any unlocked layer. These rules match
        // requireCompatibleLayer.
        if ((kind == WorkspaceDtos.MapObjectKind.FOG_RECT
                || kind == WorkspaceDtos.MapObjectKind.FOG_POLYGON)
                && layer.kind() != WorkspaceDtos.MapLayerKind.FOG) {
            throw new IllegalArgumentException("Fog objects require an unlocked fog layer.");
        }
        if (kind == WorkspaceDtos.MapObjectKind.TOKEN
                && layer.kind() != WorkspaceDtos.MapLayerKind.TOKENS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM) {
            throw new IllegalArgumentException("Tokens require an unlocked token or GM layer.");
        }
        if ((kind == WorkspaceDtos.MapObjectKind.PIN
                || kind == WorkspaceDtos.MapObjectKind.LABEL
                || kind == WorkspaceDtos.MapObjectKind.ANNOTATION)
                && layer.kind() != WorkspaceDtos.MapLayerKind.ANNOTATIONS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM) {
            throw new IllegalArgumentException("Annotations require an unlocked annotation or GM layer.");
        }
        // Size is clamped to the range 0 to the map size first, so the position range below is
        // never negative. On a 1000-wide map, width 1200 at x 50 becomes width 1000 at x 0, and
        // width 100 at x 950 becomes x 900.
        int clampedWidth = Math.min(Math.max(width, 0), body.width());
        int clampedHeight = Math.min(Math.max(height, 0), body.height());
        int clampedX = clamp(x, 0, body.width() - clampedWidth);
        int clampedY = clamp(y, 0, body.height() - clampedHeight);
        WorkspaceDtos.MapObject object = new WorkspaceDtos.MapObject(
                id, layerId, kind, clampedX, clampedY, clampedWidth, clampedHeight,
                label == null ? "" : label, memberId, points == null ? List.of() : points);
        var objects = new java.util.ArrayList<>(body.objects());
        objects.add(object);
        return copy(body, body.layers(), objects, body.initiative());
    }

    /** Moves one object, clamped to the map bounds. */
    public static WorkspaceDtos.MapBody moveObject(
            WorkspaceDtos.MapBody body, java.util.UUID objectId, int x, int y) {
        Objects.requireNonNull(body, "body");
        var objects = new java.util.ArrayList<WorkspaceDtos.MapObject>(body.objects().size());
        boolean found = false;
        // Only the matching object is rebuilt; all others are kept in order. Every object sharing
        // the id is moved.
        for (WorkspaceDtos.MapObject object : body.objects()) {
            if (!object.id().equals(objectId)) {
                objects.add(object);
                continue;
            }
            requireEditableLayer(body, object.layerId());
            // The Math.max keeps the upper limit at 0 for an object wider or taller than the map,
            // so it pins to the origin.
            int maxX = Math.max(0, body.width() - object.width());
            int maxY = Math.max(0, body.height() - object.height());
            int movedX = clamp(x, 0, maxX);
            int movedY = clamp(y, 0, maxY);
            objects.add(new WorkspaceDtos.MapObject(
                    object.id(), object.layerId(), object.kind(), movedX,
                    movedY, object.width(), object.height(), object.label(),
                    object.memberId(), object.points().stream()
                            .map(point -> new WorkspaceDtos.MapPoint(point.x() + movedX - object.x(),
                                    point.y() + movedY - object.y()))
                            .toList()));
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException("Map object was not found.");
        }
        return copy(body, body.layers(), objects, body.initiative());
    }

    /**
     * Replaces position, size, label, owner and layer of one object. The object's current layer
     * and its target layer must both be unlocked and must accept its kind.
     */
    public static WorkspaceDtos.MapBody updateObject(
            WorkspaceDtos.MapBody body, java.util.UUID objectId, java.util.UUID targetLayerId,
            int requestedX, int requestedY, int requestedWidth, int requestedHeight,
            String label, java.util.UUID memberId) {
        Objects.requireNonNull(body, "body");
        // The first object with the id supplies the current state, but every object with that id
        // is replaced by the result below.
        WorkspaceDtos.MapObject current = body.objects().stream()
                .filter(object -> object.id().equals(objectId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map object was not found."));
        requireEditableLayer(body, current.layerId());
        WorkspaceDtos.MapLayer target = requireEditableLayer(body, targetLayerId);
        requireCompatibleLayer(current.kind(), target);
        if (current.kind() != WorkspaceDtos.MapObjectKind.TOKEN && memberId != null) {
            throw new IllegalArgumentException("Only map tokens can have an owner.");
        }
        // The same clamping as addObject. Fog rectangles are then checked for zero size after
        // clamping, so a negative request also fails.
        int width = Math.min(Math.max(requestedWidth, 0), body.width());
        int height = Math.min(Math.max(requestedHeight, 0), body.height());
        if (current.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT && (width == 0 || height == 0)) {
            throw new IllegalArgumentException("Fog rectangles require non-zero dimensions.");
        }
        int x = clamp(requestedX, 0, body.width() - width);
        int y = clamp(requestedY, 0, body.height() - height);
        List<WorkspaceDtos.MapPoint> points = current.points();
        // Points shift only when the clamped position changes; a size change alone leaves them as
        // they are.
        if (!points.isEmpty() && (x != current.x() || y != current.y())) {
            int dx = x - current.x();
            int dy = y - current.y();
            var moved = new java.util.ArrayList<WorkspaceDtos.MapPoint>(points.size());
            for (WorkspaceDtos.MapPoint point : points) {
                int pointX = point.x() + dx;
                int pointY = point.y() + dy;
                // Bounds are inclusive of the map's width and height, so a point exactly on the
                // right or bottom edge is allowed.
                if (pointX < 0 || pointY < 0 || pointX > body.width()
                        || pointY > body.height()) {
                    throw new IllegalArgumentException("Object geometry would leave the map bounds.");
                }
                moved.add(new WorkspaceDtos.MapPoint(pointX, pointY));
            }
            points = List.copyOf(moved);
        }
        WorkspaceDtos.MapObject updated = new WorkspaceDtos.MapObject(
                current.id(), target.id(), current.kind(), x, y, width, height,
                label == null ? "" : label,
                current.kind() == WorkspaceDtos.MapObjectKind.TOKEN ? memberId : null, points);
        var objects = body.objects().stream()
                .map(object -> object.id().equals(objectId) ? updated : object)
                .toList();
        return copy(body, body.layers(), objects, body.initiative());
    }

    /**
     * Deletes one object, sending tokens through removeToken so their initiative entry is removed
     * too.
     */
    public static WorkspaceDtos.MapBody removeObject(
            WorkspaceDtos.MapBody body, java.util.UUID objectId) {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapObject object = body.objects().stream()
                .filter(candidate -> candidate.id().equals(objectId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map object was not found."));
        // The lock check for tokens happens inside removeToken.
        if (object.kind() == WorkspaceDtos.MapObjectKind.TOKEN) {
            return removeToken(body, objectId);
        }
        requireEditableLayer(body, object.layerId());
        return copy(body,
                body.layers(),
                body.objects().stream()
                        .filter(candidate -> !candidate.id().equals(objectId))
                        .toList(),
                body.initiative());
    }

    /** Sets the member that owns a token. */
    public static WorkspaceDtos.MapBody assignTokenOwner(
            WorkspaceDtos.MapBody body, java.util.UUID tokenId, java.util.UUID memberId) {
        // A null memberId is stored as given, which clears the owner.
        Objects.requireNonNull(body, "body");
        var updated = new java.util.ArrayList<WorkspaceDtos.MapObject>(body.objects().size());
        boolean changed = false;
        // Each object with the id is updated. The kind and lock checks run only on matching
        // objects.
        for (WorkspaceDtos.MapObject object : body.objects()) {
            if (!object.id().equals(tokenId)) {
                updated.add(object);
                continue;
            }
            if (object.kind() != WorkspaceDtos.MapObjectKind.TOKEN) {
                throw new IllegalArgumentException("Only map tokens can have an owner.");
            }
            requireEditableLayer(body, object.layerId());
            updated.add(new WorkspaceDtos.MapObject(
                    object.id(), object.layerId(), object.kind(), object.x(), object.y(),
                    object.width(), object.height(), object.label(), memberId, object.points()));
            changed = true;
        }
        if (!changed) {
            throw new IllegalArgumentException("Map token was not found.");
        }
        return copy(body, body.layers(), updated, body.initiative());
    }

    /** Removes a token and its initiative entry, keeping one entry active if any remain. */
    public static WorkspaceDtos.MapBody removeToken(
            WorkspaceDtos.MapBody body, java.util.UUID tokenId) {
        Objects.requireNonNull(body, "body");
        // The match requires the TOKEN kind, so a non-token id is reported as "Map token was not
        // found."
        WorkspaceDtos.MapObject token = body.objects().stream()
                .filter(object -> object.id().equals(tokenId)
                        && object.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map token was not found."));
        requireEditableLayer(body, token.layerId());
        List<WorkspaceDtos.MapObject> objects = body.objects().stream()
                .filter(object -> !object.id().equals(tokenId))
                .toList();
        // The remaining entries are sorted by position and renumbered from 0, which closes the gap
        // left by the removed token.
        var remaining = body.initiative().stream()
                .filter(entry -> !entry.tokenId().equals(tokenId))
                .sorted(java.util.Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        var reindexed = new java.util.ArrayList<WorkspaceDtos.MapInitiativeEntry>(remaining.size());
        for (int index = 0; index < remaining.size(); index++) {
            var entry = remaining.get(index);
            reindexed.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), index, entry.active()));
        }
        // The first entry becomes active whenever none is left active, including when none was
        // active before. For A0, B1 active, C2, removing B gives A0 active, C1.
        if (!reindexed.isEmpty()
                && reindexed.stream().noneMatch(WorkspaceDtos.MapInitiativeEntry::active)) {
            var first = reindexed.get(0);
            reindexed.set(0, new WorkspaceDtos.MapInitiativeEntry(
                    first.tokenId(), first.position(), true));
        }
        return copy(body, body.layers(), objects, reindexed);
    }

    /**
     * Reveals a square centred on the pointer, one grid cell wide but at least 8 px. With a 50 px
     * cell at (200,200) the square runs from (175,175) with size 50.
     */
    public static WorkspaceDtos.MapBody revealAt(
            WorkspaceDtos.MapBody body, int pointerX, int pointerY) {
        int size = Math.max(8, body.grid().sizePx());
        // Integer division rounds half-sizes down, so an odd size such as 51 is offset by 25.
        return revealArea(body, pointerX - size / 2, pointerY - size / 2, size, size);
    }

    /**
     * Cuts the given rectangle out of every overlapping fog object. Non-fog objects and fog that
     * does not overlap are kept as they are.
     */
    public static WorkspaceDtos.MapBody revealArea(
            WorkspaceDtos.MapBody body, int originX, int originY, int width, int height) {
        Objects.requireNonNull(body, "body");
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Reveal area requires non-zero dimensions.");
        }
        // The area is clipped to the map. With originX -20, width 50 on a 1000-wide map it runs
        // from 0 to 30.
        int revealX = clamp(originX, 0, body.width());
        int revealY = clamp(originY, 0, body.height());
        // The sums are done in long so that a large origin plus width cannot overflow int before
        // being clamped.
        int revealRight = (int) Math.min(Math.max((long) originX + width, 0), body.width());
        int revealBottom = (int) Math.min(Math.max((long) originY + height, 0), body.height());
        // An area lying wholly outside the map clips to zero size. For example, originX -100 with
        // width 50 gives right 0, which is not greater than revealX 0.
        if (revealRight <= revealX || revealBottom <= revealY) {
            throw new IllegalArgumentException("Reveal area is outside the map bounds.");
        }

        var objects = new java.util.ArrayList<WorkspaceDtos.MapObject>();
        for (WorkspaceDtos.MapObject object : body.objects()) {
            if (object.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT
                    && rectanglesOverlap(object.x(), object.y(), object.x() + object.width(),
                            object.y() + object.height(), revealX, revealY, revealRight,
                            revealBottom)) {
                // Only fog that is actually cut needs an unlocked layer, so locked fog elsewhere
                // does not block a reveal. The layer's kind is not checked.
                requireEditableLayer(body, object.layerId());
                // The original rectangle is dropped and replaced by up to four strips with new
                // ids.
                addRectangleRemainders(objects, object, revealX, revealY, revealRight, revealBottom);
            } else if (object.kind() == WorkspaceDtos.MapObjectKind.FOG_POLYGON
                    && polygonBoundsOverlap(object.points(), revealX, revealY, revealRight,
                            revealBottom)) {
                requireEditableLayer(body, object.layerId());
                List<WorkspaceDtos.MapObject> fragments = subtractRectangleFromPolygon(
                        object, revealX, revealY, revealRight, revealBottom);
                // A null result means the polygon could not be split into valid fragments, so it
                // is kept uncut.
                if (fragments == null) {
                    objects.add(object);
                } else {
                    objects.addAll(fragments);
                }
            } else {
                objects.add(object);
            }
        }
        // The limit is checked after all splitting, since each rectangle can become four and each
        // polygon up to four fragments.
        if (objects.size() > 2000) {
            throw new IllegalStateException("That reveal would exceed the map object limit.");
        }
        return copy(body, body.layers(), objects, body.initiative());
    }

    public static WorkspaceDtos.MapBody advanceInitiative(WorkspaceDtos.MapBody body) {
        return stepInitiative(body, 1);
    }

    public static WorkspaceDtos.MapBody retreatInitiative(WorkspaceDtos.MapBody body) {
        return stepInitiative(body, -1);
    }

    /** Moves the active entry one place up or down in the initiative order. */
    public static WorkspaceDtos.MapBody moveActiveInitiative(
            WorkspaceDtos.MapBody body, int delta) {
        // The active entry keeps its active flag and swaps places with its neighbour. For A0
        // active, B1, C2 with delta 1 the result is B0, A1 active, C2.
        Objects.requireNonNull(body, "body");
        if (delta != -1 && delta != 1) {
            throw new IllegalArgumentException("initiative direction must be -1 or 1");
        }
        var ordered = new java.util.ArrayList<>(body.initiative().stream()
                .sorted(java.util.Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList());
        // If several entries are active, the last one in position order is the one moved.
        int active = -1;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).active()) {
                active = i;
            }
        }
        // Without an active entry, or when already at the top or bottom, the same body is returned
        // unchanged.
        if (active < 0) {
            return body;
        }
        int target = active + delta;
        if (target < 0 || target >= ordered.size()) {
            return body;
        }
        ordered.add(target, ordered.remove(active));
        var reordered = new java.util.ArrayList<WorkspaceDtos.MapInitiativeEntry>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            var entry = ordered.get(i);
            reordered.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), i, entry.active()));
        }
        return copy(body, body.layers(), body.objects(), reordered);
    }

    /**
     * Moves the active mark to the next or previous entry in position order, wrapping around.
     * Other fields and the list order are unchanged.
     */
    private static WorkspaceDtos.MapBody stepInitiative(
            WorkspaceDtos.MapBody body, int delta) {
        Objects.requireNonNull(body, "body");
        if (body.initiative().isEmpty()) {
            return body;
        }
        List<WorkspaceDtos.MapInitiativeEntry> ordered = body.initiative().stream()
                .sorted(java.util.Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        int current = -1;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).active()) {
                current = i;
            }
        }
        // With no active entry, forward starts at the first and backward at the last. Otherwise
        // floorMod wraps: with 3 entries, index 2 plus 1 gives 0, and index 0 minus 1 gives 2.
        int next = current < 0
                ? (delta > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(current + delta, ordered.size());
        java.util.UUID activeToken = ordered.get(next).tokenId();
        // Entries are marked by token id, so every entry for that token becomes active and all
        // others inactive.
        List<WorkspaceDtos.MapInitiativeEntry> updated = body.initiative().stream()
                .map(entry -> new WorkspaceDtos.MapInitiativeEntry(
                        entry.tokenId(), entry.position(), entry.tokenId().equals(activeToken)))
                .toList();
        return copy(body, body.layers(), body.objects(), updated);
    }

    /**
     * Appends a token after the highest existing position; the token's layer lock is not checked.
     */
    public static WorkspaceDtos.MapBody addTokenToInitiative(
            WorkspaceDtos.MapBody body, java.util.UUID tokenId) {
        Objects.requireNonNull(body, "body");
        if (body.objects().stream().noneMatch(object -> object.id().equals(tokenId)
                && object.kind() == WorkspaceDtos.MapObjectKind.TOKEN)) {
            throw new IllegalArgumentException("Initiative requires a map token.");
        }
        // A token already in initiative leaves the body unchanged, which keeps token ids unique in
        // the list.
        if (body.initiative().stream().anyMatch(entry -> entry.tokenId().equals(tokenId))) {
            return body;
        }
        List<WorkspaceDtos.MapInitiativeEntry> updated = new java.util.ArrayList<>(body.initiative());
        // The new position is max + 1 even when positions have gaps: positions 0, 1 and 4 give 5,
        // and an empty list gives 0.
        int position = updated.stream()
                .mapToInt(WorkspaceDtos.MapInitiativeEntry::position)
                .max()
                .orElse(-1) + 1;
        updated.add(new WorkspaceDtos.MapInitiativeEntry(
                tokenId, position, updated.isEmpty()));
        return copy(body, body.layers(), body.objects(), updated);
    }

    public static WorkspaceDtos.MapBody removeTokenFromInitiative(
            WorkspaceDtos.MapBody body, java.util.UUID tokenId) {
        Objects.requireNonNull(body, "body");
        if (body.initiative().stream().noneMatch(entry -> entry.tokenId().equals(tokenId))) {
            return body;
        }
        // This is read before filtering, because only then is the removed entry's active flag
        // still visible.
        boolean removedActive = body.initiative().stream()
                .anyMatch(entry -> entry.tokenId().equals(tokenId) && entry.active());
        List<WorkspaceDtos.MapInitiativeEntry> ordered = body.initiative().stream()
                .filter(entry -> !entry.tokenId().equals(tokenId))
                .sorted(java.util.Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        var reindexed = new java.util.ArrayList<WorkspaceDtos.MapInitiativeEntry>(ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            WorkspaceDtos.MapInitiativeEntry entry = ordered.get(i);
            reindexed.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(),
                    i,
                    entry.active() || (removedActive && i == 0)));
        }
        return copy(body, body.layers(), body.objects(), reindexed);
    }

    /**
     * Marks exactly the entries of the given token as active. Positions and order are unchanged.
     */
    public static WorkspaceDtos.MapBody setActiveInitiative(
            WorkspaceDtos.MapBody body, java.util.UUID tokenId) {
        Objects.requireNonNull(body, "body");
        if (body.initiative().stream().noneMatch(entry -> entry.tokenId().equals(tokenId))) {
            throw new IllegalArgumentException("That token is not in initiative.");
        }
        List<WorkspaceDtos.MapInitiativeEntry> updated = body.initiative().stream()
                .map(entry -> new WorkspaceDtos.MapInitiativeEntry(
                        entry.tokenId(), entry.position(), entry.tokenId().equals(tokenId)))
                .toList();
        return copy(body, body.layers(), body.objects(), updated);
    }

    /** Builds initiative from token layer order, top-to-bottom, then left-to-right. */
    public static WorkspaceDtos.MapBody startEncounter(WorkspaceDtos.MapBody body) {
        // Replaces any existing initiative with one entry per token, the first entry active.
        // Positions run from 0 in sorted order.
        Objects.requireNonNull(body, "body");
        var layerPositions = new java.util.HashMap<java.util.UUID, Integer>();
        body.layers().forEach(layer -> layerPositions.put(layer.id(), layer.position()));
        // Tokens sort by layer position, then top-to-bottom, then left-to-right, with label and id
        // string as the final tie-breakers. A token whose layer id is absent from layers makes the
        // unboxing of the map lookup throw NullPointerException.
        var tokens = body.objects().stream()
                .filter(object -> object.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
                .sorted(java.util.Comparator
                        .comparingInt((WorkspaceDtos.MapObject object) ->
                                layerPositions.get(object.layerId()))
                        .thenComparingInt(WorkspaceDtos.MapObject::y)
                        .thenComparingInt(WorkspaceDtos.MapObject::x)
                        .thenComparing(WorkspaceDtos.MapObject::label)
                        .thenComparing(object -> object.id().toString()))
                .toList();
        if (tokens.size() > 1000) {
            throw new IllegalStateException("Encounter initiative cannot exceed 1,000 tokens.");
        }
        var entries = new java.util.ArrayList<WorkspaceDtos.MapInitiativeEntry>(tokens.size());
        for (int index = 0; index < tokens.size(); index++) {
            entries.add(new WorkspaceDtos.MapInitiativeEntry(
                    tokens.get(index).id(), index, index == 0));
        }
        return copy(body, body.layers(), body.objects(), entries);
    }

    /** Clears the initiative while keeping layers and objects. */
    public static WorkspaceDtos.MapBody endEncounter(WorkspaceDtos.MapBody body) {
        Objects.requireNonNull(body, "body");
        return copy(body, body.layers(), body.objects(), List.of());
    }

    /**
     * Holds the same layer-kind rules as addObject, used here for an object moving to another
     * layer. Lock state is checked separately by the caller through requireEditableLayer.
     */
    private static void requireCompatibleLayer(
            WorkspaceDtos.MapObjectKind kind, WorkspaceDtos.MapLayer layer) {
        if ((kind == WorkspaceDtos.MapObjectKind.FOG_RECT
                || kind == WorkspaceDtos.MapObjectKind.FOG_POLYGON)
                && layer.kind() != WorkspaceDtos.MapLayerKind.FOG) {
            throw new IllegalArgumentException("Fog objects require an unlocked fog layer.");
        }
        if (kind == WorkspaceDtos.MapObjectKind.TOKEN && layer.kind()
                != WorkspaceDtos.MapLayerKind.TOKENS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM) {
            throw new IllegalArgumentException("Tokens require an unlocked token or GM layer.");
        }
        if ((kind == WorkspaceDtos.MapObjectKind.PIN
                || kind == WorkspaceDtos.MapObjectKind.LABEL
                || kind == WorkspaceDtos.MapObjectKind.ANNOTATION)
                && layer.kind() != WorkspaceDtos.MapLayerKind.ANNOTATIONS
                && layer.kind() != WorkspaceDtos.MapLayerKind.GM) {
            throw new IllegalArgumentException("Annotations require an unlocked annotation or GM layer.");
        }
    }

    /**
     * Treats rectangles as half-open, so shared edges do not count as overlap. For (0,0)-(10,10)
     * and (10,0)-(20,10), 10 > 10 fails and the result is false.
     */
    private static boolean rectanglesOverlap(
            int firstX, int firstY, int firstRight, int firstBottom,
            int secondX, int secondY, int secondRight, int secondBottom) {
        return firstX < secondRight && firstRight > secondX
                && firstY < secondBottom && firstBottom > secondY;
    }

    /** Splits a fog rectangle into the strips above, below, left and right of the revealed area. */
    private static void addRectangleRemainders(
            List<WorkspaceDtos.MapObject> output,
            WorkspaceDtos.MapObject original,
            int revealX, int revealY, int revealRight, int revealBottom) {
        // Precondition: the fog rectangle and the reveal overlap, so the intersection computed
        // here is non-empty.
        int originalRight = original.x() + original.width();
        int originalBottom = original.y() + original.height();
        int intersectRight = Math.min(originalRight, revealRight);
        int intersectBottom = Math.min(originalBottom, revealBottom);
        int intersectX = Math.max(original.x(), revealX);
        int intersectY = Math.max(original.y(), revealY);
        // The top and bottom strips span the full width, and the left and right strips fill only
        // the band between them, so no two strips overlap. For fog (0,0,100,100) with a reveal
        // from (40,40) to (60,60), this gives (0,0,100,40), (0,60,100,40), (0,40,40,20) and
        // (60,40,40,20).
        addFogRectangle(output, original, original.x(), original.y(),
                original.width(), intersectY - original.y());
        addFogRectangle(output, original, original.x(), intersectBottom,
                original.width(), originalBottom - intersectBottom);
        addFogRectangle(output, original, original.x(), intersectY,
                intersectX - original.x(), intersectBottom - intersectY);
        addFogRectangle(output, original, intersectRight, intersectY,
                originalRight - intersectRight, intersectBottom - intersectY);
    }

    private static void addFogRectangle(
            List<WorkspaceDtos.MapObject> output,
            WorkspaceDtos.MapObject original,
            int x, int y, int width, int height) {
        // Strips of zero or negative size occur when the reveal reaches a fog edge, and they are
        // skipped.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Each strip gets a fresh id and no owner, and keeps the original's layer and label.
        output.add(new WorkspaceDtos.MapObject(UuidV7.next(), original.layerId(),
                WorkspaceDtos.MapObjectKind.FOG_RECT, x, y, width, height,
                original.label(), null, List.of()));
    }

    /**
     * Compares only the polygon's bounding box, so a polygon can pass here while its actual shape
     * misses the area.
     */
    private static boolean polygonBoundsOverlap(
            List<WorkspaceDtos.MapPoint> points,
            int revealX, int revealY, int revealRight, int revealBottom) {
        // An empty point list gives the box (0,0)-(0,0). It never passes the strict comparison
        // against an area starting at 0 or more.
        int minX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).min().orElse(0);
        int maxX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).max().orElse(0);
        int minY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).min().orElse(0);
        int maxY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).max().orElse(0);
        return rectanglesOverlap(minX, minY, maxX, maxY,
                revealX, revealY, revealRight, revealBottom);
    }

    /** Returns null when the polygon cannot be split into valid fragments. */
    private static List<WorkspaceDtos.MapObject> subtractRectangleFromPolygon(
            WorkspaceDtos.MapObject original,
            int revealX, int revealY, int revealRight, int revealBottom) {
        // Splits the polygon into the part above the reveal, the part below it, and the left and
        // right parts of the band in between. The part inside the reveal is discarded.
        var top = clip(original.points(), 'y', revealY, true);
        var bottom = clip(original.points(), 'y', revealBottom, false);
        var middle = clip(clip(original.points(), 'y', revealY, false), 'y', revealBottom, true);
        var left = clip(middle, 'x', revealX, true);
        var right = clip(middle, 'x', revealRight, false);
        var output = new java.util.ArrayList<WorkspaceDtos.MapObject>();
        // Each fragment either passes all checks or the whole split is abandoned, so a polygon is
        // never partially cut.
        for (var candidate : List.of(top, bottom, left, right)) {
            var cleaned = distinctPolygon(candidate);
            if (cleaned == null) {
                return null;
            }
            if (cleaned.isEmpty()) {
                continue;
            }
            // A non-empty fragment with fewer than 3 vertices is degenerate. A fragment with more
            // than 200 vertices is over the vertex limit used here.
            if (cleaned.size() < 3 || cleaned.size() > 200) {
                return null;
            }
            // A fragment's x and y are its points' minimum corner, and its width and height are
            // stored as 0.
            int x = cleaned.stream().mapToInt(WorkspaceDtos.MapPoint::x).min().orElse(0);
            int y = cleaned.stream().mapToInt(WorkspaceDtos.MapPoint::y).min().orElse(0);
            output.add(new WorkspaceDtos.MapObject(UuidV7.next(), original.layerId(),
                    WorkspaceDtos.MapObjectKind.FOG_POLYGON, x, y, 0, 0, original.label(),
                    null, cleaned));
        }
        return output;
    }

    /** Clips a polygon against one axis-aligned border, keeping the side chosen by keepLower. */
    private static List<WorkspaceDtos.MapPoint> clip(
            List<WorkspaceDtos.MapPoint> points, char axis, int border, boolean keepLower) {
        // Clips against a single edge in the Sutherland-Hodgman manner. Starting from the last
        // vertex closes the ring, so the edge from last to first is processed too.
        if (points.isEmpty()) {
            return List.of();
        }
        var output = new java.util.ArrayList<WorkspaceDtos.MapPoint>();
        var previous = points.get(points.size() - 1);
        boolean previousInside = inside(previous, axis, border, keepLower);
        for (var point : points) {
            boolean currentInside = inside(point, axis, border, keepLower);
            // A crossing edge adds its intersection with the border. A vertex on the border counts
            // as inside, which can add the same point twice in a row.
            if (currentInside != previousInside) {
                output.add(intersection(previous, point, axis, border));
            }
            if (currentInside) {
                output.add(point);
            }
            previous = point;
            previousInside = currentInside;
        }
        return output;
    }

    private static boolean inside(
            WorkspaceDtos.MapPoint point, char axis, int border, boolean keepLower) {
        int value = axis == 'x' ? point.x() : point.y();
        // Both sides are inclusive, so a point exactly on the border is kept by both the lower and
        // the upper clip.
        return keepLower ? value <= border : value >= border;
    }

    private static WorkspaceDtos.MapPoint intersection(
            WorkspaceDtos.MapPoint first, WorkspaceDtos.MapPoint second, char axis, int border) {
        // The caller only passes points on opposite sides of the border, so their coordinates on
        // this axis differ and the division is never by zero.
        double ratio = axis == 'x'
                ? (double) (border - first.x()) / (second.x() - first.x())
                : (double) (border - first.y()) / (second.y() - first.y());
        // The other coordinate is interpolated and rounded. From (0,0) to (10,20) at y = 5, the
        // ratio is 0.25 and x = round(2.5) = 3, giving (3,5).
        int x = axis == 'x'
                ? border
                : (int) Math.round(first.x() + ratio * (second.x() - first.x()));
        int y = axis == 'y'
                ? border
                : (int) Math.round(first.y() + ratio * (second.y() - first.y()));
        return new WorkspaceDtos.MapPoint(x, y);
    }

    /**
     * Returns the vertices with consecutive duplicates removed, such as those produced when
     * clipping at a vertex on the border, or null when a vertex repeats elsewhere. Empty input
     * yields an empty list, which the caller skips.
     */
    private static List<WorkspaceDtos.MapPoint> distinctPolygon(
            List<WorkspaceDtos.MapPoint> points) {
        var output = new java.util.ArrayList<WorkspaceDtos.MapPoint>();
        for (WorkspaceDtos.MapPoint point : points) {
            if (!output.isEmpty() && output.get(output.size() - 1).equals(point)) {
                continue;
            }
            if (output.contains(point)) {
                return null;
            }
            output.add(point);
        }
        if (output.size() > 1 && output.get(0).equals(output.get(output.size() - 1))) {
            output.remove(output.size() - 1);
        }
        return List.copyOf(output);
    }

    /** Tests whether a fog object covers a point; polygons use ray casting. */
    private static boolean isFogAt(
            WorkspaceDtos.MapBody body, WorkspaceDtos.MapObject object, int x, int y) {
        // A fog object on a missing or locked layer makes requireEditableLayer throw instead of
        // producing an answer.
        if (object.kind() != WorkspaceDtos.MapObjectKind.FOG_RECT
                && object.kind() != WorkspaceDtos.MapObjectKind.FOG_POLYGON) {
            return false;
        }
        requireEditableLayer(body, object.layerId());
        if (object.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT) {
            // Rectangle edges count as covered on all four sides.
            return x >= object.x() && x <= object.x() + object.width()
                    && y >= object.y() && y <= object.y() + object.height();
        }
        boolean inside = false;
        List<WorkspaceDtos.MapPoint> points = object.points();
        // The even-odd rule: each polygon edge that crosses the horizontal line through the point
        // to its right flips the result, so an odd count means inside.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            WorkspaceDtos.MapPoint first = points.get(i);
            WorkspaceDtos.MapPoint second = points.get(j);
            // Counting an edge only when its end points lie on different sides of y keeps the
            // division below from ever being by zero.
            boolean crosses = (first.y() > y) != (second.y() > y);
            if (crosses && x < (double) (second.x() - first.x()) * (y - first.y())
                    / (second.y() - first.y()) + first.x()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Returns the first layer with the id. A missing layer raises IllegalArgumentException and a
     * locked one IllegalStateException, so callers can tell the two cases apart.
     */
    private static WorkspaceDtos.MapLayer requireEditableLayer(
            WorkspaceDtos.MapBody body, java.util.UUID layerId) {
        WorkspaceDtos.MapLayer layer = body.layers().stream()
                .filter(candidate -> candidate.id().equals(layerId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map layer was not found."));
        if (layer.locked()) {
            throw new IllegalStateException("The map layer is locked.");
        }
        return layer;
    }

    /**
     * Every edit builds its result through here. Only layers, objects and initiative change, and
     * everything else is taken from the given body.
     */
    private static WorkspaceDtos.MapBody copy(
            WorkspaceDtos.MapBody body,
            List<WorkspaceDtos.MapLayer> layers,
            List<WorkspaceDtos.MapObject> objects,
            List<WorkspaceDtos.MapInitiativeEntry> initiative) {
        return new WorkspaceDtos.MapBody(
                body.uploadId(), body.width(), body.height(), body.grid(),
                layers, objects, initiative, body.systemData());
    }

    /**
     * When max is below min the result is max. The callers size their ranges so that max is not
     * negative.
     */
    private static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    private static double clamp(double value, double min, double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * These bound both the zoom request in zoomAt and the check in the Viewport constructor.
     */
    public static final double MIN_ZOOM = 1.0;
    public static final double MAX_ZOOM = 4.0;

    /**
     * The constructor rejects NaN, infinite and negative values and a null label, so a bad grid
     * setting fails here in measure.
     */
    public record Measurement(double cells, double units, String label) {
        public Measurement {
            if (!Double.isFinite(cells) || cells < 0
                    || !Double.isFinite(units) || units < 0) {
                throw new IllegalArgumentException(
                        "measurement must be finite and non-negative");
            }
            label = Objects.requireNonNull(label, "label");
        }
    }

    /** View state whose zoom and pan are validated on construction. */
    public record Viewport(double zoom, double panX, double panY) {
        /**
         * A negative pan is rejected rather than clamped, so callers floor their pan values at 0
         * before building a Viewport.
         */
        public Viewport {
            if (!Double.isFinite(zoom) || zoom < MIN_ZOOM || zoom > MAX_ZOOM
                    || !Double.isFinite(panX) || panX < 0
                    || !Double.isFinite(panY) || panY < 0) {
                throw new IllegalArgumentException("map viewport is invalid");
            }
        }

        /**
         * Starts at the minimum zoom with the map's top-left corner at the view origin.
         */
        public static Viewport initial() {
            return new Viewport(MIN_ZOOM, 0, 0);
        }
    }
}
