/*
 * Builds the list of focusable UI boxes from a laid-out tree and picks which one gains focus when
 * the user navigates up, down, left or right. targets walks the tree once and records, for each
 * focusable box, its root-first ancestors and the nearest clipping region above it. next then
 * checks per-node overrides, searches inside enclosing scroll viewports, and falls back to a
 * geometric search over every target with optional wrap-around, before applying focus-container
 * rules. History is the state shared between calls: callers pass each new selection to select so
 * containers marked use_last_focus can restore their earlier focus, and call remap when nodes are
 * rebuilt.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Applies the JSON focus properties to the parsed native UI hierarchy.
 */
public final class NativeUiFocus {
    private NativeUiFocus() {}

    /**
     * Returns an unmodifiable list in depth-first pre-order, parents before children; admitted
     * lets the caller exclude nodes that would otherwise qualify.
     */
    public static List<Target> targets(final NativeUiLayout.Box root, final Predicate<NativeUiScene.Node> admitted) {
        final List<Target> result = new ArrayList<>();
        collect(root, null, List.of(), true, true, admitted, result);
        return List.copyOf(result);
    }

    /**
     * Recursively adds focusable boxes; ancestors is root-first and never includes box itself.
     */
    private static void collect(
        final NativeUiLayout.Box box,
        final Clip inheritedClip,
        final List<NativeUiLayout.Box> ancestors,
        final boolean parentVisible,
        final boolean parentEnabled,
        final Predicate<NativeUiScene.Node> admitted,
        final List<Target> targets
    ) {
        final NativeUiScene.Node node = box.node();
        // A node is hidden if any ancestor is hidden or it is marked ignored; visible and enabled
        // default to true, focus_enabled defaults to false.
        final boolean visible = parentVisible && node.flag("visible", true) && !node.flag("ignored", false);
        final boolean enabled = parentEnabled && node.flag("enabled", true);
        // A hidden node ends the walk for its whole subtree, while a disabled node still recurses
        // but passes enabled=false, so none of its descendants can become a target.
        if (!visible) return;
        if (enabled && node.flag("focus_enabled", false) && admitted.test(node)) {
            // The target records the clip inherited from its ancestors, not the one this node
            // creates for its own children.
            targets.add(new Target(box, inheritedClip, ancestors));
        }
        // Scrolling nodes clip children to their scroll viewport and other clips_children nodes
        // clip to their own bounds; the clip owner is compared later to keep a wrapped move out of
        // the region it started in.
        final Clip clip = node.scroll() || node.flag("clips_children", false)
            ? new Clip(node, node.scroll() ? box.scrollViewport() : box.bounds())
            : inheritedClip;
        // A fresh copy per level keeps sibling subtrees from sharing one growing ancestor list.
        final List<NativeUiLayout.Box> nested = new ArrayList<>(ancestors);
        nested.add(box);
        for (final NativeUiLayout.Box child : box.children()) {
            collect(child, clip, List.copyOf(nested), visible, enabled, admitted, targets);
        }
    }

    /**
     * Returns null only for an empty list; otherwise it returns either the unchanged current
     * target, when movement is blocked or nothing lies that way, or the next target. The current
     * target is found by node identity.
     */
    public static Target next(
        final List<Target> targets,
        final NativeUiScene.Node selected,
        final Direction direction,
        final float viewportWidth,
        final float viewportHeight,
        final History history
    ) {
        if (targets.isEmpty()) return null;
        final Target current = targets.stream()
            .filter(candidate -> candidate.box.node() == selected)
            .findFirst()
            .orElse(null);
        // When the selected node is not a target, either because nothing is selected yet or
        // because it disappeared, navigation starts from the default focus instead of moving.
        if (current == null) return initial(targets, viewportWidth);
        // Each direction has its own override property; an identifier that matches no target falls
        // through to the geometric search below.
        final String override = string(current.box.node(), direction.property);
        if (override.equals("FOCUS_OVERRIDE_STOP")) return current;
        Target target = null;
        if (!override.isEmpty()) {
            for (final Target candidate : targets) {
                if (string(candidate.box.node(), "focus_identifier").equals(override)) {
                    return candidate;
                }
            }
        }
        // Wrap-around defaults to on and is read from the current node; finding any enclosing
        // scroll viewport turns it off for the later global search too.
        boolean wrapping = current.box.node().flag("focus_wrap_enabled", true);
        if (target == null) {
            // Maps each node to its target by identity so the viewport subtree walk can look
            // targets up directly.
            final Map<NativeUiScene.Node, Target> indexed = new IdentityHashMap<>();
            for (final Target candidate : targets) {
                indexed.put(candidate.box.node(), candidate);
            }
            // Scroll ancestors are tried innermost first because ancestors is root-first, so focus
            // moves within the nearest scroll region before escaping to outer ones; the first
            // region that yields a target wins.
            for (int ancestorIndex = current.ancestors.size() - 1; ancestorIndex >= 0; ancestorIndex--) {
                final NativeUiLayout.Box ancestor = current.ancestors.get(ancestorIndex);
                if (!ancestor.node().scroll()) continue;
                final NativeUiLayout.Box viewport = NativeUiScroll.descendant(
                    ancestor,
                    string(ancestor.node(), "scroll_view_port")
                );
                if (viewport == null) continue;
                wrapping = false;
                final List<Target> candidates = new ArrayList<>();
                subtree(viewport, indexed, candidates);
                // Inside a viewport there is no wrapping and no clip visibility check, so items
                // scrolled out of view can still be reached.
                target = geometry(candidates, current, direction, viewportWidth, viewportHeight, false, false, false);
                if (target != null) break;
            }
        }
        // Global search over all targets; candidates with no corner inside their clip region are
        // skipped here.
        if (target == null) target = geometry(targets, current, direction, viewportWidth, viewportHeight, wrapping, true, false);
        if (target == null) return current;
        final NativeUiScene.Node sourceGroup = group(current);
        final NativeUiScene.Node targetGroup = group(target);
        // Landing on the opposite side while staying inside a non-wrapping container means the
        // search wrapped around, which that container forbids, so focus stays put.
        if (sourceGroup == targetGroup && sourceGroup != null
            && !sourceGroup.flag("focus_wrap_enabled", true)
            && backwards(current, target, direction)) return current;
        // When leaving the source container, its per-direction navigation mode decides the
        // outcome; an unset mode reads as the empty string and matches none of the cases below.
        if (sourceGroup != targetGroup && sourceGroup != null) {
            final String mode = string(
                sourceGroup,
                "focus_navigation_mode_" + direction.name().toLowerCase(Locale.ROOT)
            );
            if (mode.equals("stop")) return current;
            // A custom mode whose entry list is missing or holds no objects accepts the geometric
            // target outright; otherwise a null result from custom falls through to the remaining
            // checks.
            if (mode.equals("custom")) {
                final JsonElement entries = sourceGroup.properties()
                    .get("focus_container_custom_" + direction.name().toLowerCase(Locale.ROOT));
                if (entries == null || !entries.isJsonArray() || entries.getAsJsonArray().asList().stream().noneMatch(JsonElement::isJsonObject)) {
                    return target;
                }
                final Target custom = custom(targets, current, sourceGroup, direction, history);
                if (custom != null) return custom;
            }
            // In contained mode, focus may leave only into containers nested inside the source
            // container.
            if (mode.equals("contained") && !within(target, sourceGroup)) return current;
            if (targetGroup == null) return target;
            // Entering a use_last_focus container from outside restores its remembered or most
            // recent child, provided that child is still a target.
            if (targetGroup.flag("use_last_focus", false) && !within(current, targetGroup)) {
                final Target remembered = history.remembered(targets, targetGroup);
                if (remembered != null) return remembered;
            }
            return target;
        }
        return target;
    }

    /**
     * Picks, among the targets with the highest default_focus_precedence, the one that comes first
     * in reading order. The score y * viewportWidth + x ranks rows first: with width 400, a box at
     * (300, 19) scores 7900 and beats one at (10, 20), which scores 8010. Ties keep the earlier
     * target. Because the maximum starts at zero, a negative precedence never wins.
     */
    public static Target initial(final List<Target> targets, final float viewportWidth) {
        int maximum = 0;
        for (final Target target : targets) {
            maximum = Math.max(maximum, precedence(target.box.node()));
        }
        Target selected = null;
        float nearest = Float.MAX_VALUE;
        for (final Target target : targets) {
            if (precedence(target.box.node()) != maximum) continue;
            final NativeUiLayout.Rect bounds = target.box.bounds();
            final float score = bounds.y() * viewportWidth + bounds.x();
            if (score < nearest) {
                nearest = score;
                selected = target;
            }
        }
        return selected;
    }

    /**
     * Treats a missing or non-numeric value as 0, as well as a fractional one such as 1.5, which
     * BigInteger rejects, and any value needing more than 63 bits.
     */
    private static int precedence(final NativeUiScene.Node node) {
        final JsonElement value = node.properties().get("default_focus_precedence");
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return 0;
        try {
            final BigInteger integer = new BigInteger(value.getAsString());
            return integer.bitLength() <= Long.SIZE - 1 ? integer.intValue() : 0;
        } catch (final NumberFormatException invalid) {
            return 0;
        }
    }

    /**
     * Collects, in pre-order, the targets whose nodes lie in box's subtree, including box itself.
     */
    private static void subtree(
        final NativeUiLayout.Box box,
        final Map<NativeUiScene.Node, Target> targets,
        final List<Target> result
    ) {
        final Target target = targets.get(box.node());
        if (target != null) result.add(target);
        for (final NativeUiLayout.Box child : box.children()) {
            subtree(child, targets, result);
        }
    }

    /**
     * True when the target lies on the side opposite to direction, e.g. moving DOWN from y=50 to a
     * target at y=10; used to detect a wrapped move.
     */
    private static boolean backwards(final Target current, final Target target, final Direction direction) {
        final NativeUiLayout.Rect source = current.box.bounds();
        final NativeUiLayout.Rect result = target.box.bounds();
        return switch (direction) {
            case UP -> source.y() < result.y();
            case DOWN -> result.y() < source.y();
            case LEFT -> source.x() < result.x();
            case RIGHT -> result.x() < source.x();
        };
    }

    /**
     * Returns the nearest focus container: the target's own node if it is one, else the closest
     * marked ancestor, else null.
     */
    private static NativeUiScene.Node group(final Target target) {
        if (target.box.node().flag("focus_container", false)) return target.box.node();
        for (int index = target.ancestors.size() - 1; index >= 0; index--) {
            final NativeUiScene.Node node = target.ancestors.get(index).node();
            if (node.flag("focus_container", false)) return node;
        }
        return null;
    }

    /**
     * Identity test over ancestors only, so a target never counts as within its own node.
     */
    private static boolean within(final Target target, final NativeUiScene.Node ancestor) {
        return target.ancestors.stream().anyMatch(parent -> parent.node() == ancestor);
    }

    /**
     * Evaluates the container's custom entries in order and returns the result of the first one
     * that yields a target. An entry may name another container (other_focus_container_name), a
     * node (focus_id_inside), or both; with no container name, every target is a candidate.
     */
    private static Target custom(
        final List<Target> targets,
        final Target current,
        final NativeUiScene.Node sourceGroup,
        final Direction direction,
        final History history
    ) {
        final JsonElement value = sourceGroup.properties()
            .get("focus_container_custom_" + direction.name().toLowerCase(Locale.ROOT));
        if (value == null || !value.isJsonArray()) return null;
        for (final JsonElement entry : value.getAsJsonArray()) {
            if (!entry.isJsonObject()) continue;
            final String other = string(entry.getAsJsonObject(), "other_focus_container_name");
            final String name = string(entry.getAsJsonObject(), "focus_id_inside");
            final List<Target> candidates = targets.stream()
                .filter(candidate -> other.isEmpty() || group(candidate) != null && group(candidate).name().equals(other))
                .toList();
            // A named node is matched by name among the candidates; an unmatched name moves on to
            // the next entry without trying distance.
            if (!name.isEmpty()) {
                for (final Target candidate : candidates) {
                    if (candidate.box.node().name().equals(name)) return candidate;
                }
                continue;
            }
            // Without a container name there is no container to restore from, so the entry is
            // skipped.
            if (other.isEmpty() || candidates.isEmpty()) continue;
            // Never null, since candidates were filtered to those whose nearest container carries
            // the name; when several containers share that name, the first candidate's container
            // decides use_last_focus.
            final NativeUiScene.Node container = group(candidates.getFirst());
            if (container.flag("use_last_focus", false) && !within(current, container)) {
                final Target remembered = history.remembered(targets, container);
                if (remembered != null) return remembered;
            }
            // Otherwise the candidate whose center lies nearest the current center wins, compared
            // by squared distance; ties keep the earlier candidate.
            Target closest = null;
            float distance = Float.MAX_VALUE;
            final Edges origin = edges(current.box.bounds());
            for (final Target candidate : candidates) {
                final Edges center = edges(candidate.box.bounds());
                final float dx = center.centerX - origin.centerX;
                final float dy = center.centerY - origin.centerY;
                final float squared = dx * dx + dy * dy;
                if (squared < distance) {
                    distance = squared;
                    closest = candidate;
                }
            }
            if (closest != null) return closest;
        }
        return null;
    }

    /**
     * Searches for the best move in direction from current. A probe point sits 2 units inside
     * current's leading edge, e.g. (50, 18) for a 100x20 box at the origin moving DOWN, and each
     * candidate is measured at its edge point nearest the probe. Candidates must point roughly
     * along direction, with a cosine of at least threshold. With wrapped set, the probe moves to
     * the viewport edge the movement enters from, so moving DOWN restarts from y = 0.
     */
    private static Target geometry(
        final List<Target> targets,
        final Target current,
        final Direction direction,
        final float viewportWidth,
        final float viewportHeight,
        final boolean wrapping,
        final boolean clipCheck,
        final boolean wrapped
    ) {
        final Edges own = edges(current.box.bounds());
        final boolean vertical = direction == Direction.UP || direction == Direction.DOWN;
        final boolean negative = direction == Direction.UP || direction == Direction.LEFT;
        // On a wrapped pass only the coordinate along the movement axis jumps to the viewport
        // edge; the other coordinate keeps current's center.
        final float originX = wrapped && !vertical ? (negative ? viewportWidth : 0f) : own.centerX;
        final float originY = wrapped && vertical ? (negative ? viewportHeight : 0f) : own.centerY;
        final float probeX = wrapped || vertical
            ? originX
            : (negative ? originX - (own.halfWidth - 2f) : originX + (own.halfWidth - 2f));
        final float probeY = wrapped || !vertical
            ? originY
            : (negative ? originY - (own.halfHeight - 2f) : originY + (own.halfHeight - 2f));
        // This is the vector from the origin to current's leading corner, and its normalized
        // component acts as a second cutoff. As a result, threshold is at most 0.02, and lower
        // only for very elongated boxes: a 100x20 box moving DOWN gives 0.196, capped to 0.02,
        // while a 1x200 box moving RIGHT gives about 0.005.
        final float boundaryX = (negative ? own.left : own.right) - originX;
        final float boundaryY = (negative ? own.top : own.bottom) - originY;
        final float boundaryLength = length(boundaryX, boundaryY);
        final float boundary = vertical ? boundaryY : boundaryX;
        // A degenerate box whose corner vector is 1.0e-4 or shorter uses the raw component instead
        // of dividing by nearly zero.
        final float threshold = Math.min(0.02f, (negative ? -1f : 1f) * (boundaryLength > 1.0e-4f ? boundary / boundaryLength : boundary));
        Target closest = null;
        Target aligned = null;
        float nearestDistance = 1_000_000f;
        float nearestAngle = 1_000_000f;
        for (final Target candidate : targets) {
            if (candidate.box.node() == current.box.node()) continue;
            // A wrapped move may not land in the same clipped region that current is in.
            if (wrapped && current.clip != null && candidate.clip != null && current.clip.owner == candidate.clip.owner) continue;
            final Edges bounds = edges(candidate.box.bounds());
            // Only candidates with a corner inside their clip count, so a candidate larger than
            // its clip on every side is skipped even though it covers the clip.
            if (clipCheck && candidate.clip != null && !visibleCorner(candidate.clip.bounds, bounds)) continue;
            // Measures to the candidate's near edge, with the cross-axis coordinate clamped into
            // its span. With probe (50, 18) moving DOWN, a 40x20 box at (80, 40) gives the point
            // (80, 40), a distance of about 37.2 and a cosine of 22/37.2 ≈ 0.59, so it passes.
            final float x = vertical ? Math.clamp(probeX, bounds.left, bounds.right) : (negative ? bounds.right : bounds.left);
            final float y = vertical ? (negative ? bounds.bottom : bounds.top) : Math.clamp(probeY, bounds.top, bounds.bottom);
            final float dx = x - probeX;
            final float dy = y - probeY;
            final float distance = length(dx, dy);
            // A candidate touching the probe counts as perfectly aligned.
            final float cosine = distance > Math.ulp(1.0f) ? (negative ? -1f : 1f) * (vertical ? dy / distance : dx / distance) : 1f;
            // The negated comparison also rejects a NaN cosine.
            if (!(threshold <= cosine)) continue;
            final float angle = 1f - cosine;
            if (angle < nearestAngle) {
                nearestAngle = angle;
                aligned = candidate;
            }
            if (distance < nearestDistance) {
                nearestDistance = distance;
                closest = candidate;
            }
        }
        // Both trackers update from the same accepted candidates, so aligned is returned only when
        // every accepted candidate is 1,000,000 or more units away.
        if (closest != null) return closest;
        if (aligned != null) return aligned;
        // When nothing is found, wrapping allows exactly one more pass from the viewport edge; the
        // wrapped pass itself never recurses.
        return !wrapped && wrapping
            ? geometry(targets, current, direction, viewportWidth, viewportHeight, wrapping, clipCheck, true)
            : null;
    }

    private static String string(final NativeUiScene.Node node, final String key) {
        return string(node.properties(), key);
    }

    /**
     * Returns the empty string for a missing or non-string property, which callers treat as unset.
     */
    private static String string(final JsonObject properties, final String key) {
        final JsonElement value = properties.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
            ? value.getAsString()
            : "";
    }

    private static float length(final float x, final float y) {
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Converts a top-left rectangle into center, half extents and edges.
     */
    private static Edges edges(final NativeUiLayout.Rect rect) {
        final float halfWidth = rect.width() * 0.5f;
        final float halfHeight = rect.height() * 0.5f;
        final float x = rect.x() + halfWidth;
        final float y = rect.y() + halfHeight;
        return new Edges(x, y, halfWidth, halfHeight, x - halfWidth, x + halfWidth, y - halfHeight, y + halfHeight);
    }

    /**
     * Corner tests are inclusive, so a corner lying exactly on the clip edge counts as visible.
     */
    private static boolean visibleCorner(final NativeUiLayout.Rect clip, final Edges bounds) {
        return contains(clip, bounds.left, bounds.top)
            || contains(clip, bounds.right, bounds.top)
            || contains(clip, bounds.left, bounds.bottom)
            || contains(clip, bounds.right, bounds.bottom);
    }

    private static boolean contains(final NativeUiLayout.Rect rect, final float x, final float y) {
        return rect.x() <= x && x <= rect.x() + rect.width() && rect.y() <= y && y <= rect.y() + rect.height();
    }

    /**
     * Each direction carries the name of the property that holds its per-node override; the
     * constant's lower-cased name forms the container mode and custom keys.
     */
    public enum Direction {
        UP("focus_change_up"),
        DOWN("focus_change_down"),
        LEFT("focus_change_left"),
        RIGHT("focus_change_right");

        private final String property;

        Direction(final String property) {
            this.property = property;
        }
    }

    /**
     * ancestors is root-first and excludes box; clip is the nearest clipping region above box, or
     * null.
     */
    public record Target(NativeUiLayout.Box box, Clip clip, List<NativeUiLayout.Box> ancestors) {
    }

    /**
     * owner is the node that clips; bounds is its scroll viewport if it scrolls, else its own
     * bounds.
     */
    public record Clip(NativeUiScene.Node owner, NativeUiLayout.Rect bounds) {
    }

    private record Edges(float centerX, float centerY, float halfWidth, float halfHeight, float left, float right, float top, float bottom) {
    }

    /** Remembers recently focused nodes per focus container and carries them across node remappings. */
    public static final class History {
        /**
         * For each container, up to 50 recently focused nodes, newest first, held weakly.
         */
        private final Map<NativeUiScene.Node, ArrayDeque<WeakReference<NativeUiScene.Node>>> recent = new IdentityHashMap<>();
        /**
         * For each container, the node that was focused when focus last left it.
         */
        private final Map<NativeUiScene.Node, WeakReference<NativeUiScene.Node>> remembered = new IdentityHashMap<>();
        /**
         * The last target passed to select, kept so the next call knows what focus moved away
         * from.
         */
        private Target selected;

        /**
         * Records the outgoing selection under every focus container enclosing it, including its
         * own node; selecting the same node again records nothing but still replaces the stored
         * target.
         */
        public void select(final Target target) {
            if (selected != null && (target == null || selected.box.node() != target.box.node())) {
                final List<NativeUiScene.Node> groups = new ArrayList<>();
                if (selected.box.node().flag("focus_container", false)) groups.add(selected.box.node());
                for (final NativeUiLayout.Box box : selected.ancestors) {
                    if (box.node().flag("focus_container", false)) groups.add(box.node());
                }
                for (final NativeUiScene.Node group : groups) {
                    final ArrayDeque<WeakReference<NativeUiScene.Node>> entries = recent.computeIfAbsent(
                        group,
                        node -> new ArrayDeque<>()
                    );
                    entries.addFirst(new WeakReference<>(selected.box.node()));
                    if (entries.size() > 50) entries.removeLast();
                    // Compares the nearest containers of the old and new targets for every
                    // enclosing group, so outer containers also get a remembered node whenever the
                    // innermost container changes.
                    if (target == null || group(selected) != group(target)) {
                        remembered.put(group, new WeakReference<>(selected.box.node()));
                    }
                }
            }
            selected = target;
        }

        /**
         * Moves all history onto rebuilt nodes via replacements, dropping containers that have no
         * replacement or are no longer focus containers. A recorded node without a replacement
         * leaves a null reference in place, so newest-first order is kept. The selection is
         * re-resolved by identity against targets and becomes null if it is absent.
         */
        public void remap(
            final Map<NativeUiScene.Node, NativeUiScene.Node> replacements,
            final List<Target> targets
        ) {
            final Map<NativeUiScene.Node, ArrayDeque<WeakReference<NativeUiScene.Node>>> updated =
                new IdentityHashMap<>();
            for (final Map.Entry<NativeUiScene.Node, ArrayDeque<WeakReference<NativeUiScene.Node>>> entry :
                recent.entrySet()) {
                final NativeUiScene.Node group = replacements.get(entry.getKey());
                if (group == null || !group.flag("focus_container", false)) continue;
                final ArrayDeque<WeakReference<NativeUiScene.Node>> values = new ArrayDeque<>();
                for (final WeakReference<NativeUiScene.Node> node : entry.getValue()) {
                    values.addLast(new WeakReference<>(replacements.get(node.get())));
                }
                updated.put(group, values);
            }
            recent.clear();
            recent.putAll(updated);

            final Map<NativeUiScene.Node, WeakReference<NativeUiScene.Node>> remembered =
                new IdentityHashMap<>();
            for (final Map.Entry<NativeUiScene.Node, WeakReference<NativeUiScene.Node>> entry :
                this.remembered.entrySet()) {
                final NativeUiScene.Node group = replacements.get(entry.getKey());
                if (group != null && group.flag("focus_container", false)) {
                    remembered.put(
                        group,
                        new WeakReference<>(replacements.get(entry.getValue().get()))
                    );
                }
            }
            this.remembered.clear();
            this.remembered.putAll(remembered);

            final NativeUiScene.Node selected =
                this.selected == null ? null : replacements.get(this.selected.box.node());
            this.selected = targets.stream()
                .filter(target -> target.box.node() == selected)
                .findFirst()
                .orElse(null);
        }

        /**
         * Prefers the node remembered when focus last left the container, then the newest entry in
         * recent that is still a target; returns null if neither is found.
         */
        private Target remembered(final List<Target> targets, final NativeUiScene.Node group) {
            final WeakReference<NativeUiScene.Node> reference = remembered.get(group);
            final NativeUiScene.Node preferred = reference == null ? null : reference.get();
            for (final Target target : targets) {
                if (target.box.node() == preferred) return target;
            }
            final ArrayDeque<WeakReference<NativeUiScene.Node>> entries = recent.get(group);
            if (entries == null) return null;
            for (final WeakReference<NativeUiScene.Node> entry : entries) {
                final NativeUiScene.Node node = entry.get();
                for (final Target target : targets) {
                    if (target.box.node() == node) return target;
                }
            }
            return null;
        }
    }
}
