/*
 * Derives text sizing for native UI nodes: a scale from the font_size keyword multiplied by
 * font_scale_factor, a line height, and from these the wrap width, the visible line count and the
 * box sizes used by layout. Each sizing method computes the scale through scale, so an invalid
 * property raises IllegalArgumentException wherever it is used. The origin methods snap text
 * positions to a grid set by the font scale and the integer UI scale.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

/**
 * Converts text authoring units into the renderer's scaled text units.
 */
public final class NativeUiFont {
    private NativeUiFont() {}

    /**
     * Unknown or normal sizes use 1; for example, large with a factor of 0.75 gives 1.5. Zero is
     * allowed, and the methods below treat it as no text.
     */
    public static float scale(final NativeUiScene.Node node) {
        final float multiplier = switch (node.string("font_size", "normal")) {
            case "small" -> 0.5f;
            case "large" -> 2f;
            case "extra_large" -> 4f;
            default -> 1f;
        };
        final float scale = multiplier * node.number("font_scale_factor", 1f);
        if (!Float.isFinite(scale) || scale < 0f) {
            throw new IllegalArgumentException("Unsupported native UI font scale");
        }
        return scale;
    }

    public static float lineHeight(final NativeUiScene.Node node) {
        final float height = node.number("font_line_height", 10f);
        if (!Float.isFinite(height) || height <= 0f || height > 4096f) {
            throw new IllegalArgumentException("Unsupported native UI font line height");
        }
        return height;
    }

    public static int wrapWidth(final NativeUiScene.Node node, final float width) {
        final float scale = scale(node);
        // Converts available scaled width into unscaled text units, e.g. 100 at scale 2 gives 50;
        // a zero scale means unlimited, and the result is never below 1.
        return scale == 0f ? Integer.MAX_VALUE : Math.max(1, (int) (width / scale));
    }

    /**
     * With height 18, scale 1 and line height 10, the slack gives (18 + 2) / 10 = 2 lines.
     */
    public static int visibleLines(final NativeUiScene.Node node, final float height) {
        final float scale = scale(node);
        if (scale == 0f || height < 0f) return 0;
        // Two units of slack are added to the unscaled height before dividing by the rounded-up line height.
        return Math.max(0, (int) Math.floor(((double) height / scale + 2d) / Math.ceil(lineHeight(node))));
    }

    public static NativeUiLayout.Size intrinsic(
        final NativeUiScene.Node node,
        final float widestText,
        final int lines
    ) {
        final float scale = scale(node);
        return new NativeUiLayout.Size(widestText * scale, lines * lineHeight(node) * scale);
    }

    public static NativeUiLayout.Size constrained(
        final NativeUiScene.Node node,
        final float parentWidth,
        final int lines
    ) {
        // Keeps the parent's width unchanged and sizes the height the same way as intrinsic.
        return new NativeUiLayout.Size(parentWidth, lines * lineHeight(node) * scale(node));
    }

    /** Snaps a top-left node origin to the renderer's GUI-to-pixel grid. */
    public static Origin origin(
        final float x,
        final float y,
        final float fontScale,
        final int uiScale
    ) {
        // The y coordinate is shifted down one unit before snapping.
        return new Origin(snap(x, fontScale, uiScale), snap(y + 1f, fontScale, uiScale));
    }

    public static Origin origin(
        final NativeUiScene.Node node,
        final float x,
        final float y,
        final float fontScale,
        final int uiScale
    ) {
        final float displayScale = node.number("font_origin_scale", 1f);
        if (!Float.isFinite(displayScale) || displayScale <= 0f) {
            throw new IllegalArgumentException("Unsupported native font origin scale");
        }
        final float grid = fontScale * displayScale;
        if (!Float.isFinite(grid) || grid <= 0f) {
            throw new IllegalArgumentException("Unsupported native font origin grid");
        }
        return origin(x, y, grid, uiScale);
    }

    private static float snap(final float coordinate, final float fontScale, final int uiScale) {
        // Truncates toward zero on a grid of fontScale / uiScale units: x = 10.3 with font scale 1
        // and UI scale 3 gives 30.9, which is cut to 30 and becomes 10.0 again.
        return (int) (coordinate * (uiScale / fontScale)) * (fontScale / uiScale);
    }

    public record Origin(float x, float y) {
    }
}
