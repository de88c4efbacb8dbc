/*
 * Keeps scroll offsets for container scenes whose node objects are rebuilt on every refresh, so
 * each offset is stored under a path string built from node names and sibling order. Every walk,
 * over scene nodes or layout boxes, builds that path the same way, which lets offsets, drags and
 * reveals find the same view again. Press, drag and release drive thumb drags, wheel scrolls the
 * innermost scrollable view, and reveal scrolls ancestors to show a focused node. Every change
 * goes through set.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Scroll offsets of a container scene that is rebuilt on every refresh: offsets are kept by the
 * scroll view's path (names and sibling order), and the wheel, thumb and track drags, and focus
 * reveals move them.
 */
final class NativeContainerScroll {
    /**
     * Survives rebuilds; a path with no entry reads as offset 0.
     */
    private final Map<String, Float> offsets = new HashMap<>();
    /**
     * Path of the view being dragged, or null when no drag is active.
     */
    private String dragging;
    /**
     * Distance of the pointer from the thumb start along the track, kept for the whole drag.
     */
    private float grab;
    private NativeUiScene.Node target;

    /**
     * The offsets keyed by the scroll views of this scene.
     */
    Map<NativeUiScene.Node, Float> offsets(final NativeUiScene.Node scene) {
        final Map<NativeUiScene.Node, Float> result = new IdentityHashMap<>();
        offsets(scene, "", 0, result);
        return result;
    }

    private void offsets(final NativeUiScene.Node node, final String parent, final int occurrence, final Map<NativeUiScene.Node, Float> result) {
        final String path = path(node, parent, occurrence);
        if (node.scroll() && this.offsets.containsKey(path)) result.put(node, this.offsets.get(path));
        final Map<String, Integer> occurrences = new HashMap<>();
        for (final NativeUiScene.Node child : node.children()) {
            // merge returns the running count for each name, so the first child with a given name
            // gets 0 and the second gets 1.
            offsets(child, path, occurrences.merge(child.name(), 1, Integer::sum) - 1, result);
        }
    }

    /**
     * A press on a scroll track starts a drag; on the thumb it keeps the pointer's grip, elsewhere
     * on the track it centres the thumb.
     */
    boolean press(final NativeUiLayout.Box root, final double x, final double y) {
        final Found found = find(root, "", 0, x, y, true);
        if (found == null) return false;
        final NativeUiScroll.Model model = NativeUiScroll.model(found.box, this.offset(found.path));
        final float pointer = model.pointer(x, y);
        // Example: a thumb starting at 30 and pressed at 42 keeps grab 12; a press on bare track
        // sets grab to half the thumb's extent, so the thumb centres on the pointer.
        this.grab = model.containsThumb(x, y) ? pointer - model.start() : model.extent() / 2.0F;
        this.dragging = found.path;
        this.set(found, model.offsetAt(pointer, this.grab));
        return true;
    }

    boolean drag(final NativeUiLayout.Box root, final double x, final double y) {
        if (this.dragging == null) return false;
        // Layout boxes are rebuilt, so the dragged view is found again by its path.
        final Found found = byPath(root, "", 0, this.dragging);
        final NativeUiScroll.Model model = found == null ? null : NativeUiScroll.model(found.box, this.offset(found.path));
        // grab is capped at the current thumb extent; the method returns true even when the view
        // has vanished, so the drag keeps consuming events until release.
        if (model != null) this.set(found, model.offsetAt(model.pointer(x, y), Math.min(this.grab, model.extent())));
        return true;
    }

    boolean release() {
        final boolean active = this.dragging != null;
        this.dragging = null;
        return active;
    }

    /**
     * Scrolls the innermost scroll view under the pointer that has something to scroll. With
     * speed 18, one notch moves 18 units.
     */
    boolean wheel(final NativeUiLayout.Box root, final double x, final double y, final double horizontal, final double vertical) {
        final Found found = find(root, "", 0, x, y, false);
        if (found == null) return false;
        // Horizontal input is used only for a horizontal view and only when non-zero; otherwise
        // the vertical delta is used.
        final double delta = NativeUiScroll.horizontal(found.box) && horizontal != 0.0D ? horizontal : vertical;
        // Subtracting means positive wheel deltas lower the offset: offset 40, vertical 1 and
        // speed 18 give 22, which set then clamps to the view's range.
        this.set(found, this.offset(found.path) - (float) delta * found.box.node().number("scroll_speed", 18.0F));
        return true;
    }

    /**
     * Moves each scroll view around the node just enough to show it. True when an offset changed.
     */
    boolean reveal(final NativeUiLayout.Box root, final NativeUiScene.Node focused) {
        return focused != null && reveal(root, "", 0, focused) == Boolean.TRUE;
    }

    /**
     * Null when the node is not below this box; otherwise whether an offset changed.
     */
    private Boolean reveal(final NativeUiLayout.Box box, final String parent, final int occurrence, final NativeUiScene.Node focused) {
        final String path = path(box.node(), parent, occurrence);
        // The focused node itself reports found with no change; its scrolling ancestors then
        // adjust from the inside out.
        if (box.node() == focused) return Boolean.FALSE;
        final Map<String, Integer> occurrences = new HashMap<>();
        for (final NativeUiLayout.Box child : box.children()) {
            final Boolean inner = reveal(child, path, occurrences.merge(child.node().name(), 1, Integer::sum) - 1, focused);
            if (inner == null) continue;
            if (!box.node().scroll()) return inner;
            final NativeUiLayout.Rect bounds = find(box, focused).bounds();
            final NativeUiLayout.Rect viewport = box.scrollViewport().intersect(box.clip());
            final boolean horizontal = NativeUiScroll.horizontal(box);
            final float start = horizontal ? bounds.x() : bounds.y();
            final float extent = horizontal ? bounds.width() : bounds.height();
            final float viewStart = horizontal ? viewport.x() : viewport.y();
            final float viewExtent = horizontal ? viewport.width() : viewport.height();
            // Worked: a viewport starting at 100 with extent 50 and a node at 130 of size 40
            // overflows by 20, so the offset grows by 20; a node at 90 gives -10.
            final float delta = start < viewStart ? start - viewStart : Math.max(0.0F, start + extent - viewStart - viewExtent);
            if (delta == 0.0F) return inner;
            final float before = this.offset(path);
            this.set(new Found(box, path), before + delta);
            // Compared after set, because clamping can leave the offset where it was.
            return inner || this.offset(path) != before;
        }
        return null;
    }

    NativeUiScene.Node animationTarget() {
        return this.target;
    }

    private float offset(final String path) {
        return this.offsets.getOrDefault(path, 0.0F);
    }

    private void set(final Found found, final float value) {
        // Every offset is written only here, so stored values always lie between 0 and the view's
        // maximum.
        this.offsets.put(found.path, Math.clamp(value, 0.0F, NativeUiScroll.maximum(found.box)));
        this.target = found.box.node();
    }

    /**
     * The innermost shown scroll view at the point: with a thumb track under the pointer for
     * presses, or with content to scroll for the wheel.
     */
    private Found find(final NativeUiLayout.Box box, final String parent, final int occurrence, final double x, final double y, final boolean track) {
        final NativeUiScene.Node node = box.node();
        // A hidden, ignored or disabled node, or one whose clip misses the point, removes its
        // whole subtree from the search.
        if (!node.flag("visible", true) || node.flag("ignored", false) || !node.flag("enabled", true) || !box.clip().contains(x, y)) return null;
        final String path = path(node, parent, occurrence);
        final Map<String, Integer> occurrences = new HashMap<>();
        Found found = null;
        for (final NativeUiLayout.Box child : box.children()) {
            final Found inner = find(child, path, occurrences.merge(child.node().name(), 1, Integer::sum) - 1, x, y, track);
            // The last matching child wins, and any match in a descendant beats this box.
            if (inner != null) found = inner;
        }
        if (found != null || !node.scroll()) return found;
        if (track) {
            final NativeUiScroll.Model model = NativeUiScroll.model(box, this.offset(path));
            // Press mode needs a scrollable model with the pointer on its track.
            return model != null && model.maximum() > 0.0F && model.containsTrack(x, y) ? new Found(box, path) : null;
        }
        // Wheel mode needs the pointer inside the box and something to scroll, so a view with
        // nothing to scroll lets the wheel reach an outer one.
        return box.bounds().contains(x, y) && NativeUiScroll.maximum(box) > 0.0F ? new Found(box, path) : null;
    }

    private static Found byPath(final NativeUiLayout.Box box, final String parent, final int occurrence, final String wanted) {
        final String path = path(box.node(), parent, occurrence);
        if (path.equals(wanted)) return new Found(box, path);
        // The prefix test only prunes branches; a result needs an exact match.
        if (!wanted.startsWith(path)) return null;
        final Map<String, Integer> occurrences = new HashMap<>();
        for (final NativeUiLayout.Box child : box.children()) {
            final Found found = byPath(child, path, occurrences.merge(child.node().name(), 1, Integer::sum) - 1, wanted);
            if (found != null) return found;
        }
        return null;
    }

    private static NativeUiLayout.Box find(final NativeUiLayout.Box box, final NativeUiScene.Node node) {
        if (box.node() == node) return box;
        for (final NativeUiLayout.Box child : box.children()) {
            final NativeUiLayout.Box found = find(child, node);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The name length keeps names with separators from colliding.
     */
    private static String path(final NativeUiScene.Node node, final String parent, final int occurrence) {
        // Example: one node named a/b gives /3:a/b:0, while a node a with child b gives
        // /1:a:0/1:b:0, so the two never collide.
        return parent + '/' + node.name().length() + ':' + node.name() + ':' + occurrence;
    }

    private record Found(NativeUiLayout.Box box, String path) {
    }
}
