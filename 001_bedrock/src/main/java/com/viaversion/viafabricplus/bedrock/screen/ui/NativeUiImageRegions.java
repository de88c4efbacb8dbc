/*
 * Turns an image node's laid-out box and texture crop into screen rectangles, each paired with a
 * texture range. Clipping comes first and shrinks box and crop together. Then nineslice_size, if
 * present, gives up to nine regions and ends the method. Otherwise tiled decides how many copies
 * of the crop cover the box, with a single region when neither axis tiles.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an image box into textured regions: clip_ratio cuts it from one side, nineslice_size keeps
 * the corners unstretched, and tiled repeats the texture at its base size.
 */
public final class NativeUiImageRegions {
    private static final int MAX_TILES = 4096;

    private NativeUiImageRegions() {
    }

    public static List<Region> regions(final NativeUiScene.Node node, final NativeUiLayout.Rect bounds, final Source source) {
        float x = bounds.x();
        float y = bounds.y();
        float width = bounds.width();
        float height = bounds.height();
        float u = source.u();
        float v = source.v();
        float uWidth = source.width();
        float vHeight = source.height();
        // A clip_ratio of 1 leaves a zero extent, so no region is produced.
        final float ratio = Math.clamp(node.number("clip_ratio", 0.0F), 0.0F, 1.0F);
        if (ratio > 0.0F) {
            // The named side is cut away: "left" with ratio 0.25 keeps the right three quarters.
            final float keep = 1.0F - ratio;
            // "down" keeps the top part and "up" the bottom part; any direction other than right,
            // up, down and center is treated as left.
            switch (node.string("clip_direction", "left")) {
                case "right" -> {
                    width *= keep;
                    uWidth *= keep;
                }
                case "up" -> {
                    y += height * ratio;
                    v += vHeight * ratio;
                    height *= keep;
                    vHeight *= keep;
                }
                case "down" -> {
                    height *= keep;
                    vHeight *= keep;
                }
                case "center" -> {
                    // "center" cuts half the ratio from each side: ratio 0.5 on a box 100 wide
                    // keeps 50, starting at x + 25.
                    x += width * ratio / 2.0F;
                    u += uWidth * ratio / 2.0F;
                    width *= keep;
                    uWidth *= keep;
                }
                default -> {
                    x += width * ratio;
                    u += uWidth * ratio;
                    width *= keep;
                    uWidth *= keep;
                }
            }
        }
        // base_size falls back to the crop's absolute extent, so without a base size the slices
        // are measured in texels.
        final float baseWidth = NativeUiLayout.vector(node, "base_size", 0, Math.abs(source.width()));
        final float baseHeight = NativeUiLayout.vector(node, "base_size", 1, Math.abs(source.height()));
        final List<Region> result = new ArrayList<>();
        final JsonElement slices = node.properties().get("nineslice_size");
        if (slices != null && !slices.isJsonNull()) {
            final float[] slice = slices(slices);
            // Texture pixels per base pixel, so slices given at base size land on the right texels.
            final float uScale = baseWidth == 0.0F ? 0.0F : source.width() / baseWidth;
            final float vScale = baseHeight == 0.0F ? 0.0F : source.height() / baseHeight;
            // When opposite slices don't fit, both shrink by the same factor: slices of 10 and 10
            // in a box 15 wide become 7.5 each, and the middle column has no width.
            final float horizontal = slice[0] + slice[2] > width && slice[0] + slice[2] > 0.0F ? width / (slice[0] + slice[2]) : 1.0F;
            final float vertical = slice[1] + slice[3] > height && slice[1] + slice[3] > 0.0F ? height / (slice[1] + slice[3]) : 1.0F;
            final float[] xs = {x, x + slice[0] * horizontal, x + width - slice[2] * horizontal, x + width};
            final float[] ys = {y, y + slice[1] * vertical, y + height - slice[3] * vertical, y + height};
            final float[] us = {u, u + slice[0] * uScale, u + uWidth - slice[2] * uScale, u + uWidth};
            final float[] vs = {v, v + slice[1] * vScale, v + vHeight - slice[3] * vScale, v + vHeight};
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    // Columns or rows of zero or negative extent are skipped instead of being
                    // drawn flipped.
                    if (xs[column + 1] <= xs[column] || ys[row + 1] <= ys[row]) continue;
                    result.add(new Region(xs[column], ys[row], xs[column + 1], ys[row + 1], us[column], us[column + 1], vs[row], vs[row + 1]));
                }
            }
            return result;
        }
        final JsonElement tiled = node.properties().get("tiled");
        // true or false tiles both axes or neither, while the string "x" or "y" tiles only that
        // axis; an axis that isn't tiled uses one tile as large as the box.
        final boolean tileX = tiled != null && tiled.isJsonPrimitive() && (tiled.getAsJsonPrimitive().isBoolean() ? tiled.getAsBoolean() : tiled.getAsString().equals("x"));
        final boolean tileY = tiled != null && tiled.isJsonPrimitive() && (tiled.getAsJsonPrimitive().isBoolean() ? tiled.getAsBoolean() : tiled.getAsString().equals("y"));
        final float tileWidth = tileX ? baseWidth * NativeUiLayout.vector(node, "tiled_scale", 0, 1.0F) : width;
        final float tileHeight = tileY ? baseHeight * NativeUiLayout.vector(node, "tiled_scale", 1, 1.0F) : height;
        // A zero base size or tiled_scale leaves nothing to draw and gives an empty list.
        if (tileWidth <= 0.0F || tileHeight <= 0.0F) return result;
        // The count is checked before any region is built; a box 4000 by 16 with 1-pixel tiles
        // would need 64000 and fails.
        if (Math.ceil(width / tileWidth) * Math.ceil(height / tileHeight) > MAX_TILES) {
            throw new IllegalArgumentException("Native UI image exceeds tile limits");
        }
        for (float top = y; top < y + height; top += tileHeight) {
            final float bottom = Math.min(top + tileHeight, y + height);
            // Each row restarts at v, so every tile repeats the same crop instead of continuing
            // across the box.
            final float vEnd = v + vHeight * (bottom - top) / tileHeight;
            // Example: a box 40 wide with tiles 16 wide gives columns at 0, 16 and 32; the last is
            // 8 wide and shows the left half of the crop.
            for (float left = x; left < x + width; left += tileWidth) {
                final float right = Math.min(left + tileWidth, x + width);
                // A partial last tile shows the matching part of the texture, not a squeezed copy.
                result.add(new Region(left, top, right, bottom, u, u + uWidth * (right - left) / tileWidth, v, vEnd));
            }
        }
        return result;
    }

    /**
     * One number for all sides, [x, y] for both pairs, or [left, top, right, bottom].
     */
    private static float[] slices(final JsonElement value) {
        if (value.isJsonPrimitive()) {
            final float size = value.getAsFloat();
            return new float[]{size, size, size, size};
        }
        final var array = value.getAsJsonArray();
        if (array.size() == 2) return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(0).getAsFloat(), array.get(1).getAsFloat()};
        if (array.size() == 4) return new float[]{array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat(), array.get(3).getAsFloat()};
        // Arrays of any length other than 2 or 4 are rejected.
        throw new IllegalArgumentException("Invalid native UI nineslice size");
    }

    /**
     * The texture crop in texture pixels; a negative extent mirrors the image.
     */
    public record Source(float u, float v, float width, float height) {
    }

    /**
     * Screen corners x0,y0 to x1,y1, with the texture ranges u0..u1 and v0..v1 mapped onto them.
     */
    public record Region(float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1) {
    }
}
