/*
 * Builds the two quads of a progress_bar_renderer box from the node's visibility flags and
 * amounts: a black track of the given alpha over the whole bounds, then a bar from the left edge
 * whose width is the current share of the total.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;

import java.util.List;

/**
 * The quads of a progress_bar_renderer box: a dark track over the whole box and a bar for the
 * current share of the total, from red when empty to green when full. Bar widths snap to whole
 * screen pixels.
 */
final class NativeInventoryProgress {
    private NativeInventoryProgress() {
    }

    static List<Quad> quads(final NativeUiLayout.Box box, final float alpha, final float guiScale) {
        final var node = box.node();
        // Either the normal or the touch visibility flag shows the bar; with neither set, nothing
        // is drawn.
        if (!node.flag("progress_bar_visible", false) && !node.flag("touch_progress_bar_visible", false)) return List.of();
        final float total = node.number("progress_bar_total_amount", 0.0F);
        final float current = node.number("progress_bar_current_amount", 0.0F);
        // Negative amounts, or a current above the total, throw instead of being clamped.
        if (total < 0.0F || current < 0.0F || current > total) throw new IllegalArgumentException("Invalid native progress bar amounts");
        // A zero total (current then must be zero as well) draws nothing and avoids dividing by
        // zero.
        if (total == 0.0F) return List.of();
        final float ratio = current / total;
        final NativeUiLayout.Rect bounds = box.bounds();
        final float scale = Math.max(1.0F, guiScale);
        // Example: a 50-unit box at ratio 0.33 and GUI scale 2 gives round(33) / 2 = 16.5 units, a
        // whole number of screen pixels.
        final float width = Math.round(bounds.width() * ratio * scale) / scale;
        final int opacity = Math.clamp(Math.round(alpha * 255.0F), 0, 255) << 24;
        // The hue runs over the first third of the colour wheel: 0 is red, 1/3 green.
        final int rgb = java.awt.Color.HSBtoRGB(ratio / 3.0F, 1.0F, 1.0F) & 0xFFFFFF;
        return List.of(
            new Quad(bounds, new Color(opacity)),
            new Quad(new NativeUiLayout.Rect(bounds.x(), bounds.y(), width, bounds.height()), new Color(opacity | rgb))
        );
    }

    record Color(int argb) {
    }

    record Quad(NativeUiLayout.Rect bounds, Color color) {
    }
}
