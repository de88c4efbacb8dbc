/*
 * Loads each distinct mask named in `BedrockShieldPatterns.TEXTURES` and lays them out on a
 * near-square grid of equal cells with a one-pixel padded border. It returns the image along with
 * a normalized UV rectangle for each name. The result is null when any size limit is exceeded or
 * the `base` mask is missing.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.awt.image.BufferedImage;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/// Packs the shield-pattern masks into one atlas keyed by texture name.
record BedrockShieldAtlas(BufferedImage image, Map<String, BedrockShieldAtlas.Uv> sprites) {
    static BedrockShieldAtlas build(final Function<String, BufferedImage> images) {
        final LinkedHashMap<String, BufferedImage> sources = new LinkedHashMap<>();
        int maxWidth = 0;
        int maxHeight = 0;
        long area = 0L;
        // Sorting the names makes the layout the same on every build. A null image simply leaves
        // its name out of the atlas.
        for (final String name : BedrockShieldPatterns.TEXTURES.values().stream()
                .distinct().sorted().toList()) {
            final BufferedImage image = images.apply("textures/entity/shield_patterns/" + name);
            if (image == null) continue;
            // Each side must be between 1 and 4096, and the running total area is accumulated
            // inside the condition and capped at 16,777,216 pixels.
            if (image.getWidth() < 1 || image.getHeight() < 1
                    || image.getWidth() > 4_096 || image.getHeight() > 4_096
                    || (area += (long) image.getWidth() * image.getHeight()) > 16_777_216L) {
                return null;
            }
            sources.put(name, image);
            maxWidth = Math.max(maxWidth, image.getWidth());
            maxHeight = Math.max(maxHeight, image.getHeight());
        }
        if (!sources.containsKey("base")) return null;

        // Example: 44 masks of 64×64 give 7 columns and 7 rows, and 7 × 66 = 462 rounds up to a
        // 512×512 atlas.
        final int columns = (int) Math.ceil(Math.sqrt(sources.size()));
        final int rows = (sources.size() + columns - 1) / columns;
        final int width = powerOfTwo(columns * (maxWidth + 2));
        final int height = powerOfTwo(rows * (maxHeight + 2));
        if (width > 4_096 || height > 4_096 || (long) width * height > 16_777_216L) return null;
        final BufferedImage atlas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Map<String, Uv> sprites = new LinkedHashMap<>();
        int index = 0;
        for (final Map.Entry<String, BufferedImage> entry : sources.entrySet()) {
            final BufferedImage image = entry.getValue();
            // Cells are `maxWidth + 2` wide. The +1 puts each sprite inside its one-pixel border.
            final int x = index % columns * (maxWidth + 2) + 1;
            final int y = index / columns * (maxHeight + 2) + 1;
            // The loop runs from -1 to the size, and clamping repeats the nearest edge pixel into
            // the border. That way filtering at a sprite's edge reads the sprite's own colours.
            for (int dy = -1; dy <= image.getHeight(); dy++) {
                for (int dx = -1; dx <= image.getWidth(); dx++) {
                    atlas.setRGB(x + dx, y + dy, image.getRGB(
                            Math.clamp(dx, 0, image.getWidth() - 1),
                            Math.clamp(dy, 0, image.getHeight() - 1)));
                }
            }
            // The origin and size are divided by the atlas size. With x = 1 and width 512, offsetU
            // is 1/512.
            sprites.put(entry.getKey(), new Uv((float) x / width, (float) y / height,
                    (float) image.getWidth() / width, (float) image.getHeight() / height));
            index++;
        }
        return new BedrockShieldAtlas(atlas, Map.copyOf(sprites));
    }

    private static int powerOfTwo(final int value) {
        // Rounds up to a power of two. 462 gives highestOneBit(461) = 256, shifted left to 512. An
        // exact 512 stays 512.
        return Integer.highestOneBit(value - 1) << 1;
    }

    /// Top-left UV origin and size of one packed mask within the atlas.
    record Uv(float offsetU, float offsetV, float scaleU, float scaleV) {
    }
}
