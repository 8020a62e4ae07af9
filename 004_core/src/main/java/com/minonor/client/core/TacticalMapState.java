package com.minonor.client.core;

import com.minonor.protocol.WorkspaceDtos;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/**
 * Pure coordinate, layer, fog, and initiative rules for the tactical battle map.
 */
public final class TacticalMapState {
    public static final double MIN_ZOOM = 1.0;
    public static final double MAX_ZOOM = 4.0;

    private TacticalMapState() {}

    /** Zoom factor and panning offset in source-image pixels. */
    public record Viewport(double zoom, double panX, double panY) {
        public Viewport {
            if (!Double.isFinite(zoom) || zoom < MIN_ZOOM || zoom > MAX_ZOOM
                    || !Double.isFinite(panX) || panX < 0
                    || !Double.isFinite(panY) || panY < 0) {
                throw new IllegalArgumentException("map viewport is invalid");
            }
        }

        public static Viewport initial() {
            return new Viewport(MIN_ZOOM, 0.0, 0.0);
        }
    }

    /** Ruler result in grid cells, map units, and a human-readable label. */
    public record Measurement(double cells, double units, String label) {
        public Measurement {
            if (!Double.isFinite(cells) || cells < 0
                    || !Double.isFinite(units) || units < 0) {
                throw new IllegalArgumentException("measurement must be finite and non-negative");
            }
            label = Objects.requireNonNull(label, "label");
        }
    }

    public static Measurement measure(WorkspaceDtos.MapBody body, int startX, int startY,
            int endX, int endY) {
        Objects.requireNonNull(body, "body");
        double pixels = Math.hypot((double) endX - startX, (double) endY - startY);
        double cells = pixels / body.grid().sizePx();
        double units = cells * body.grid().unitsPerCell();
        String label = String.format(Locale.ROOT, "%.1f %s", units, body.grid().unitLabel());
        return new Measurement(cells, units, label);
    }

    /** Return the earliest unlocked layer of the requested kind. */
    public static WorkspaceDtos.MapLayer firstEditableLayer(WorkspaceDtos.MapBody body,
            WorkspaceDtos.MapLayerKind kind) {
        return body.layers().stream()
                .filter(layer -> layer.kind() == kind && !layer.locked())
                .min(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .orElseThrow(() -> new IllegalStateException("No unlocked "
                        + kind.name().toLowerCase(Locale.ROOT) + " layer is available."));
    }

    /** Add one layer at the end of the stack. */
    public static WorkspaceDtos.MapBody addLayer(WorkspaceDtos.MapBody body, UUID id, String name,
            WorkspaceDtos.MapLayerKind kind, boolean visibleToPlayers) {
        Objects.requireNonNull(body, "body");
        Objects.requireNonNull(kind, "kind");
        List<WorkspaceDtos.MapLayer> layers = new ArrayList<>(body.layers());
        layers.add(new WorkspaceDtos.MapLayer(id, name, kind, layers.size(), visibleToPlayers, false));
        return copy(body, layers, body.objects(), body.initiative());
    }

    /**
     * Update one layer's commonly-shared editable metadata without changing its
     * identity, kind, or stack position.
     */
    public static WorkspaceDtos.MapBody updateLayer(WorkspaceDtos.MapBody body, UUID layerId,
            String name, boolean visibleToPlayers, boolean locked) {
        Objects.requireNonNull(body, "body");
        List<WorkspaceDtos.MapLayer> layers = new ArrayList<>(body.layers().size());
        boolean found = false;
        for (WorkspaceDtos.MapLayer layer : body.layers()) {
            if (!layer.id().equals(layerId)) {
                layers.add(layer);
                continue;
            }
            layers.add(new WorkspaceDtos.MapLayer(layer.id(), name, layer.kind(), layer.position(),
                    visibleToPlayers, locked));
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        return copy(body, layers, body.objects(), body.initiative());
    }

    /**
     * Swap a layer with an adjacent layer and renumber every position, leaving the
     * original body unchanged. Boundary directions are no-ops that return the
     * original instance.
     */
    public static WorkspaceDtos.MapBody moveLayer(WorkspaceDtos.MapBody body, UUID layerId,
            int direction) {
        Objects.requireNonNull(body, "body");
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("Layer direction must be -1 or 1.");
        }
        List<WorkspaceDtos.MapLayer> ordered = body.layers().stream()
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .toList();
        int current = -1;
        for (int index = 0; index < ordered.size(); index++) {
            if (ordered.get(index).id().equals(layerId)) {
                current = index;
            }
        }
        if (current < 0) {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        int target = current + direction;
        if (target < 0 || target >= ordered.size()) {
            return body;
        }
        List<WorkspaceDtos.MapLayer> reordered = new ArrayList<>(ordered);
        WorkspaceDtos.MapLayer moved = reordered.remove(current);
        reordered.add(target, moved);
        List<WorkspaceDtos.MapLayer> normalized = new ArrayList<>(reordered.size());
        for (int index = 0; index < reordered.size(); index++) {
            WorkspaceDtos.MapLayer layer = reordered.get(index);
            normalized.add(new WorkspaceDtos.MapLayer(layer.id(), layer.name(), layer.kind(),
                    index, layer.visibleToPlayers(), layer.locked()));
        }
        return copy(body, normalized, body.objects(), body.initiative());
    }

    /** Remove an empty non-final layer and renumber the remaining stack. */
    public static WorkspaceDtos.MapBody removeLayer(WorkspaceDtos.MapBody body, UUID layerId) {
        Objects.requireNonNull(body, "body");
        if (body.layers().size() == 1) {
            throw new IllegalStateException("A map must retain at least one layer.");
        }
        if (body.objects().stream().anyMatch(item -> item.layerId().equals(layerId))) {
            throw new IllegalStateException("Move or remove every object on this layer first.");
        }
        List<WorkspaceDtos.MapLayer> remaining = body.layers().stream()
                .filter(layer -> !layer.id().equals(layerId))
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapLayer::position))
                .toList();
        if (remaining.size() == body.layers().size()) {
            throw new IllegalArgumentException("Map layer was not found.");
        }
        List<WorkspaceDtos.MapLayer> normalized = new ArrayList<>(remaining.size());
        for (int index = 0; index < remaining.size(); index++) {
            WorkspaceDtos.MapLayer layer = remaining.get(index);
            normalized.add(new WorkspaceDtos.MapLayer(layer.id(), layer.name(), layer.kind(), index,
                    layer.visibleToPlayers(), layer.locked()));
        }
        return copy(body, normalized, body.objects(), body.initiative());
    }

    /** The uniform view-to-image scale that makes the entire map visible. */
    public static double fitScale(WorkspaceDtos.MapBody body, double viewWidth,
            double viewHeight) {
        Objects.requireNonNull(body, "body");
        if (!Double.isFinite(viewWidth) || viewWidth <= 0
                || !Double.isFinite(viewHeight) || viewHeight <= 0) {
            throw new IllegalArgumentException("map viewport dimensions are invalid");
        }
        return Math.min(viewWidth / body.width(), viewHeight / body.height());
    }

    /** Zoom around {@code focusMapX/Y}, keeping that map coordinate stationary. */
    public static Viewport zoomAt(WorkspaceDtos.MapBody body, Viewport viewport, double viewWidth,
            double viewHeight, double requestedZoom, double focusMapX, double focusMapY) {
        Objects.requireNonNull(viewport, "viewport");
        double zoom = Math.min(MAX_ZOOM, Math.max(MIN_ZOOM, requestedZoom));
        double fit = fitScale(body, viewWidth, viewHeight);
        double focusViewX = (focusMapX - viewport.panX()) * fit * viewport.zoom();
        double focusViewY = (focusMapY - viewport.panY()) * fit * viewport.zoom();
        Viewport proposed = new Viewport(
                zoom,
                Math.max(0.0, focusMapX - focusViewX / (fit * zoom)),
                Math.max(0.0, focusMapY - focusViewY / (fit * zoom)));
        return clampViewport(body, proposed, viewWidth, viewHeight);
    }

    /** Pan by a delta expressed in map-image pixels. */
    public static Viewport panBy(WorkspaceDtos.MapBody body, Viewport viewport,
            double viewWidth, double viewHeight, double deltaMapX, double deltaMapY) {
        Objects.requireNonNull(viewport, "viewport");
        if (!Double.isFinite(deltaMapX) || !Double.isFinite(deltaMapY)) {
            throw new IllegalArgumentException("map pan delta is invalid");
        }
        return clampViewport(body, new Viewport(viewport.zoom(),
                Math.max(0.0, viewport.panX() + deltaMapX),
                Math.max(0.0, viewport.panY() + deltaMapY)), viewWidth, viewHeight);
    }

    public static Viewport clampViewport(WorkspaceDtos.MapBody body, Viewport viewport,
            double viewWidth, double viewHeight) {
        Objects.requireNonNull(viewport, "viewport");
        double scale = fitScale(body, viewWidth, viewHeight) * viewport.zoom();
        double visibleWidth = Math.min(body.width(), viewWidth / scale);
        double visibleHeight = Math.min(body.height(), viewHeight / scale);
        double maximumX = Math.max(0.0, body.width() - visibleWidth);
        double maximumY = Math.max(0.0, body.height() - visibleHeight);
        return new Viewport(viewport.zoom(),
                clamp(viewport.panX(), 0.0, maximumX),
                clamp(viewport.panY(), 0.0, maximumY));
    }

    /** Add one object constrained to a compatible, editable layer. */
    public static WorkspaceDtos.MapBody addObject(WorkspaceDtos.MapBody body, UUID id,
            UUID layerId, WorkspaceDtos.MapObjectKind kind, int x, int y, int width, int height,
            String label, UUID memberId, List<WorkspaceDtos.MapPoint> points) {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapLayer layer = requireEditableLayer(body, layerId);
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
        int boundedWidth = Math.min(Math.max(width, 0), body.width());
        int boundedHeight = Math.min(Math.max(height, 0), body.height());
        int boundedX = clamp(x, 0, body.width() - boundedWidth);
        int boundedY = clamp(y, 0, body.height() - boundedHeight);
        WorkspaceDtos.MapObject value = new WorkspaceDtos.MapObject(id, layerId, kind,
                boundedX, boundedY, boundedWidth, boundedHeight, label == null ? "" : label,
                memberId, points == null ? List.of() : points);
        List<WorkspaceDtos.MapObject> objects = new ArrayList<>(body.objects());
        objects.add(value);
        return copy(body, body.layers(), objects, body.initiative());
    }

    public static WorkspaceDtos.MapBody moveObject(WorkspaceDtos.MapBody body, UUID objectId,
            int x, int y) {
        Objects.requireNonNull(body, "body");
        List<WorkspaceDtos.MapObject> objects = new ArrayList<>(body.objects().size());
        boolean found = false;
        for (WorkspaceDtos.MapObject item : body.objects()) {
            if (!item.id().equals(objectId)) {
                objects.add(item);
                continue;
            }
            requireEditableLayer(body, item.layerId());
            int maxX = Math.max(0, body.width() - item.width());
            int maxY = Math.max(0, body.height() - item.height());
            objects.add(new WorkspaceDtos.MapObject(item.id(), item.layerId(), item.kind(),
                    clamp(x, 0, maxX), clamp(y, 0, maxY), item.width(), item.height(),
                    item.label(), item.memberId(), item.points()));
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException("Map object was not found.");
        }
        return copy(body, body.layers(), objects, body.initiative());
    }

    /** Apply a complete GM-editable object metadata edit as one domain transition. */
    public static WorkspaceDtos.MapBody updateObject(WorkspaceDtos.MapBody body, UUID objectId,
            UUID layerId, int x, int y, int width, int height, String label, UUID memberId) {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapObject original = body.objects().stream()
                .filter(item -> item.id().equals(objectId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map object was not found."));
        requireEditableLayer(body, original.layerId());
        WorkspaceDtos.MapLayer target = requireEditableLayer(body, layerId);
        requireCompatibleLayer(original.kind(), target);
        if (original.kind() != WorkspaceDtos.MapObjectKind.TOKEN && memberId != null) {
            throw new IllegalArgumentException("Only map tokens can have an owner.");
        }
        int boundedWidth = Math.min(Math.max(width, 0), body.width());
        int boundedHeight = Math.min(Math.max(height, 0), body.height());
        if (original.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT
                && (boundedWidth == 0 || boundedHeight == 0)) {
            throw new IllegalArgumentException("Fog rectangles require non-zero dimensions.");
        }
        int boundedX = clamp(x, 0, body.width() - boundedWidth);
        int boundedY = clamp(y, 0, body.height() - boundedHeight);
        List<WorkspaceDtos.MapPoint> points = original.points();
        if (!points.isEmpty() && (boundedX != original.x() || boundedY != original.y())) {
            int deltaX = boundedX - original.x();
            int deltaY = boundedY - original.y();
            List<WorkspaceDtos.MapPoint> translated = new ArrayList<>(points.size());
            for (WorkspaceDtos.MapPoint point : points) {
                int nextX = point.x() + deltaX;
                int nextY = point.y() + deltaY;
                if (nextX < 0 || nextX > body.width() || nextY < 0 || nextY > body.height()) {
                    throw new IllegalArgumentException("Object geometry would leave the map bounds.");
                }
                translated.add(new WorkspaceDtos.MapPoint(nextX, nextY));
            }
            points = List.copyOf(translated);
        }
        WorkspaceDtos.MapObject updated = new WorkspaceDtos.MapObject(original.id(), target.id(),
                original.kind(), boundedX, boundedY, boundedWidth, boundedHeight,
                label == null ? "" : label,
                original.kind() == WorkspaceDtos.MapObjectKind.TOKEN ? memberId : null, points);
        List<WorkspaceDtos.MapObject> objects = body.objects().stream()
                .map(item -> item.id().equals(objectId) ? updated : item)
                .toList();
        return copy(body, body.layers(), objects, body.initiative());
    }

    /** Delete one object and any token reference to it from initiative. */
    public static WorkspaceDtos.MapBody removeObject(WorkspaceDtos.MapBody body, UUID objectId) {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapObject object = body.objects().stream()
                .filter(item -> item.id().equals(objectId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map object was not found."));
        if (object.kind() == WorkspaceDtos.MapObjectKind.TOKEN) {
            return removeToken(body, objectId);
        }
        requireEditableLayer(body, object.layerId());
        return copy(body, body.layers(),
                body.objects().stream().filter(item -> !item.id().equals(objectId)).toList(),
                body.initiative());
    }

    public static WorkspaceDtos.MapBody assignTokenOwner(WorkspaceDtos.MapBody body, UUID tokenId,
            UUID memberId) {
        Objects.requireNonNull(body, "body");
        List<WorkspaceDtos.MapObject> objects = new ArrayList<>(body.objects().size());
        boolean found = false;
        for (WorkspaceDtos.MapObject item : body.objects()) {
            if (!item.id().equals(tokenId)) {
                objects.add(item);
                continue;
            }
            if (item.kind() != WorkspaceDtos.MapObjectKind.TOKEN) {
                throw new IllegalArgumentException("Only map tokens can have an owner.");
            }
            requireEditableLayer(body, item.layerId());
            objects.add(new WorkspaceDtos.MapObject(item.id(), item.layerId(), item.kind(),
                    item.x(), item.y(), item.width(), item.height(), item.label(),
                    memberId, item.points()));
            found = true;
        }
        if (!found) {
            throw new IllegalArgumentException("Map token was not found.");
        }
        return copy(body, body.layers(), objects, body.initiative());
    }

    public static WorkspaceDtos.MapBody removeToken(WorkspaceDtos.MapBody body, UUID tokenId) {
        Objects.requireNonNull(body, "body");
        WorkspaceDtos.MapObject token = body.objects().stream()
                .filter(item -> item.id().equals(tokenId)
                        && item.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map token was not found."));
        requireEditableLayer(body, token.layerId());
        List<WorkspaceDtos.MapObject> objects = body.objects().stream()
                .filter(item -> !item.id().equals(tokenId))
                .toList();
        List<WorkspaceDtos.MapInitiativeEntry> initiative = body.initiative().stream()
                .filter(entry -> !entry.tokenId().equals(tokenId))
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        List<WorkspaceDtos.MapInitiativeEntry> normalized = new ArrayList<>(initiative.size());
        for (int index = 0; index < initiative.size(); index++) {
            WorkspaceDtos.MapInitiativeEntry entry = initiative.get(index);
            normalized.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), index, entry.active()));
        }
        if (!normalized.isEmpty() && normalized.stream()
                .noneMatch(WorkspaceDtos.MapInitiativeEntry::active)) {
            WorkspaceDtos.MapInitiativeEntry first = normalized.get(0);
            normalized.set(0, new WorkspaceDtos.MapInitiativeEntry(
                    first.tokenId(), first.position(), true));
        }
        return copy(body, body.layers(), objects, normalized);
    }

    /** Reveal one grid-cell-sized area (at least 8 pixels) centred on a map-image coordinate. */
    public static WorkspaceDtos.MapBody revealAt(WorkspaceDtos.MapBody body, int x, int y) {
        int size = Math.max(8, body.grid().sizePx());
        return revealArea(body, x - size / 2, y - size / 2, size, size);
    }

    /**
     * Remove persisted fog coverage from a rectangle of map-image pixels.
     *
     * <p>Intersecting rectangles are split into up to four rectilinear remainders
     * and polygons are split with four half-planes. Remainders receive new
     * identities.</p>
     */
    public static WorkspaceDtos.MapBody revealArea(WorkspaceDtos.MapBody body, int x, int y,
            int width, int height) {
        Objects.requireNonNull(body, "body");
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Reveal area requires non-zero dimensions.");
        }
        int left = clamp(x, 0, body.width());
        int top = clamp(y, 0, body.height());
        int right = (int) Math.min(Math.max((long) x + width, 0), body.width());
        int bottom = (int) Math.min(Math.max((long) y + height, 0), body.height());
        if (right <= left || bottom <= top) {
            throw new IllegalArgumentException("Reveal area is outside the map bounds.");
        }

        List<WorkspaceDtos.MapObject> objects = new ArrayList<>();
        for (WorkspaceDtos.MapObject item : body.objects()) {
            if (item.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT
                    && rectanglesOverlap(item.x(), item.y(), item.x() + item.width(),
                            item.y() + item.height(), left, top, right, bottom)) {
                requireEditableLayer(body, item.layerId());
                addRectangleRemainders(objects, item, left, top, right, bottom);
                continue;
            }
            if (item.kind() == WorkspaceDtos.MapObjectKind.FOG_POLYGON
                    && polygonBoundsOverlap(item.points(), left, top, right, bottom)) {
                requireEditableLayer(body, item.layerId());
                List<WorkspaceDtos.MapObject> pieces =
                        subtractRectangleFromPolygon(item, left, top, right, bottom);
                if (pieces == null) {
                    objects.add(item);
                } else {
                    objects.addAll(pieces);
                }
                continue;
            }
            objects.add(item);
        }
        if (objects.size() > 2_000) {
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

    /** Move the active token earlier (-1) or later (1) without changing eligibility. */
    public static WorkspaceDtos.MapBody moveActiveInitiative(WorkspaceDtos.MapBody body,
            int direction) {
        Objects.requireNonNull(body, "body");
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("initiative direction must be -1 or 1");
        }
        List<WorkspaceDtos.MapInitiativeEntry> ordered = new ArrayList<>(body.initiative().stream()
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList());
        int activeIndex = -1;
        for (int index = 0; index < ordered.size(); index++) {
            if (ordered.get(index).active()) {
                activeIndex = index;
            }
        }
        if (activeIndex < 0) {
            return body;
        }
        int target = activeIndex + direction;
        if (target < 0 || target >= ordered.size()) {
            return body;
        }
        WorkspaceDtos.MapInitiativeEntry active = ordered.remove(activeIndex);
        ordered.add(target, active);
        List<WorkspaceDtos.MapInitiativeEntry> normalized = new ArrayList<>(ordered.size());
        for (int index = 0; index < ordered.size(); index++) {
            WorkspaceDtos.MapInitiativeEntry entry = ordered.get(index);
            normalized.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), index, entry.active()));
        }
        return copy(body, body.layers(), body.objects(), normalized);
    }

    private static WorkspaceDtos.MapBody stepInitiative(WorkspaceDtos.MapBody body, int direction) {
        Objects.requireNonNull(body, "body");
        if (body.initiative().isEmpty()) {
            return body;
        }
        List<WorkspaceDtos.MapInitiativeEntry> ordered = body.initiative().stream()
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        int activeIndex = -1;
        for (int index = 0; index < ordered.size(); index++) {
            if (ordered.get(index).active()) {
                activeIndex = index;
            }
        }
        int nextIndex = activeIndex < 0
                ? (direction > 0 ? 0 : ordered.size() - 1)
                : Math.floorMod(activeIndex + direction, ordered.size());
        UUID nextId = ordered.get(nextIndex).tokenId();
        List<WorkspaceDtos.MapInitiativeEntry> next = body.initiative().stream()
                .map(entry -> new WorkspaceDtos.MapInitiativeEntry(
                        entry.tokenId(), entry.position(), entry.tokenId().equals(nextId)))
                .toList();
        return copy(body, body.layers(), body.objects(), next);
    }

    /** Append an existing token to the initiative order (idempotent). */
    public static WorkspaceDtos.MapBody addTokenToInitiative(WorkspaceDtos.MapBody body,
            UUID tokenId) {
        Objects.requireNonNull(body, "body");
        boolean tokenExists = body.objects().stream()
                .anyMatch(item -> item.id().equals(tokenId)
                        && item.kind() == WorkspaceDtos.MapObjectKind.TOKEN);
        if (!tokenExists) {
            throw new IllegalArgumentException("Initiative requires a map token.");
        }
        if (body.initiative().stream().anyMatch(entry -> entry.tokenId().equals(tokenId))) {
            return body;
        }
        List<WorkspaceDtos.MapInitiativeEntry> initiative = new ArrayList<>(body.initiative());
        int nextPosition = initiative.stream()
                .mapToInt(WorkspaceDtos.MapInitiativeEntry::position)
                .max()
                .orElse(-1) + 1;
        initiative.add(new WorkspaceDtos.MapInitiativeEntry(
                tokenId, nextPosition, initiative.isEmpty()));
        return copy(body, body.layers(), body.objects(), initiative);
    }

    /** Remove a token from initiative and renumber the remaining order. */
    public static WorkspaceDtos.MapBody removeTokenFromInitiative(WorkspaceDtos.MapBody body,
            UUID tokenId) {
        Objects.requireNonNull(body, "body");
        if (body.initiative().stream().noneMatch(entry -> entry.tokenId().equals(tokenId))) {
            return body;
        }
        boolean removedActive = body.initiative().stream()
                .anyMatch(entry -> entry.tokenId().equals(tokenId) && entry.active());
        List<WorkspaceDtos.MapInitiativeEntry> remaining = body.initiative().stream()
                .filter(entry -> !entry.tokenId().equals(tokenId))
                .sorted(Comparator.comparingInt(WorkspaceDtos.MapInitiativeEntry::position))
                .toList();
        List<WorkspaceDtos.MapInitiativeEntry> normalized = new ArrayList<>(remaining.size());
        for (int index = 0; index < remaining.size(); index++) {
            WorkspaceDtos.MapInitiativeEntry entry = remaining.get(index);
            normalized.add(new WorkspaceDtos.MapInitiativeEntry(
                    entry.tokenId(), index, entry.active() || (removedActive && index == 0)));
        }
        return copy(body, body.layers(), body.objects(), normalized);
    }

    /** Select an existing initiative token as the active turn. */
    public static WorkspaceDtos.MapBody setActiveInitiative(WorkspaceDtos.MapBody body,
            UUID tokenId) {
        Objects.requireNonNull(body, "body");
        if (body.initiative().stream().noneMatch(entry -> entry.tokenId().equals(tokenId))) {
            throw new IllegalArgumentException("That token is not in initiative.");
        }
        List<WorkspaceDtos.MapInitiativeEntry> initiative = body.initiative().stream()
                .map(entry -> new WorkspaceDtos.MapInitiativeEntry(
                        entry.tokenId(), entry.position(), entry.tokenId().equals(tokenId)))
                .toList();
        return copy(body, body.layers(), body.objects(), initiative);
    }

    /**
     * Enter combat and derive one deterministic initiative entry for each token.
     *
     * <p>Layer position and placement decide the order; label and identity are
     * deterministic tie-breakers.</p>
     */
    public static WorkspaceDtos.MapBody startEncounter(WorkspaceDtos.MapBody body) {
        Objects.requireNonNull(body, "body");
        Map<UUID, Integer> layerPositions = new HashMap<>();
        body.layers().forEach(layer -> layerPositions.put(layer.id(), layer.position()));
        List<WorkspaceDtos.MapObject> tokens = body.objects().stream()
                .filter(item -> item.kind() == WorkspaceDtos.MapObjectKind.TOKEN)
                .sorted(Comparator
                        .comparingInt((WorkspaceDtos.MapObject item) ->
                                layerPositions.get(item.layerId()))
                        .thenComparingInt(WorkspaceDtos.MapObject::y)
                        .thenComparingInt(WorkspaceDtos.MapObject::x)
                        .thenComparing((Function<WorkspaceDtos.MapObject, String>) WorkspaceDtos.MapObject::label)
                        .thenComparing(item -> item.id().toString()))
                .toList();
        if (tokens.size() > 1_000) {
            throw new IllegalStateException("Encounter initiative cannot exceed 1,000 tokens.");
        }
        List<WorkspaceDtos.MapInitiativeEntry> initiative = new ArrayList<>(tokens.size());
        for (int index = 0; index < tokens.size(); index++) {
            initiative.add(new WorkspaceDtos.MapInitiativeEntry(
                    tokens.get(index).id(), index, index == 0));
        }
        return copy(body, body.layers(), body.objects(), initiative);
    }

    /** Leave combat and clear every initiative row and active marker. */
    public static WorkspaceDtos.MapBody endEncounter(WorkspaceDtos.MapBody body) {
        Objects.requireNonNull(body, "body");
        return copy(body, body.layers(), body.objects(), List.of());
    }

    private static void requireCompatibleLayer(WorkspaceDtos.MapObjectKind kind,
            WorkspaceDtos.MapLayer layer) {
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
    }

    private static boolean rectanglesOverlap(int leftA, int topA, int rightA, int bottomA,
            int leftB, int topB, int rightB, int bottomB) {
        return leftA < rightB && rightA > leftB && topA < bottomB && bottomA > topB;
    }

    private static void addRectangleRemainders(List<WorkspaceDtos.MapObject> target,
            WorkspaceDtos.MapObject fog, int left, int top, int right, int bottom) {
        int fogRight = fog.x() + fog.width();
        int fogBottom = fog.y() + fog.height();
        int intersectionLeft = Math.max(fog.x(), left);
        int intersectionTop = Math.max(fog.y(), top);
        int intersectionRight = Math.min(fogRight, right);
        int intersectionBottom = Math.min(fogBottom, bottom);

        addFogRectangle(target, fog, fog.x(), fog.y(), fog.width(), intersectionTop - fog.y());
        addFogRectangle(target, fog, fog.x(), intersectionBottom, fog.width(),
                fogBottom - intersectionBottom);
        addFogRectangle(target, fog, fog.x(), intersectionTop, intersectionLeft - fog.x(),
                intersectionBottom - intersectionTop);
        addFogRectangle(target, fog, intersectionRight, intersectionTop,
                fogRight - intersectionRight, intersectionBottom - intersectionTop);
    }

    private static void addFogRectangle(List<WorkspaceDtos.MapObject> target,
            WorkspaceDtos.MapObject source, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        target.add(new WorkspaceDtos.MapObject(UuidV7.next(), source.layerId(),
                WorkspaceDtos.MapObjectKind.FOG_RECT, x, y, width, height,
                source.label(), null, List.of()));
    }

    private static boolean polygonBoundsOverlap(List<WorkspaceDtos.MapPoint> points,
            int left, int top, int right, int bottom) {
        int minimumX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).min().orElse(0);
        int maximumX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).max().orElse(0);
        int minimumY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).min().orElse(0);
        int maximumY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).max().orElse(0);
        return rectanglesOverlap(minimumX, minimumY, maximumX, maximumY,
                left, top, right, bottom);
    }

    private static List<WorkspaceDtos.MapObject> subtractRectangleFromPolygon(
            WorkspaceDtos.MapObject source, int left, int top, int right, int bottom) {
        List<List<WorkspaceDtos.MapPoint>> regions = List.of(
                clip(source.points(), 'y', top, true),
                clip(source.points(), 'y', bottom, false),
                clip(clip(clip(source.points(), 'y', top, false), 'y', bottom, true),
                        'x', left, true),
                clip(clip(clip(source.points(), 'y', top, false), 'y', bottom, true),
                        'x', right, false));
        List<WorkspaceDtos.MapObject> pieces = new ArrayList<>();
        for (List<WorkspaceDtos.MapPoint> raw : regions) {
            List<WorkspaceDtos.MapPoint> points = distinctPolygon(raw);
            if (points == null) {
                // A clipped pinch is not representable as one simple polygon. Retaining the
                // complete original polygon is safer than drawing a self-intersecting remainder.
                return null;
            }
            if (points.isEmpty()) {
                continue;
            }
            if (points.size() < 3 || points.size() > 200) {
                return null;
            }
            int minimumX = points.stream().mapToInt(WorkspaceDtos.MapPoint::x).min().orElse(0);
            int minimumY = points.stream().mapToInt(WorkspaceDtos.MapPoint::y).min().orElse(0);
            pieces.add(new WorkspaceDtos.MapObject(UuidV7.next(), source.layerId(),
                    WorkspaceDtos.MapObjectKind.FOG_POLYGON, minimumX, minimumY, 0, 0,
                    source.label(), null, points));
        }
        return pieces;
    }

    private static List<WorkspaceDtos.MapPoint> clip(List<WorkspaceDtos.MapPoint> input,
            char axis, int boundary, boolean keepLess) {
        if (input.isEmpty()) {
            return List.of();
        }
        List<WorkspaceDtos.MapPoint> output = new ArrayList<>();
        WorkspaceDtos.MapPoint previous = input.get(input.size() - 1);
        boolean previousInside = inside(previous, axis, boundary, keepLess);
        for (WorkspaceDtos.MapPoint current : input) {
            boolean currentInside = inside(current, axis, boundary, keepLess);
            if (currentInside != previousInside) {
                output.add(intersection(previous, current, axis, boundary));
            }
            if (currentInside) {
                output.add(current);
            }
            previous = current;
            previousInside = currentInside;
        }
        return output;
    }

    private static boolean inside(WorkspaceDtos.MapPoint point, char axis, int boundary,
            boolean keepLess) {
        int value = axis == 'x' ? point.x() : point.y();
        return keepLess ? value <= boundary : value >= boundary;
    }

    private static WorkspaceDtos.MapPoint intersection(WorkspaceDtos.MapPoint start,
            WorkspaceDtos.MapPoint end, char axis, int boundary) {
        double delta = axis == 'x'
                ? ((double) (boundary - start.x())) / (end.x() - start.x())
                : ((double) (boundary - start.y())) / (end.y() - start.y());
        int x = axis == 'x'
                ? boundary
                : (int) Math.round(start.x() + delta * (end.x() - start.x()));
        int y = axis == 'y'
                ? boundary
                : (int) Math.round(start.y() + delta * (end.y() - start.y()));
        return new WorkspaceDtos.MapPoint(x, y);
    }

    private static List<WorkspaceDtos.MapPoint> distinctPolygon(
            List<WorkspaceDtos.MapPoint> input) {
        List<WorkspaceDtos.MapPoint> points = new ArrayList<>();
        for (WorkspaceDtos.MapPoint point : input) {
            if (!points.isEmpty() && points.get(points.size() - 1).equals(point)) {
                continue;
            }
            if (points.contains(point)) {
                return null;
            }
            points.add(point);
        }
        if (points.size() > 1 && points.get(0).equals(points.get(points.size() - 1))) {
            points.remove(points.size() - 1);
        }
        return List.copyOf(points);
    }

    private static boolean isFogAt(WorkspaceDtos.MapBody body, WorkspaceDtos.MapObject item,
            int x, int y) {
        if (item.kind() != WorkspaceDtos.MapObjectKind.FOG_RECT
                && item.kind() != WorkspaceDtos.MapObjectKind.FOG_POLYGON) {
            return false;
        }
        requireEditableLayer(body, item.layerId());
        if (item.kind() == WorkspaceDtos.MapObjectKind.FOG_RECT) {
            return x >= item.x() && x <= item.x() + item.width()
                    && y >= item.y() && y <= item.y() + item.height();
        }
        boolean inside = false;
        List<WorkspaceDtos.MapPoint> points = item.points();
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            WorkspaceDtos.MapPoint left = points.get(i);
            WorkspaceDtos.MapPoint right = points.get(j);
            boolean crosses = (left.y() > y) != (right.y() > y)
                    && x < (double) (right.x() - left.x()) * (y - left.y())
                    / (right.y() - left.y()) + left.x();
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    private static WorkspaceDtos.MapLayer requireEditableLayer(WorkspaceDtos.MapBody body,
            UUID layerId) {
        WorkspaceDtos.MapLayer layer = body.layers().stream()
                .filter(candidate -> candidate.id().equals(layerId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Map layer was not found."));
        if (layer.locked()) {
            throw new IllegalStateException("The map layer is locked.");
        }
        return layer;
    }

    private static WorkspaceDtos.MapBody copy(WorkspaceDtos.MapBody body,
            List<WorkspaceDtos.MapLayer> layers, List<WorkspaceDtos.MapObject> objects,
            List<WorkspaceDtos.MapInitiativeEntry> initiative) {
        return new WorkspaceDtos.MapBody(body.uploadId(), body.width(), body.height(), body.grid(),
                layers, objects, initiative, body.systemData());
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.min(Math.max(value, minimum), maximum);
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.min(Math.max(value, minimum), maximum);
    }
}
