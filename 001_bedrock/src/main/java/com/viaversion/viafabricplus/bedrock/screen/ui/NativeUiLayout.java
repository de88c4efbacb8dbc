/*
 * Turns a tree of native UI scene nodes into a tree of Box records with absolute bounds, clip
 * rectangles and summed layers for one screen size. layout resets the per-call state (scroll
 * offsets, the cursor function and the measure cache) and then place walks the tree top-down. For
 * each node, measure works out its size and anchors plus offset put it inside the area its parent
 * hands out, and stack panels, grids and plain containers each hand out those areas in their own
 * way. A scroll view is placed like any node first and is then shifted, reclipped and given a
 * thumb, and cursor-following nodes are moved last with their whole subtree.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Places a native UI scene the way JSON UI does: sizes and offsets relative to the parent, anchors,
 * stack panels, grids (with collection windows), scroll views with their viewport and thumb, layers
 * that add up from parent to child, and clipping for clips_children and scroll viewports.
 */
public final class NativeUiLayout {
    /**
     * These node types take a natural size from Metrics when sized "default"; other types with a
     * default size are measured from their children.
     */
    private static final Set<String> LEAVES = Set.of("label", "image", "button", "toggle");
    private final Metrics metrics;
    private final NativeUiAnimations animations;
    /**
     * Keyed by node identity and cleared on each layout call. There is one entry per node, reused
     * only when the four extents it was measured with match exactly.
     */
    private final Map<NativeUiScene.Node, Measured> measured = new IdentityHashMap<>();
    /**
     * Scroll offsets per scroll view node for the current layout call; a node without an entry
     * sits at offset 0.
     */
    private Map<NativeUiScene.Node, Float> scroll = Map.of();
    private Function<NativeUiScene.Node, NativeUiCursorPlacement> cursor = node -> null;

    public NativeUiLayout(final Metrics metrics, final NativeUiAnimations animations) {
        this.metrics = metrics;
        this.animations = animations;
    }

    public Box layout(final NativeUiScene.Node root, final int width, final int height, final Map<NativeUiScene.Node, Float> scroll) {
        // In this overload no node follows the cursor.
        return this.layout(root, width, height, scroll, node -> null);
    }

    /**
     * The cursor function names the nodes that follow the pointer; they are moved there after
     * everything else is placed.
     */
    public Box layout(
        final NativeUiScene.Node root, final int width, final int height, final Map<NativeUiScene.Node, Float> scroll,
        final Function<NativeUiScene.Node, NativeUiCursorPlacement> cursor
    ) {
        this.scroll = scroll;
        this.cursor = cursor;
        // Sizes depend on the current animation values, so nothing measured in an earlier call is
        // kept.
        this.measured.clear();
        final Rect screen = new Rect(0.0F, 0.0F, width, height);
        // The root is laid out against the whole screen: its area, its percentage base and its
        // fill extents are all the screen size, and the screen is its clip.
        return this.place(root, screen, width, height, width, height, 0.0F, screen, null);
    }

    /**
     * A number, or one element of a numeric array; anything else gives the fallback.
     */
    public static float vector(final NativeUiScene.Node node, final String property, final int axis, final float fallback) {
        final JsonElement value = node.properties().get(property);
        if (value == null) return fallback;
        // With "size": [10, 20], axis 1 gives 20; a one-element array with axis 1, or a string,
        // gives the fallback.
        final JsonElement element = value.isJsonArray()
            ? value.getAsJsonArray().size() > axis ? value.getAsJsonArray().get(axis) : null
            : value;
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) return fallback;
        final float result = element.getAsFloat();
        // NaN and the infinities throw instead of falling back.
        if (!Float.isFinite(result)) throw new IllegalArgumentException("Non-finite native UI property");
        return result;
    }

    public static float dimension(final JsonElement value, final float parent, final float content, final float fill) {
        final NativeUiDimension dimension = NativeUiDimension.parse(value);
        // content is passed both as the content size and as the natural size, with 0 as the
        // other-axis value; when parse gives null the result is 0.
        return dimension == null ? 0.0F : dimension.resolve(parent, content, fill, 0.0F, content);
    }

    private Box place(
        final NativeUiScene.Node node, final Rect area, final float baseWidth, final float baseHeight,
        final float fillWidth, final float fillHeight, final float parentLayer, final Rect clip, final Rect forced
    ) {
        final Rect bounds;
        // Only the scroll thumb is placed with a forced rectangle, which the scroll model has
        // already worked out, so size, offset and anchors are all skipped for it.
        if (forced != null) {
            bounds = forced;
        } else {
            final Size size = this.measure(node, baseWidth, baseHeight, fillWidth, fillHeight);
            final float offsetX = this.resolve(node, "offset", 0, baseWidth, 0.0F, 0.0F, 0.0F, 0.0F);
            final float offsetY = this.resolve(node, "offset", 1, baseHeight, 0.0F, 0.0F, 0.0F, 0.0F);
            final String from = node.string("anchor_from", "center");
            final String to = node.string("anchor_to", from);
            // For example, take area (0,0,200,100), size 50x20 and offset (5,5). With top_left to
            // top_left the node lands at (5,5); with center to center it lands at 100-25+5 = 80
            // and 50-10+5 = 45. anchor_to defaults to anchor_from.
            bounds = new Rect(
                area.x() + anchor(from, 0) * area.width() - anchor(to, 0) * size.width() + offsetX,
                area.y() + anchor(from, 1) * area.height() - anchor(to, 1) * size.height() + offsetY,
                size.width(),
                size.height()
            );
        }
        // Layers add up, so a node's layer is the sum of every layer property on its path from the
        // root.
        final float layer = parentLayer + node.number("layer", 0.0F);
        // The node keeps the clip it was given; only its children get the narrowed one.
        final Rect inner = node.flag("clips_children", false) ? clip.intersect(bounds) : clip;
        final List<Box> children = switch (node.type()) {
            case "stack_panel" -> this.stack(node, bounds, layer, inner);
            case "grid" -> this.grid(node, bounds, layer, inner);
            default -> {
                final List<Box> result = new ArrayList<>();
                for (final NativeUiScene.Node child : node.children()) {
                    // Plain containers give every child the whole parent box as its area, its
                    // percentage base and its fill extents.
                    result.add(this.place(child, bounds, bounds.width(), bounds.height(), bounds.width(), bounds.height(), layer, inner, null));
                }
                yield result;
            }
        };
        // content and scrollViewport start out equal to bounds, and scrollView replaces them for
        // scroll nodes.
        Box box = new Box(node, bounds, clip, bounds, bounds, layer, List.copyOf(children));
        if (node.scroll()) box = this.scrollView(box, inner);
        final NativeUiCursorPlacement placement = this.cursor.apply(node);
        if (placement != null) {
            // A null delta leaves the node where layout put it. Otherwise the whole subtree moves
            // and is reclipped from the clip the node came in with.
            final Size delta = placement.offset(node, bounds, area, 0.0F, 0.0F);
            if (delta != null) box = reclip(translate(box, delta.width(), delta.height()), clip);
        }
        return box;
    }

    private List<Box> stack(final NativeUiScene.Node node, final Rect bounds, final float layer, final Rect clip) {
        final boolean horizontal = node.string("orientation", "vertical").equals("horizontal");
        final int axis = horizontal ? 0 : 1;
        final float length = horizontal ? bounds.width() : bounds.height();
        // The first pass sums the children that do not fill; fill children share what is left.
        float used = 0.0F;
        int fills = 0;
        for (final NativeUiScene.Node child : node.children()) {
            if (collapsed(child)) continue;
            // Children with a fill unit on the stack axis are only counted here. Every other
            // visible child is measured with zero fill extents and its length is added up.
            if (this.term(child, "size", axis) != null && this.term(child, "size", axis).uses(NativeUiDimension.Unit.FILL)) fills++;
            else used += extent(this.measure(child, bounds.width(), bounds.height(), 0.0F, 0.0F), axis);
        }
        // A vertical stack 100 high, with children of 30 and 20 and two fill children, gives each
        // fill child (100-50)/2 = 25. When the fixed children overflow, the share is 0 rather than
        // negative.
        final float fill = fills == 0 ? 0.0F : Math.max(0.0F, length - used) / fills;
        final List<Box> result = new ArrayList<>();
        float position = horizontal ? bounds.x() : bounds.y();
        for (final NativeUiScene.Node child : node.children()) {
            // Collapsed children are still placed, in a zero-length slot, so they keep a box but
            // take no room.
            final float childLength = collapsed(child) ? 0.0F : extent(this.measure(child, bounds.width(), bounds.height(),
                horizontal ? fill : bounds.width(), horizontal ? bounds.height() : fill), axis);
            // The slot is exactly as long as the child, so anchors only act across the stack.
            final Rect slot = horizontal
                ? new Rect(position, bounds.y(), childLength, bounds.height())
                : new Rect(bounds.x(), position, bounds.width(), childLength);
            // Percentages still resolve against the whole stack. The fill extent is the first-pass
            // share along the stack axis and the stack's own size across it.
            result.add(this.place(child, slot, bounds.width(), bounds.height(), horizontal ? fill : bounds.width(), horizontal ? bounds.height() : fill, layer, clip, null));
            position += childLength;
        }
        return result;
    }

    private List<Box> grid(final NativeUiScene.Node node, final Rect bounds, final float layer, final Rect clip) {
        final Grid grid = this.cells(node, bounds.width(), bounds.height());
        final List<Box> result = new ArrayList<>();
        for (int index = 0; index < node.children().size(); index++) {
            final NativeUiScene.Node child = node.children().get(index);
            final int[] cell = grid.cell(child, index);
            // Cells are uniform, so a child's area is its column and row times the cell size,
            // counted from the grid's corner; for example, 32x32 cells and cell [2,1] give an
            // offset of (64,32).
            final Rect area = new Rect(bounds.x() + cell[0] * grid.width, bounds.y() + cell[1] * grid.height, grid.width, grid.height);
            // A child's percentage base and fill extents are its cell, not the whole grid.
            result.add(this.place(child, area, grid.width, grid.height, grid.width, grid.height, layer, clip, null));
        }
        return result;
    }

    /**
     * Windowed grids take their cell size from collection_cell_size and their column count from the
     * width, as the window computation does. Fixed dimensions split the grid evenly unless the grid
     * is sized by its content; otherwise the first cell's size is used.
     */
    private Grid cells(final NativeUiScene.Node node, final float width, final float height) {
        final boolean vertical = node.string("grid_fill_direction", "horizontal").equals("vertical");
        final String rescaling = node.string("grid_rescaling_type", "none");
        final int[] dimensions = pair(node.properties().get("grid_dimensions"));
        if (node.properties().has("collection_window_key")) {
            final float cellWidth = vector(node, "collection_cell_size", 0, 0.0F);
            final float cellHeight = vector(node, "collection_cell_size", 1, 0.0F);
            final int size = (int) node.number("collection_size", node.children().size());
            // A width of 300 with 64-wide cells gives floor(4.69) = 4 columns. The count is
            // clamped to 1..128, and a cell width of zero or less gives one column.
            final int columns = cellWidth <= 0.0F ? 1 : Math.clamp((int) Math.floor(width / cellWidth), 1, 128);
            // Rows come from collection_size, falling back to the child count, and there is always
            // at least one row. Windowed grids ignore the fill direction and always fill by row.
            return new Grid(cellWidth, cellHeight, columns, Math.ceilDiv(Math.max(size, 1), columns), false);
        }
        final int count = node.children().size();
        final NativeUiDimension sizeX = this.term(node, "size", 0);
        // A missing width, or a content or default width, means the grid grows with its cells, so
        // the cell size cannot come from dividing the grid.
        final boolean contentSized = sizeX == null || sizeX.uses(NativeUiDimension.Unit.CONTENT) || sizeX.uses(NativeUiDimension.Unit.DEFAULT);
        float cellWidth;
        float cellHeight;
        // A 200x100 grid with grid_dimensions [4,2] and no rescaling has 50x50 cells.
        if (dimensions != null && dimensions[0] > 0 && dimensions[1] > 0 && !contentSized && !Set.of("horizontal", "vertical").contains(rescaling)) {
            cellWidth = width / dimensions[0];
            cellHeight = height / dimensions[1];
        } else if (count > 0) {
            // The first child is measured with the grid as both base and fill, and every cell
            // takes its size.
            final Size first = this.measure(node.children().getFirst(), width, height, width, height);
            cellWidth = first.width();
            cellHeight = first.height();
        } else {
            cellWidth = cellHeight = 0.0F;
        }
        int columns;
        int rows;
        // Horizontal rescaling fits as many columns as the width allows and adds rows as needed;
        // for example, 7 children in 3 columns give ceilDiv(7,3) = 3 rows.
        if (rescaling.equals("horizontal")) {
            columns = cellWidth <= 0.0F ? 1 : Math.max(1, (int) Math.floor(width / cellWidth));
            rows = Math.ceilDiv(Math.max(count, 1), columns);
        } else if (rescaling.equals("vertical")) {
            rows = cellHeight <= 0.0F ? 1 : Math.max(1, (int) Math.floor(height / cellHeight));
            columns = Math.ceilDiv(Math.max(count, 1), rows);
        } else if (dimensions != null && dimensions[0] > 0) {
            columns = dimensions[0];
            // grid_dimensions fixes the column count, but rows grow past the authored count when
            // there are more children than cells.
            rows = Math.max(dimensions[1], Math.ceilDiv(Math.max(count, 1), columns));
        } else {
            // Without dimensions or rescaling, all children go in one row.
            columns = Math.max(count, 1);
            rows = 1;
        }
        return new Grid(cellWidth, cellHeight, columns, rows, vertical);
    }

    private record Grid(float width, float height, int columns, int rows, boolean vertical) {
        /**
         * grid_position wins, then a windowed collection index, then the child's order.
         */
        int[] cell(final NativeUiScene.Node child, final int order) {
            final int[] position = pair(child.properties().get("grid_position"));
            if (position != null) return position;
            final int index = child.properties().has("collection_index") ? (int) child.number("collection_index", order) : order;
            // Vertical fill runs down a column first. Index 5 with 3 rows filling vertically lands
            // in [1,2], while with 3 columns filling horizontally it lands in [2,1].
            return this.vertical ? new int[]{index / this.rows, index % this.rows} : new int[]{index % this.columns, index / this.columns};
        }
    }

    private static int[] pair(final JsonElement value) {
        // Anything but a two-element array gives null, which callers treat as absent.
        if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 2) return null;
        final JsonArray array = value.getAsJsonArray();
        return new int[]{array.get(0).getAsInt(), array.get(1).getAsInt()};
    }

    /**
     * Moves the scroll content by the clamped offset, clips it to the viewport, and sizes and
     * places the thumb for the current offset.
     */
    private Box scrollView(final Box view, final Rect clip) {
        final NativeUiScene.Node node = view.node();
        // The viewport and content are looked up by the names the scroll node declares. Without a
        // viewport, the scroll view's own bounds act as one.
        final Box viewport = NativeUiScroll.descendant(view, node.string("scroll_view_port", ""));
        final Box content = NativeUiScroll.descendant(view, node.string("scroll_content", ""));
        final Rect port = viewport == null ? view.bounds() : viewport.bounds();
        // Without a named content, the scrolled part is the viewport's children, or all children
        // that are not scrollbar parts.
        final List<Box> moving = new ArrayList<>();
        if (content != null) moving.add(content);
        else if (viewport != null) moving.addAll(viewport.children());
        else for (final Box child : view.children()) if (!scrollbarPart(node, child.node())) moving.add(child);
        Rect extent = null;
        // extent is the union of everything that moves, taken before the shift. With nothing
        // moving it is an empty rectangle at the viewport's corner.
        for (final Box box : moving) extent = extent == null ? box.bounds() : union(extent, box.bounds());
        if (extent == null) extent = new Rect(port.x(), port.y(), 0.0F, 0.0F);
        // A temporary box whose content is the unshifted extent and whose viewport is port, so
        // NativeUiScroll can work out the maximum and the axis before anything moves.
        final Box measuring = new Box(node, view.bounds(), view.clip(), extent, port, view.layer(), view.children());
        // The stored offset is clamped between 0 and the model's maximum; a view with no entry
        // starts at 0.
        final float offset = Math.clamp(this.scroll.getOrDefault(node, 0.0F), 0.0F, NativeUiScroll.maximum(measuring));
        final boolean horizontal = NativeUiScroll.horizontal(measuring);
        final float dx = horizontal ? -offset : 0.0F;
        // Content moves against the offset: an offset of 40 on a vertical view moves the content
        // up by 40.
        final float dy = horizontal ? 0.0F : -offset;
        final Map<NativeUiScene.Node, Box> shifted = new IdentityHashMap<>();
        // shifted is keyed by node identity, so substitute swaps in exactly these subtrees
        // wherever they sit below the view.
        for (final Box box : moving) shifted.put(box.node(), translate(box, dx, dy));
        Box result = new Box(node, view.bounds(), view.clip(), translateRect(extent, dx, dy), port, view.layer(),
            view.children().stream().map(child -> substitute(child, shifted)).toList());
        // The children still carry clips from before the shift. reclip rebuilds them from the
        // view's own clip, and the scrolled parts are now also narrowed to the viewport.
        result = reclip(result, result.clip());
        final NativeUiScroll.Model model = NativeUiScroll.model(result, offset);
        if (model != null) {
            final Box thumb = model.originalThumb();
            // The thumb is placed again at the model's rectangle. Passing its layer minus its own
            // layer property lets place add that property back, so the thumb keeps the same layer.
            final Box placed = this.place(thumb.node(), model.thumb(), model.thumb().width(), model.thumb().height(),
                model.thumb().width(), model.thumb().height(), thumb.layer() - thumb.node().number("layer", 0.0F), thumb.clip(), model.thumb());
            // Only the thumb subtree is swapped; the rest of the scrolled result is kept.
            result = substitute(result, Map.of(thumb.node(), placed));
        }
        return result;
    }

    private static boolean scrollbarPart(final NativeUiScene.Node view, final NativeUiScene.Node child) {
        final String name = child.name();
        // Unnamed children never count as scrollbar parts, so they always scroll and are always
        // clipped to the viewport.
        return !name.isEmpty() && (name.equals(view.string("scroll_box_and_track_panel", ""))
            || name.equals(view.string("scrollbar_track", "")) || name.equals(view.string("scrollbar_box", "")));
    }

    /**
     * A replaced node takes its whole subtree from the replacement. Other nodes are rebuilt with
     * the same fields, so that replacements deeper down can still reach them.
     */
    private static Box substitute(final Box box, final Map<NativeUiScene.Node, Box> replacements) {
        final Box replacement = replacements.get(box.node());
        if (replacement != null) return replacement;
        return new Box(box.node(), box.bounds(), box.clip(), box.content(), box.scrollViewport(), box.layer(),
            box.children().stream().map(child -> substitute(child, replacements)).toList());
    }

    /**
     * Moves the bounds, content and viewport of the box and every descendant but leaves clips
     * where they were, which is why callers reclip afterwards.
     */
    static Box translate(final Box box, final float dx, final float dy) {
        return new Box(box.node(), translateRect(box.bounds(), dx, dy), box.clip(), translateRect(box.content(), dx, dy),
            translateRect(box.scrollViewport(), dx, dy), box.layer(), box.children().stream().map(child -> translate(child, dx, dy)).toList());
    }

    /**
     * Recomputes the clips of a subtree from the clip of its root: clips_children clips to the
     * bounds, and a scroll view clips everything but its scrollbar to the viewport.
     */
    static Box reclip(final Box box, final Rect clip) {
        final NativeUiScene.Node node = box.node();
        final Rect inner = node.flag("clips_children", false) ? clip.intersect(box.bounds()) : clip;
        final List<Box> children = new ArrayList<>();
        for (final Box child : box.children()) {
            // Inside a scroll view, children other than scrollbar parts also have the viewport
            // intersected into their clip, while the track and thumb are clipped only by the
            // view's own clip.
            children.add(reclip(child, node.scroll() && !scrollbarPart(node, child.node()) ? inner.intersect(box.scrollViewport()) : inner));
        }
        // The root takes the clip passed in, and every child's clip is worked out again from it.
        return new Box(node, box.bounds(), clip, box.content(), box.scrollViewport(), box.layer(), List.copyOf(children));
    }

    private static Rect translateRect(final Rect rect, final float dx, final float dy) {
        return new Rect(rect.x() + dx, rect.y() + dy, rect.width(), rect.height());
    }

    private static Rect union(final Rect a, final Rect b) {
        final float left = Math.min(a.x(), b.x());
        final float top = Math.min(a.y(), b.y());
        // The smallest rectangle that covers both: (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
        return new Rect(left, top, Math.max(a.x() + a.width(), b.x() + b.width()) - left, Math.max(a.y() + a.height(), b.y() + b.height()) - top);
    }

    private static boolean collapsed(final NativeUiScene.Node node) {
        // Collapsed children take no room in a stack and add nothing to the content size.
        return !node.flag("visible", true) || node.flag("ignored", false);
    }

    private static float extent(final Size size, final int axis) {
        return axis == 0 ? size.width() : size.height();
    }

    /**
     * Fractions of the anchor name along one axis: 0 for left or top, 0.5 for the middle, 1 for
     * right or bottom.
     */
    private static float anchor(final String name, final int axis) {
        // The horizontal part looks for left or right anywhere in the name, and the vertical part
        // only at its start. So "top_right" gives 1 across and 0 down, and "left_middle" gives 0
        // and 0.5.
        final String part = axis == 0
            ? name.contains("left") ? "start" : name.contains("right") ? "end" : "middle"
            : name.startsWith("top") ? "start" : name.startsWith("bottom") ? "end" : "middle";
        return switch (part) {
            case "start" -> 0.0F;
            case "end" -> 1.0F;
            default -> 0.5F;
        };
    }

    /**
     * The animated value replaces the authored one. Without a size, labels take their text size
     * and everything else fills its parent.
     */
    private NativeUiDimension term(final NativeUiScene.Node node, final String property, final int axis) {
        // Animations are asked first for every property, so an animated value applies even where
        // the node authors none.
        final NativeUiDimension animated = this.animations == null ? null : this.animations.dimension(node, property, axis);
        if (animated != null) return animated;
        final JsonElement value = node.properties().get(property);
        // Only a two-element array is accepted. A scalar or an array of any other length throws,
        // while a missing or JSON null value falls through to the default.
        if (value != null && value.isJsonArray() && value.getAsJsonArray().size() == 2) {
            return NativeUiDimension.parse(value.getAsJsonArray().get(axis));
        }
        if (value != null && !value.isJsonNull()) throw new IllegalArgumentException("Invalid native UI " + property);
        // The size default is "default" for labels and "100%" otherwise. Other properties default
        // to null, so offset resolves to 0 and min_size and max_size are not applied.
        return property.equals("size") ? NativeUiDimension.parse(new com.google.gson.JsonPrimitive(node.type().equals("label") ? "default" : "100%")) : null;
    }

    private float resolve(final NativeUiScene.Node node, final String property, final int axis, final float parent,
                          final float content, final float fill, final float other, final float natural) {
        final NativeUiDimension dimension = this.term(node, property, axis);
        return dimension == null ? 0.0F : dimension.resolve(parent, content, fill, other, natural);
    }

    /**
     * The node's size for the given parent extents. Content is only measured when a term needs it.
     */
    private Size measure(final NativeUiScene.Node node, final float baseWidth, final float baseHeight, final float fillWidth, final float fillHeight) {
        final Measured cached = this.measured.get(node);
        // There is a hit only when all four extents equal the stored ones exactly; a different
        // parent or fill share measures again and overwrites the node's one entry.
        if (cached != null && cached.matches(baseWidth, baseHeight, fillWidth, fillHeight)) return cached.size;
        final NativeUiDimension width = this.term(node, "size", 0);
        final NativeUiDimension height = this.term(node, "size", 1);
        final boolean leaf = LEAVES.contains(node.type());
        // Content is measured for a content unit on either axis, and also for a default unit on
        // containers; leaves with a default size use Metrics instead of their children.
        final boolean needsContent = width.uses(NativeUiDimension.Unit.CONTENT) || height.uses(NativeUiDimension.Unit.CONTENT)
            || !leaf && (width.uses(NativeUiDimension.Unit.DEFAULT) || height.uses(NativeUiDimension.Unit.DEFAULT));
        final Size intrinsic = leaf && (width.uses(NativeUiDimension.Unit.DEFAULT) || height.uses(NativeUiDimension.Unit.DEFAULT))
            ? this.metrics.intrinsic(node) : new Size(0.0F, 0.0F);
        // Content is measured against the parent extents, which is what percentages of the
        // children resolve against while the node's own size is still open.
        final Size content = needsContent ? this.content(node, baseWidth, baseHeight) : new Size(0.0F, 0.0F);
        // A width given in terms of height needs the height first and receives it as its
        // other-axis value. Otherwise width comes first and height may refer to it.
        final boolean heightFirst = width.uses(NativeUiDimension.Unit.HEIGHT);
        float resolvedWidth;
        float resolvedHeight;
        if (heightFirst) {
            resolvedHeight = height.resolve(baseHeight, content.height(), fillHeight, 0.0F, intrinsic.height());
            resolvedWidth = width.resolve(baseWidth, content.width(), fillWidth, resolvedHeight, intrinsic.width());
        } else {
            resolvedWidth = width.resolve(baseWidth, content.width(), fillWidth, 0.0F, intrinsic.width());
            // A label's natural height follows the lines its text wraps into at its width.
            final float natural = node.type().equals("label") && height.uses(NativeUiDimension.Unit.DEFAULT)
                ? this.metrics.constrained(node, resolvedWidth).height() : intrinsic.height();
            resolvedHeight = height.resolve(baseHeight, content.height(), fillHeight, resolvedWidth, natural);
        }
        // min and max resolve with the parent as both base and fill. max is applied first, so a
        // minimum larger than the maximum wins.
        resolvedWidth = this.limit(node, 0, resolvedWidth, baseWidth, content.width());
        resolvedHeight = this.limit(node, 1, resolvedHeight, baseHeight, content.height());
        // Negative sizes are floored to zero before they are cached.
        final Size size = new Size(Math.max(0.0F, resolvedWidth), Math.max(0.0F, resolvedHeight));
        this.measured.put(node, new Measured(baseWidth, baseHeight, fillWidth, fillHeight, size));
        return size;
    }

    private float limit(final NativeUiScene.Node node, final int axis, final float value, final float parent, final float content) {
        float result = value;
        final NativeUiDimension minimum = this.term(node, "min_size", axis);
        final NativeUiDimension maximum = this.term(node, "max_size", axis);
        if (maximum != null && !maximum.uses(NativeUiDimension.Unit.DEFAULT)) result = Math.min(result, maximum.resolve(parent, content, parent, 0.0F, 0.0F));
        if (minimum != null && !minimum.uses(NativeUiDimension.Unit.DEFAULT)) result = Math.max(result, minimum.resolve(parent, content, parent, 0.0F, 0.0F));
        return result;
    }

    /**
     * The extent of the children: stacked along a stack panel's axis, cells for a grid, and the
     * farthest child edge otherwise.
     */
    private Size content(final NativeUiScene.Node node, final float width, final float height) {
        // A label's content size is its Metrics intrinsic size, whatever its children are.
        if (node.type().equals("label")) return this.metrics.intrinsic(node);
        if (node.type().equals("grid")) {
            final Grid grid = this.cells(node, width, height);
            // A grid's content is its whole cell table; for example, 3 columns by 2 rows of 40x20
            // cells gives 120x40.
            return new Size(grid.width * grid.columns, grid.height * grid.rows);
        }
        final boolean stack = node.type().equals("stack_panel");
        final boolean horizontal = node.string("orientation", "vertical").equals("horizontal");
        float contentWidth = 0.0F;
        float contentHeight = 0.0F;
        for (final NativeUiScene.Node child : node.children()) {
            if (collapsed(child)) continue;
            // A child that is itself a share of its parent cannot size that parent.
            final Size size = this.measure(child, width, height, 0.0F, 0.0F);
            // Negative offsets count as 0, so a child pulled outward never shrinks the content.
            final float x = Math.max(0.0F, this.resolve(child, "offset", 0, width, 0.0F, 0.0F, 0.0F, 0.0F));
            final float y = Math.max(0.0F, this.resolve(child, "offset", 1, height, 0.0F, 0.0F, 0.0F, 0.0F));
            if (stack && horizontal) {
                contentWidth += size.width();
                // A horizontal stack adds up widths, and its height is the tallest child plus that
                // child's vertical offset; offsets along the stack axis are ignored.
                contentHeight = Math.max(contentHeight, size.height() + y);
            } else if (stack) {
                contentHeight += size.height();
                contentWidth = Math.max(contentWidth, size.width() + x);
            } else {
                // Plain containers take the farthest right and bottom child edge, measured from
                // the node's own corner.
                contentWidth = Math.max(contentWidth, size.width() + x);
                contentHeight = Math.max(contentHeight, size.height() + y);
            }
        }
        return new Size(contentWidth, contentHeight);
    }

    private record Measured(float baseWidth, float baseHeight, float fillWidth, float fillHeight, Size size) {
        boolean matches(final float width, final float height, final float fillX, final float fillY) {
            return this.baseWidth == width && this.baseHeight == height && this.fillWidth == fillX && this.fillHeight == fillY;
        }
    }

    public interface Metrics {
        Size intrinsic(NativeUiScene.Node node);

        Size constrained(NativeUiScene.Node node, float width);
    }

    public record Size(float width, float height) {
    }

    public record Rect(float x, float y, float width, float height) {
        /**
         * Disjoint rectangles give a negative width or height.
         */
        public Rect intersect(final Rect other) {
            final float left = Math.max(this.x, other.x);
            final float top = Math.max(this.y, other.y);
            // For example, (0,0,10,10) with (15,0,10,10) gives left 15 and width 10-15 = -5.
            return new Rect(left, top, Math.min(this.x + this.width, other.x + other.width) - left,
                Math.min(this.y + this.height, other.y + other.height) - top);
        }

        public boolean contains(final double x, final double y) {
            // Half-open like Bounds.contains, and false for every point when width or height is
            // not positive, so an empty intersection contains nothing.
            return x >= this.x && y >= this.y && x < this.x + this.width && y < this.y + this.height;
        }
    }

    /**
     * content and scrollViewport differ from bounds only for scroll views.
     */
    public record Box(NativeUiScene.Node node, Rect bounds, Rect clip, Rect content, Rect scrollViewport, float layer, List<Box> children) {
        public Rect visibleBounds() {
            // This is negative in size when the box lies wholly outside its clip, and then it
            // contains no point.
            return this.bounds.intersect(this.clip);
        }
    }
}
