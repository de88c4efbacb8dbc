/*
 * Holds a finite anchor point and computes how far a node must shift to follow it. Nodes flagged
 * follows_cursor are centred on the point. Other nodes are placed beside it only when insideParent
 * or their own flag allows.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

public record NativeUiCursorPlacement(float x, float y, boolean insideParent) {
	public NativeUiCursorPlacement {
		if (!Float.isFinite(x) || !Float.isFinite(y)) {
			throw new IllegalArgumentException("Non-finite native UI anchor");
		}
	}

	NativeUiLayout.Size offset(final NativeUiScene.Node node, final NativeUiLayout.Rect bounds, final NativeUiLayout.Rect parent, final float originX, final float originY) {
		if (node.flag("follows_cursor", false)) return new NativeUiLayout.Size(x - bounds.width() * 0.5f - (bounds.x() - originX), y - bounds.height() * 0.5f - (bounds.y() - originY));
		if (!insideParent && !node.flag("follows_cursor_inside_parent", false)) return null;
		// A node with zero width or height is moved by a large fixed offset instead of being
		// placed.
		if (bounds.width() == 0f || bounds.height() == 0f) return new NativeUiLayout.Size(30_000f, 30_000f);
		// A negative parent extent makes its start coordinate the limit.
		final float right = parent.width() < 0f ? parent.x() : parent.x() + parent.width();
		final float bottom = parent.height() < 0f ? parent.y() : parent.y() + parent.height();
		// The node goes 10 right of the point if it fits, otherwise 10 left of it. For example, x
		// 90, width 20 and right edge 100 fail the check (120 > 100), so the target is 90 - 30 =
		// 60.
		final float targetX = x + bounds.width() + 10f <= right ? x + 10f : x - bounds.width() - 10f;
		final float targetY = y + bounds.height() + 10f <= bottom ? y + 10f : y - bounds.height() - 10f;
		return new NativeUiLayout.Size(originX - bounds.x() + targetX, originY - bounds.y() + targetY);
	}
}
