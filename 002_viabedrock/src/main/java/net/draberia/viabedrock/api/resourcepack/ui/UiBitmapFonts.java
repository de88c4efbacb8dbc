/*
 * Collects glyph sheets of 16 by 16 cells from successive resource layers and emits Java font
 * resources from them. load filters paths under font/, parses each sheet once into a Sheet that
 * records which of its 256 cells hold visible pixels, and keeps the newest sheet per name in a
 * sorted map. characters and resources only read that map: resources writes every sheet PNG, atlas
 * metadata for the two non-page sheets, and the default, unicode and rune font definitions. All
 * load calls must come before resources for their sheets to appear.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Turns the glyph sheets of the packs into Java bitmap fonts. A sheet is a 16 by 16 grid of cells:
 * font/default8.png holds U+0000..U+00FF, font/glyph_XX.png holds U+XX00..U+XXFF, and
 * font/ascii_sga.png holds the rune glyphs of U+0000..U+00FF. The sheets are laid over the default
 * font (minecraft:default) and the rune font (minecraft:alt); the glyph pages also make the unicode
 * font (viabedrock:unicode). The names are the ones the client's Bedrock font loader takes over:
 * viabedrock:font/glyph_xx.png, and viabedrock:font/bedrock_bitmap/(default8|ascii_sga)_0.png with
 * a viabedrock:font_atlas section in its .mcmeta.
 */
final class UiBitmapFonts {

    /**
     * Provider ids such as viabedrock:font/glyph_4e.png resolve under this directory, so file()
     * supplies both the written path and the id.
     */
    private static final String TEXTURES = "assets/viabedrock/textures/";
    /**
     * Sheets over 16777216 bytes are skipped before any decoding.
     */
    private static final int MAX_SHEET_BYTES = 16 * 1024 * 1024;

    /**
     * Later layers replace a sheet of the same name. Sorted, so glyph pages come in order.
     */
    private final Map<String, Sheet> sheets = new TreeMap<>();

    /**
     * Call once per layer in layer order so a later sheet replaces an earlier one; a sheet that
     * fails to read leaves any earlier sheet of that name in place.
     */
    void load(final Map<String, byte[]> layer) {
        layer.forEach((path, bytes) -> {
            // Paths outside font/ map to an empty name, which the next check rejects.
            final String name = path.startsWith("font/") ? path.substring("font/".length()) : "";
            if (!name.equals("default8.png") && !name.equals("ascii_sga.png") && !name.matches("glyph_[0-9A-Fa-f]{2}\\.png")) return;
            // The two hex digits give the page base: glyph_4e.png gives 0x4E << 8 = 0x4E00, so its
            // cells are U+4E00..U+4EFF; default8 and ascii_sga start at 0.
            final int first = name.startsWith("glyph_") ? Integer.parseInt(name.substring(6, 8), 16) << 8 : 0;
            // Pages of UTF-16 surrogates cannot be written as font characters.
            if (first >= 0xD800 && first < 0xE000 || bytes.length > MAX_SHEET_BYTES) return;
            // The hex match accepts either case, and lower-casing the key makes glyph_4E.png and
            // glyph_4e.png the same sheet, so the later one wins.
            final Sheet sheet = Sheet.read(name.toLowerCase(Locale.ROOT), bytes, first);
            if (sheet != null) this.sheets.put(sheet.name, sheet);
        });
    }

    /**
     * Every character the default-font sheets draw, plus the space.
     */
    String characters() {
        // Sheets come in name order and cells in row order, so a character drawn by both default8
        // and glyph_00 is listed twice.
        final StringBuilder characters = new StringBuilder();
        for (final Sheet sheet : this.sheets.values()) {
            if (sheet.name.equals("ascii_sga.png")) continue;
            // first + cell never passes 0xFFFF and surrogate pages were rejected in load, so each
            // character fits one UTF-16 unit.
            for (int cell = 0; cell < 256; cell++) {
                if (sheet.covered[cell]) characters.append((char) (sheet.first + cell));
            }
        }
        // With no covered cell the result is empty rather than a lone space.
        return characters.isEmpty() ? "" : characters.append(' ').toString();
    }

    /**
     * Insertion order puts each sheet texture and its .mcmeta first, then the font definitions;
     * the returned map cannot be modified.
     */
    Map<String, byte[]> resources() {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        final JsonArray providers = new JsonArray();
        // default8 comes first, so its glyphs win over a glyph page for the same character.
        final Sheet ascii = this.sheets.get("default8.png");
        if (ascii != null) providers.add(ascii.provider());
        // Name order lists glyph pages from glyph_00 upward; ascii_sga is left out because it
        // belongs only to the rune font.
        for (final Sheet sheet : this.sheets.values()) {
            if (sheet.name.startsWith("glyph_")) providers.add(sheet.provider());
        }
        final JsonArray unicodeProviders = new JsonArray();
        for (final Sheet sheet : this.sheets.values()) {
            // Every kept sheet is written, including ascii_sga, whose texture the alt font
            // references.
            result.put(TEXTURES + sheet.file(), sheet.png);
            final JsonObject atlas = sheet.atlas();
            if (atlas != null) result.put(TEXTURES + sheet.file() + ".mcmeta", atlas.toString().getBytes(StandardCharsets.UTF_8));
            if (sheet.name.startsWith("glyph_")) unicodeProviders.add(sheet.provider());
        }
        // Without default8 or any glyph page no default.json is written.
        if (!providers.isEmpty()) result.put("assets/minecraft/font/default.json", font(providers));
        // What the glyph pages don't draw comes from the default font.
        final JsonObject fallback = new JsonObject();
        fallback.addProperty("type", "reference");
        fallback.addProperty("id", "minecraft:default");
        unicodeProviders.add(fallback);
        // unicode.json is always written; with no glyph pages it holds only the reference provider
        // and draws like the default font.
        result.put("assets/viabedrock/font/unicode.json", font(unicodeProviders));
        final Sheet rune = this.sheets.get("ascii_sga.png");
        if (rune != null) {
            final JsonArray runeProviders = new JsonArray();
            runeProviders.add(rune.provider());
            result.put("assets/minecraft/font/alt.json", font(runeProviders));
        }
        return Collections.unmodifiableMap(result);
    }

    /**
     * Wraps a provider list as {"providers":[...]} and encodes it as UTF-8 JSON.
     */
    private static byte[] font(final JsonArray providers) {
        final JsonObject font = new JsonObject();
        font.add("providers", providers);
        return font.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One parsed sheet: its lower-case name, the PNG bytes written out unchanged, the code point
     * of cell 0, and a 256-entry mask indexed row by row.
     */
    private record Sheet(String name, byte[] png, int first, boolean[] covered) {

        /**
         * Null unless the data is a PNG whose sides are multiples of 16 within the UI texture
         * limits. A cell counts as covered when any of its pixels is not fully transparent.
         */
        static Sheet read(final String name, final byte[] png, final int first) {
            // Checks the eight-byte PNG signature; below 24 bytes the header width and height at
            // offsets 16 and 20 could not be read.
            if (png.length < 24 || ByteBuffer.wrap(png).getLong() != 0x89504E470D0A1A0AL) return null;
            final int width = ByteBuffer.wrap(png).getInt(16);
            final int height = ByteBuffer.wrap(png).getInt(20);
            // Sizes are checked from the header before decoding, so oversized images are refused
            // without allocating pixels; 128 by 128 passes with 8 by 8 cells, while 100 by 100
            // fails.
            if (!UiTextureLimits.supportsDimensions(width, height) || width % 16 != 0 || height % 16 != 0) return null;
            final BufferedImage image;
            try {
                image = ImageIO.read(new ByteArrayInputStream(png));
            } catch (final IOException | RuntimeException unreadable) {
                return null;
            }
            // The decoded size must match the header so the cell arithmetic below agrees with the
            // image.
            if (image == null || image.getWidth() != width || image.getHeight() != height) return null;
            final int cellWidth = width / 16;
            final int cellHeight = height / 16;
            final boolean[] covered = new boolean[256];
            // U+0000 stays empty; the first cell of any other page is a character.
            for (int cell = first == 0 ? 1 : 0; cell < 256; cell++) {
                // On a 128-wide sheet, cell 17 has cellWidth 8, so x0 = 1 * 8 = 8 and y0 = 1 * 8 =
                // 8.
                final int x0 = cell % 16 * cellWidth;
                final int y0 = cell / 16 * cellHeight;
                // The !covered test ends both loops at the first visible pixel of the cell.
                for (int y = y0; y < y0 + cellHeight && !covered[cell]; y++) {
                    for (int x = x0; x < x0 + cellWidth && !covered[cell]; x++) {
                        // getRGB returns ARGB, so shifting by 24 leaves the alpha byte; any
                        // nonzero alpha marks the cell.
                        covered[cell] = image.getRGB(x, y) >>> 24 != 0;
                    }
                }
            }
            return new Sheet(name, png, first, covered);
        }

        /**
         * A bitmap provider with one row string per grid row; uncovered cells are U+0000, which
         * Java leaves empty.
         */
        JsonObject provider() {
            final JsonArray rows = new JsonArray();
            for (int row = 0; row < 16; row++) {
                final StringBuilder characters = new StringBuilder();
                for (int column = 0; column < 16; column++) {
                    final int cell = row * 16 + column;
                    // The filler keeps every row 16 characters long so columns stay aligned with
                    // the image grid.
                    characters.append(this.covered[cell] ? (char) (this.first + cell) : '\0');
                }
                rows.add(characters.toString());
            }
            final JsonObject provider = new JsonObject();
            provider.addProperty("type", "bitmap");
            provider.addProperty("file", "viabedrock:" + this.file());
            // Ascent 7 and height 8 are the same for every sheet, whatever its pixel size.
            provider.addProperty("ascent", 7);
            provider.addProperty("height", 8);
            provider.add("chars", rows);
            return provider;
        }

        /**
         * Glyph pages keep their name; default8 and ascii_sga go where the client reads their atlas.
         */
        String file() {
            // glyph_4e.png maps to font/glyph_4e.png, default8.png to
            // font/bedrock_bitmap/default8_0.png.
            return this.name.startsWith("glyph_") ? "font/" + this.name : "font/bedrock_bitmap/" + this.name.replace(".png", "_0.png");
        }

        /**
         * The .mcmeta of default8 and ascii_sga: the sheet itself as the atlas, with its cell height
         * in pixels of a 128-wide sheet. Null for glyph pages and for sheets the client's atlas
         * limits refuse (width a multiple of 128 up to 4096, height up to 4096).
         */
        JsonObject atlas() {
            if (this.name.startsWith("glyph_")) return null;
            final int width = ByteBuffer.wrap(this.png).getInt(16);
            final int height = ByteBuffer.wrap(this.png).getInt(20);
            // Cell height on a 128-wide scale: a 256 by 256 sheet gives 256 / 16 * 128 = 2048, and
            // 2048 / 256 = 8 is the height written below.
            final int cellHeight = height / 16 * 128;
            // A 384 by 256 sheet passes the width check but 2048 % 384 = 128, so it gets no
            // .mcmeta.
            if (width % 128 != 0 || width > 4096 || height > 4096 || cellHeight % width != 0 || cellHeight / width > 128) return null;
            final JsonObject layout = new JsonObject();
            layout.addProperty("texture", "viabedrock:" + this.file());
            layout.addProperty("height", cellHeight / width);
            layout.addProperty("y_offset", 0);
            final JsonObject metadata = new JsonObject();
            metadata.add("viabedrock:font_atlas", layout);
            return metadata;
        }

    }

}
