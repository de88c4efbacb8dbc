/*
 * Validates grid nodes that declare a collection window and works out which item indices a
 * laid-out grid should currently show. `from` reads the collection_* properties. It accepts only a
 * horizontally rescaled, horizontally filled grid without fixed dimensions and with ranges inside
 * the collection size. It also checks that the children carry, in order, exactly the source
 * indices the window lists. `visible` walks the layout box tree depth-first and turns each
 * collection grid's visible clip into a whole-row window. It can also keep the rows around a
 * focused cell, and it keys each window by the collection key. Malformed integers, invalid windows
 * or a repeated key throw IllegalArgumentException.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.UiBindings;

public record NativeUiCollectionWindow(String key, int size, UiBindings.Window range, float cellWidth, float cellHeight) {
	public static NativeUiCollectionWindow from(final NativeUiScene.Node node) {
		// Only a missing key gives null; every other problem below throws.
		if (!node.properties().has("collection_window_key")) return null;
		final String key = node.string("collection_window_key", "");
		final int size = integer(node.properties().get("collection_size"));
		final int start = integer(node.properties().get("collection_start"));
		final int count = integer(node.properties().get("collection_count"));
		// The retained range is optional and defaults to empty.
		final int retainedStart = node.properties().has("collection_retained_start") ? integer(node.properties().get("collection_retained_start")) : 0;
		final int retainedCount = node.properties().has("collection_retained_count") ? integer(node.properties().get("collection_retained_count")) : 0;
		final float width = NativeUiLayout.vector(node, "collection_cell_size", 0, 0f);
		final float height = NativeUiLayout.vector(node, "collection_cell_size", 1, 0f);
		if (!node.type().equals("grid")
			|| !node.string("grid_rescaling_type", "").equals("horizontal")
			|| node.string("grid_fill_direction", "horizontal").equals("vertical")
			|| node.properties().has("grid_dimensions")
			|| key.isEmpty()
			|| key.length() > 16_384
			|| size < 1
			|| size > 8_192
			|| start < 0
			|| start >= size
			|| count < 1
			|| count > size - start
			|| width <= 0f
			|| height <= 0f
			|| retainedStart < 0
			|| retainedStart >= size
			|| retainedCount < 0
			|| retainedCount > size - retainedStart) {
			throw new IllegalArgumentException("Invalid native collection window");
		}
		final UiBindings.Window range = new UiBindings.Window(start, count, retainedStart, retainedCount);
		final List<Integer> indices = range.indices(size);
		// Each child must stand for one listed index, so a window whose cell views were dropped is
		// rejected here.
		if (indices.size() != node.children().size()) {
			throw new IllegalArgumentException("Native collection window lost its cell views");
		}
		for (int index = 0; index < node.children().size(); index++) {
			final int bound = integer(node.children().get(index).properties().get("collection_index"));
			if (bound != indices.get(index)) {
				throw new IllegalArgumentException("Native collection window lost its source index");
			}
		}
		return new NativeUiCollectionWindow(key, size, range, width, height);
	}

	public static Map<String, UiBindings.Window> visible(final NativeUiLayout.Box root) {
		return visible(root, null);
	}

	public static Map<String, UiBindings.Window> visible(final NativeUiLayout.Box root, final NativeUiScene.Node focused) {
		final Map<String, UiBindings.Window> result = new HashMap<>();
		collect(root, focused, result);
		return Map.copyOf(result);
	}

	private static void collect(final NativeUiLayout.Box box, final NativeUiScene.Node focused, final Map<String, UiBindings.Window> result) {
		final NativeUiCollectionWindow value = from(box.node());
		if (value != null) {
			final NativeUiLayout.Rect clip = box.visibleBounds();
			// A box 100 wide with cells 30 wide gives floor(3.33) = 3 columns, kept within 1 to
			// 128.
			final int columns = Math.clamp((int) Math.floor(box.bounds().width() / value.cellWidth), 1, 128);
			// For example, 10 items in 3 columns need 4 rows.
			final int rows = Math.ceilDiv(value.size, columns);
			// One extra row above and below the clip is kept as margin. For example, a clip 65
			// below the box top with cells 30 high gives floor(2.16) - 1 = row 1.
			final int firstRow = (int) Math.clamp(Math.floor(((double) clip.y() - box.bounds().y()) / value.cellHeight) - 1, 0, rows - 1);
			final int endRow = (int) Math.clamp(Math.ceil(((double) clip.y() + clip.height() - box.bounds().y()) / value.cellHeight) + 1, firstRow + 1, rows);
			// An empty clip falls back to a window holding only index 0.
			final int start = clip.width() <= 0f || clip.height() <= 0f ? 0 : Math.min(value.size - 1, firstRow * columns);
			final int end = clip.width() <= 0f || clip.height() <= 0f ? 1 : Math.min(value.size, endRow * columns);
			int retainedStart = 0;
			int retainedCount = 0;
			// Focus counts only if the focused node lies inside this grid's subtree.
			if (focused != null && focused.properties().has("collection_index") && contains(box.node(), focused)) {
				final int selected = integer(focused.properties().get("collection_index"));
				if (selected >= 0 && selected < value.size) {
					final int focusRow = selected / columns;
					// Keeps the focus row plus one row on each side. For example, with 3 columns,
					// index 7 is on row 2, giving indices 3 up to min(size, 12).
					final int first = Math.max(0, focusRow - 1) * columns;
					final int last = Math.min(value.size, (focusRow + 2) * columns);
					// The band is retained only when it is not already inside the visible window.
					if (first < start || last > end) {
						retainedStart = first;
						retainedCount = last - first;
					}
				}
			}
			// The count is forced to at least 1 so the window is never empty.
			if (result.put(value.key, new UiBindings.Window(start, Math.max(1, end - start), retainedStart, retainedCount)) != null) {
				throw new IllegalArgumentException("Duplicate native collection window identity");
			}
		}
		// Recursion also enters the children of collection grids, so nested grids are collected
		// too.
		for (final NativeUiLayout.Box child : box.children()) collect(child, focused, result);
	}

	private static boolean contains(final NativeUiScene.Node node, final NativeUiScene.Node selected) {
		if (node == selected) return true;
		for (final NativeUiScene.Node child : node.children()) if (contains(child, selected)) return true;
		return false;
	}

	private static int integer(final JsonElement value) {
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
			throw new IllegalArgumentException("Invalid native collection window integer");
		}
		try {
			// intValueExact rejects fractions and values outside int range, such as 2.5 or 3e10.
			return value.getAsBigDecimal().intValueExact();
		} catch (final ArithmeticException invalid) {
			throw new IllegalArgumentException("Invalid native collection window integer", invalid);
		}
	}
}
