/*
 * Caches shaped fonts and rasterized glyph images, and hands out immutable per-run snapshots for
 * OreUI text rendering. `prepare` checks the mode, shapes the string at `shapingPixels` and
 * rasterizes each distinct glyph at `pixels`, with a distance field when `sdf` is set. Glyph
 * images go into a least-recently-used cache capped at 512 entries and 16 MiB. Fonts come from a
 * 32-entry least-recently-used cache keyed by file and size, and an evicted font is closed. All
 * public entry points synchronize on this object and share both caches; after `close`, they throw.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Prepared OreUI glyph images for immutable shaped text.
 */
public final class OreUiText implements AutoCloseable {
    /**
     * 16 MiB (16 << 20 bytes). It caps the whole image cache, a single glyph image, and the sum of
     * images selected for one run.
     */
    private static final int MAX_IMAGE_BYTES = 16 << 20;
    private final OreUiAssets assets;
    private final OreUiShaper engine;
    /**
     * Access order is on, so the first entry is always the least recently used one, and `font`
     * evicts that entry.
     */
    private final LinkedHashMap<FontKey, OreUiFont> fonts = new LinkedHashMap<>(32, 0.75F, true);
    /**
     * Access-ordered like `fonts`, so eviction in `prepare` removes the least recently used glyph
     * image first.
     */
    private final LinkedHashMap<ImageKey, Image> images = new LinkedHashMap<>(512, 0.75F, true);
    /**
     * Running total of `Image.bytes()` over `images`, adjusted on every put and eviction.
     */
    private int imageBytes;
    private boolean closed;

    OreUiText(OreUiAssets assets, OreUiShaper engine) {
        this.assets = assets;
        this.engine = engine;
    }

    public static OreUiText bundled() throws IOException {
        OreUiAssets assets = OreUiAssets.bundled();
        return new OreUiText(assets, OreUiShaper.bundled());
    }

    public OreUiAssets assets() {
        return assets;
    }

    /**
     * Prepares the text as a 52-pixel distance field from 10 display pixels up, otherwise as plain bitmaps.
     */
    public Prepared prepareDefault(OreUiAssets.Face face, int displayPixels, String text, String language) throws IOException {
        // For example, 16 display pixels on an SDF-capable face is rasterized as a 52-pixel field
        // but shaped at 16. At 8 display pixels it is a plain 8-pixel bitmap.
        boolean sdf = face != null && !face.sdfOff() && displayPixels >= 10;
        return prepare(face, sdf ? 52 : displayPixels, displayPixels, sdf, text, language);
    }

    /** Shapes with the selected face for measurement without packaging or reserving its bitmaps. */
    public synchronized float[] ordinaryAdvances(OreUiAssets.Face face, int pixels, String text, String language) throws IOException {
        // Measurement accepts sizes from 1 to 1024 and only faces listed by `assets`.
        if (closed || pixels < 1 || pixels > 1024 || !assets.faces().contains(face)) {
            throw new IOException("Invalid OreUI measurement font");
        }
        return font(face, pixels).ordinaryAdvances(text, language);
    }

    /** Returns the selected face and requested pixels/line-height metrics without shaping a string. */
    public synchronized OreUiFont.LineMetrics lineMetrics(
            OreUiAssets.Face face,
            int pixels,
            Float lineHeight
    ) throws IOException {
        if (closed || pixels < 1 || pixels > 1024 || !assets.faces().contains(face)) {
            throw new IOException("Invalid OreUI metrics font");
        }
        return font(face, pixels).verticalMetrics().line(pixels, lineHeight);
    }

    /** Assigns the characters of the text to the given faces; null faces are kept as gaps. */
    public synchronized OreUiFonts ordinaryFonts(
            List<OreUiAssets.Face> faces,
            int pixels,
            OreUiCharacters text,
            String language
    ) throws IOException {
        if (closed || pixels < 1 || pixels > 1024 || faces.size() > 32 || language.length() > 128) {
            throw new IOException("Invalid OreUI font assignment");
        }
        List<OreUiFonts.Font> fonts = new ArrayList<>(faces.size());
        for (OreUiAssets.Face face : faces) {
            // A null face keeps its slot, so indexes in `fonts` still line up with `faces` when
            // passed to `assign`.
            if (face == null) {
                fonts.add(null);
                continue;
            }
            assets.font(face);
            fonts.add(new OreUiFonts.Font() {
                @Override
                public int[] glyphs(int[] scalars) throws IOException {
                    // The callbacks look up the font through the shared cache on every call, so an
                    // evicted font is created again on demand.
                    return OreUiText.this.font(face, pixels).glyphs(scalars);
                }

                @Override
                public float[] advances(int[] scalars) throws IOException {
                    // `new String(int[], 0, length)` turns the code points back into a string so
                    // the ordinary shaping path can measure them.
                    return OreUiText.this.font(face, pixels)
                            .ordinaryAdvances(new String(scalars, 0, scalars.length), language);
                }
            });
        }
        return OreUiFonts.assign(text, fonts);
    }

    /** Builds the bounded immutable snapshot of glyph images for one shaped run. */
    public synchronized Prepared prepare(
            OreUiAssets.Face face,
            int pixels,
            int shapingPixels,
            boolean sdf,
            String text,
            String language
    ) throws IOException {
        if (closed) {
            throw new IllegalStateException("OreUI text resources are closed");
        }
        // The SDF check accepts only `pixels == 52` on a face without `sdfOff`, which is the
        // combination `prepareDefault` produces.
        if (pixels < 1 || pixels > 2048 || shapingPixels < 1 || shapingPixels > 2048
                || sdf && (face.sdfOff() || pixels != 52)) {
            throw new IOException("Invalid OreUI cache mode");
        }
        assets.font(face);
        // Glyph positions come from the run shaped at `shapingPixels`, while the images below are
        // rasterized by the font at `pixels`.
        OreUiFont.Run run = font(face, shapingPixels).shape(text, language);
        FontKey key = new FontKey(face.file(), pixels);
        OreUiFont font = font(face, pixels);
        Map<Integer, Image> selected = new LinkedHashMap<>();
        long selectedBytes = 0;
        for (OreUiFont.Glyph glyph : run.glyphs()) {
            // Keyed by glyph index, so a glyph that repeats in the run is looked up once and
            // counted once against the budget.
            if (selected.containsKey(glyph.index())) {
                continue;
            }
            // `sdf` is part of the key, so the bitmap and distance-field images of the same glyph
            // are cached separately.
            ImageKey imageKey = new ImageKey(key, glyph.index(), sdf);
            var image = images.get(imageKey);
            if (image == null) {
                OreUiFont.Raster raster = font.raster(glyph.index());
                // Zero-width or zero-height rasters, such as blank glyphs, get no distance field.
                OreUiDistanceField.Field distance = sdf && raster.width() > 0 && raster.height() > 0
                        ? OreUiDistanceField.generate(raster.pixels(), raster.width(), raster.height(), raster.stride())
                        : null;
                image = new Image(raster, distance);
                int bytes = image.bytes();
                // An image larger than the whole budget could never fit even in an empty cache, so
                // it is rejected before anything is evicted.
                if (bytes > MAX_IMAGE_BYTES) {
                    throw new IOException("OreUI glyph exceeds the image budget");
                }
                // Evicts the oldest entries until there is room. For example, with 15 MiB cached
                // and a new 2 MiB image, entries are dropped until at most 14 MiB remain. The
                // empty check ends the loop once nothing is left.
                while (!images.isEmpty() && (images.size() >= 512 || imageBytes + bytes > MAX_IMAGE_BYTES)) {
                    imageBytes -= images.remove(images.firstEntry().getKey()).bytes();
                }
                images.put(imageKey, image);
                imageBytes += bytes;
            }
            // Images evicted from the cache stay reachable through `selected`, so this separate
            // total bounds what one snapshot holds.
            selectedBytes += (long) image.bytes();
            if (selectedBytes > MAX_IMAGE_BYTES) {
                throw new IOException("OreUI text exceeds the image budget");
            }
            selected.put(glyph.index(), image);
        }
        // `Map.copyOf` makes the snapshot immutable, but it does not keep insertion order.
        return new Prepared(assets, face, pixels, shapingPixels, sdf, run, Map.copyOf(selected), font.verticalMetrics());
    }

    private OreUiFont font(OreUiAssets.Face face, int pixels) throws IOException {
        FontKey key = new FontKey(face.file(), pixels);
        OreUiFont font = fonts.get(key);
        if (font == null) {
            byte[] bytes = assets.font(face);
            // Entries are added only here, after this check, so the cache never grows past 32
            // fonts. The evicted font is closed before its replacement is created.
            if (fonts.size() == 32) {
                fonts.remove(fonts.firstEntry().getKey()).close();
            }
            font = engine.font(bytes, pixels);
            fonts.put(key, font);
        }
        return font;
    }

    @Override
    public synchronized void close() throws IOException {
        // A repeated `close` returns without closing the engine again.
        if (closed) {
            return;
        }
        closed = true;
        // The `finally` clears both caches and the byte count even if `engine.close()` throws.
        try {
            engine.close();
        } finally {
            fonts.clear();
            images.clear();
            imageBytes = 0;
        }
    }

    private record FontKey(String file, int pixels) {
    }

    private record ImageKey(FontKey font, int glyph, boolean sdf) {
    }

    /** Immutable selected run plus the bounded snapshot of reachable glyph images. */
    public record Prepared(
            OreUiAssets source,
            OreUiAssets.Face face,
            int pixels,
            int shapingPixels,
            boolean sdf,
            OreUiFont.Run run,
            Map<Integer, Image> images,
            OreUiFont.VerticalMetrics verticalMetrics
    ) {
        /** Computes the selected run ascent and descent for its resolved view scale. */
        public OreUiFont.LineMetrics lineMetrics(float pixels, Float lineHeight) throws IOException {
            return verticalMetrics.line(pixels, lineHeight);
        }
    }

    /** Bitmap of one glyph plus its optional distance field. */
    public record Image(OreUiFont.Raster raster, OreUiDistanceField.Field distance) {
        /**
         * Counts the raster array length plus the distance-field array length, if there is one.
         */
        int bytes() {
            return raster.pixels().length + (distance == null ? 0 : distance.pixels().length);
        }
    }
}
