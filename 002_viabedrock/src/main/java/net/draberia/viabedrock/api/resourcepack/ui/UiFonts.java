/*
 * Collects TrueType fonts and their definitions from resource-pack layers and turns them into Java
 * font resources. load merges each layer's font .ttf files and font_metadata.json entries into
 * maps of files, families (name to path and render height) and aliases (name to another name);
 * bitmap fonts go to a separate helper. A name resolves through the alias chain to a family, which
 * counts only if its file yields metrics from the head and hhea tables. id picks a font for a name
 * and a text, falling back to other fonts when glyphs are missing. resources emits, for each
 * usable family, a definition, the font file and an mcmeta under a hashed identifier.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

final class UiFonts {
    /**
     * Factor applied to the size, baseline and line height that metrics returns.
     */
    static final double TTF_DISPLAY_SCALE = 1.5;
    private static final int MAX_FONTS = 256;
    private static final int MAX_FONT_BYTES = 16 * 1024 * 1024;
    private static final String RUNE_FONT_DEFINITION = "assets/minecraft/font/alt.json";

    private final UiBitmapFonts bitmaps = new UiBitmapFonts();
    /**
     * Insertion-ordered maps make ids and resources list entries in the order they were first
     * loaded or last redefined.
     */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> families = new LinkedHashMap<>();
    private final Map<String, String> aliases = new LinkedHashMap<>();
    private final Map<String, Integer> renderHeights = new LinkedHashMap<>();
    /**
     * Cached cmap coverage per file path, dropped by load when a later layer replaces that file.
     */
    private final Map<String, UiFontGlyphs> fileGlyphs = new LinkedHashMap<>();

    void load(final Map<String, byte[]> layer) {
        this.load(layer, true);
    }

    /**
     * Layers apply in order, so a later file or definition replaces an earlier one under the same
     * key. At most 256 files are held: once the cap is reached a held path may still be replaced,
     * but new paths are ignored. With registerDefinitions false only files and bitmap fonts are
     * taken in.
     */
    void load(final Map<String, byte[]> layer, final boolean registerDefinitions) {
        this.bitmaps.load(layer);
        layer.forEach((path, bytes) -> {
            if (!path.startsWith("font/") || !JsonUiProgram.safePath(path) || !path.endsWith(".ttf")
                || bytes.length > MAX_FONT_BYTES || !this.files.containsKey(path) && this.files.size() >= MAX_FONTS) return;
            this.files.put(path, bytes);
            this.fileGlyphs.remove(path);
        });
        final byte[] metadata = layer.get("font/font_metadata.json");
        if (!registerDefinitions || metadata == null || metadata.length > 1024 * 1024) return;
        try {
            // Any parse or type error ends processing of this metadata, but entries already
            // applied before it stay in place.
            final JsonObject root = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("version") || root.get("version").getAsInt() != 1 || !root.has("fonts")) return;
            for (final JsonElement entry : root.getAsJsonArray("fonts")) {
                if (!entry.isJsonObject()) continue;
                final JsonObject font = entry.getAsJsonObject();
                if (!font.has("font_name") || !font.has("font_format") || !font.has("font_file")) continue;
                final String name = font.get("font_name").getAsString();
                if (name.isEmpty() || name.length() > 256 || !this.families.containsKey(name) && this.families.size() >= MAX_FONTS) continue;
                // The old definition is dropped before the new one is validated, so an invalid
                // redefinition in a later layer removes the name instead of keeping the old font.
                // Re-adding a name also moves it to the end of the iteration order.
                this.families.remove(name);
                this.renderHeights.remove(name);
                if (!"ttf".equals(font.get("font_format").getAsString())) continue;
                final String source = font.get("font_file").getAsString();
                // "font/a" and "font/a.ttf" both name the same file.
                final String path = source.endsWith(".ttf") ? source : source + ".ttf";
                if (!path.startsWith("font/") || !JsonUiProgram.safePath(path)) continue;
                // Render height defaults to 64 and must be 1 to 255, the range metrics accepts.
                final int height = font.has("target_font_render_size") ? font.get("target_font_render_size").getAsInt() : 64;
                if (height <= 0 || height >= 256) continue;
                this.families.put(name, path);
                this.renderHeights.put(name, height);
            }
            if (root.has("font_aliases") && root.get("font_aliases").isJsonArray()) {
                for (final JsonElement entry : root.getAsJsonArray("font_aliases")) {
                    if (!entry.isJsonObject()) continue;
                    final JsonObject alias = entry.getAsJsonObject();
                    final String name = JsonUiProgram.string(alias, "alias");
                    // Aliases and families share one cap of 256 names.
                    if (name.isEmpty() || name.length() > 256 || !this.aliases.containsKey(name) && this.aliases.size() + this.families.size() >= MAX_FONTS) continue;
                    this.aliases.remove(name);
                    // Only a plain alias is kept: no scale override, and its first font must have
                    // no ranges and a scale of exactly 1.0. Further entries in fonts are ignored.
                    if (alias.has("font_scale_factor_override") || !alias.has("fonts") || !alias.get("fonts").isJsonArray()
                        || alias.getAsJsonArray("fonts").isEmpty()) {
                        continue;
                    }
                    final JsonElement first = alias.getAsJsonArray("fonts").get(0);
                    if (!first.isJsonObject()) continue;
                    final JsonObject reference = first.getAsJsonObject();
                    if (reference.has("font_ranges")
                        || reference.has("font_scale") && reference.get("font_scale").getAsDouble() != 1.0) continue;
                    final String family = JsonUiProgram.string(reference, "font_reference");
                    if (!family.isEmpty() && family.length() <= 256) this.aliases.put(name, family);
                }
            }
        } catch (final RuntimeException ignored) {
        }
    }

    /**
     * Returns null when the alias chain loops, the family is undefined, or its file is missing or
     * fails metrics.
     */
    String id(final String name) {
        final String family = this.family(name);
        if (family == null) return null;
        final String path = this.families.get(family);
        return path != null && metrics(this.files.get(path), this.renderHeights.getOrDefault(family, 64)) != null
            ? identifier(family) : null;
    }

    /**
     * A declared font is used only when its cmap covers the text; otherwise it falls through to
     * the same fallbacks as an undeclared name. "unicode", and "rune" when the alt definition
     * exists, map to fixed fonts. Otherwise text with any non-whitespace character outside the
     * bitmap characters gets viabedrock:unicode. Null is returned when all such characters are
     * covered or no bitmap characters are known.
     */
    String id(final String name, final String text) {
        final String declared = this.id(name);
        if (declared != null) {
            final UiFontGlyphs glyphs = this.glyphs(name);
            if (glyphs == null || glyphs.supports(text)) return declared;
        }
        if (name.equals("unicode")) return "viabedrock:unicode";
        if (name.equals("rune") && this.bitmaps.resources().containsKey(RUNE_FONT_DEFINITION)) return "minecraft:alt";
        final String characters = this.bitmapCharacters();
        if (characters.isEmpty()) return null;
        for (int i = 0; i < text.length(); ) {
            final int character = text.codePointAt(i);
            i += Character.charCount(character);
            // A section sign starts a formatting code; skip the code character as well
            if (character == 0xA7 && i < text.length()) i += Character.charCount(text.codePointAt(i));
            else if (!Character.isWhitespace(character) && characters.indexOf(character) < 0) {
                return "viabedrock:unicode";
            }
        }
        return null;
    }

    /**
     * Follows aliases for up to 256 steps, so a cycle such as a to b and b to a runs out of steps
     * and returns null.
     */
    private String family(final String name) {
        String family = name;
        for (int depth = 0; depth < MAX_FONTS; depth++) {
            final String parent = this.aliases.get(family);
            if (parent == null) return family;
            family = parent;
        }
        return null;
    }

    /**
     * Reads the cmap only for families whose file passes metrics, caching by path so families
     * sharing a file share one result.
     */
    private UiFontGlyphs glyphs(final String name) {
        final String family = this.family(name);
        final String path = family == null ? null : this.families.get(family);
        return path != null && metrics(this.files.get(path), this.renderHeights.getOrDefault(family, 64)) != null
            ? this.fileGlyphs.computeIfAbsent(path, value -> UiFontGlyphs.read(this.files.get(value))) : null;
    }

    String bitmapCharacters() {
        return this.bitmaps.characters();
    }

    /**
     * Families come first, then aliases; an alias is listed only if its chain ends at a usable
     * family.
     */
    Map<String, String> ids() {
        final Map<String, String> result = new LinkedHashMap<>();
        for (final String name : this.families.keySet()) {
            final String id = this.id(name);
            if (id != null) result.put(name, id);
        }
        for (final String name : this.aliases.keySet()) {
            final String id = this.id(name);
            if (id != null) result.put(name, id);
        }
        return Collections.unmodifiableMap(result);
    }

    Double lineHeight(final String name) {
        final String family = this.family(name);
        final String path = family == null ? null : this.families.get(family);
        final Metrics metrics = path == null
            ? null
            : metrics(this.files.get(path), this.renderHeights.getOrDefault(family, 64));
        return metrics == null ? null : metrics.lineHeight();
    }

    Map<String, byte[]> bitmapResources() {
        return this.bitmaps.resources();
    }

    /**
     * Skips families whose file is missing or fails metrics. Each usable family gets three entries
     * under the same hashed name: the JSON definition, the font bytes and an mcmeta holding the
     * render height.
     */
    Map<String, byte[]> resources() {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        this.families.forEach((name, path) -> {
            final byte[] bytes = this.files.get(path);
            final Metrics metrics = metrics(bytes, this.renderHeights.getOrDefault(name, 64));
            if (metrics == null) return;
            final String id = identifier(name);
            final String resource = id.substring("viabedrock:".length());
            final JsonObject face = new JsonObject();
            face.addProperty("type", "ttf");
            // This file reference resolves to the .ttf path written below.
            face.addProperty("file", id + ".ttf");
            face.addProperty("size", metrics.size());
            face.addProperty("oversample", 8);
            final JsonArray shift = new JsonArray();
            shift.add(0);
            // The vertical shift is the baseline less 7, e.g. 2.75 for a baseline of 9.75.
            shift.add(metrics.baseline() - 7.0);
            face.add("shift", shift);
            // Characters the font lacks fall back to minecraft:default through a reference
            // provider.
            final JsonObject fallback = new JsonObject();
            fallback.addProperty("type", "reference");
            fallback.addProperty("id", "minecraft:default");
            final JsonArray providers = new JsonArray();
            providers.add(face);
            providers.add(fallback);
            final JsonObject definition = new JsonObject();
            definition.add("providers", providers);
            result.put("assets/viabedrock/font/" + resource + ".json", definition.toString().getBytes(StandardCharsets.UTF_8));
            result.put("assets/viabedrock/font/" + resource + ".ttf", bytes);
            final JsonObject nativeLayout = new JsonObject();
            nativeLayout.addProperty("render_height", this.renderHeights.getOrDefault(name, 64));
            final JsonObject nativeMetadata = new JsonObject();
            nativeMetadata.add("viabedrock:truetype", nativeLayout);
            result.put(
                "assets/viabedrock/font/" + resource + ".ttf.mcmeta",
                nativeMetadata.toString().getBytes(StandardCharsets.UTF_8)
            );
        });
        return Collections.unmodifiableMap(result);
    }

    static Metrics metrics(final byte[] bytes) {
        return metrics(bytes, 64);
    }

    /**
     * Reads unitsPerEm at offset 18 of head, and the signed ascender, descender and line gap at 4,
     * 6 and 8 of hhea. Every table in the directory must lie within the file, and a later table
     * with the same tag overwrites an earlier one.
     */
    static Metrics metrics(final byte[] bytes, final int renderHeight) {
        if (renderHeight <= 0 || renderHeight >= 256) return null;
        if (bytes == null || bytes.length < 12) return null;
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            if (buffer.getInt(0) != 0x00010000) return null;
            final int count = Short.toUnsignedInt(buffer.getShort(4));
            if (count > 256 || 12L + count * 16L > bytes.length) return null;
            int units = 0;
            int ascent = 0;
            int descent = 0;
            int gap = 0;
            for (int index = 0; index < count; index++) {
                final int record = 12 + index * 16;
                final int tag = buffer.getInt(record);
                final long offset = Integer.toUnsignedLong(buffer.getInt(record + 8));
                final long length = Integer.toUnsignedLong(buffer.getInt(record + 12));
                if (offset + length > bytes.length) return null;
                // "head" table: units per em; "hhea" table: ascender, descender, line gap
                if (tag == 0x68656164 && length >= 20) {
                    units = Short.toUnsignedInt(buffer.getShort((int) offset + 18));
                } else if (tag == 0x68686561 && length >= 8) {
                    ascent = buffer.getShort((int) offset + 4);
                    descent = buffer.getShort((int) offset + 6);
                    if (length >= 10) gap = buffer.getShort((int) offset + 8);
                }
            }
            // Fonts missing head or hhea leave zeros, which fail these checks.
            if (units < 16 || ascent <= descent || ascent - descent > 0xFFFF) return null;
            // With unitsPerEm 1000, ascent 800, descent -200, no gap and height 64: scale is 0.064
            // and size is 8, or 12 after the display scale. Descent scales to -12.8, truncated to
            // -12, so the baseline is 8 - 1.5 = 6.5, or 9.75 scaled. The line spans 51 + 12 = 63
            // pixels, and 63 * 8 / 64 = 7.875 becomes 11.8125.
            final float scale = (float) renderHeight / (ascent - descent);
            final double size = 8.0 * units / (ascent - descent);
            final double baseline = 8.0 + ((int) (descent * scale)) * 8.0 / renderHeight;
            final double lineHeight = (((int) (ascent * scale)) - ((int) (descent * scale))
                + (int) (gap * scale)) * 8.0 / renderHeight * TTF_DISPLAY_SCALE;
            return lineHeight <= 0 || lineHeight > 4096
                ? null : new Metrics(size * TTF_DISPLAY_SCALE, baseline * TTF_DISPLAY_SCALE, lineHeight);
        } catch (final IndexOutOfBoundsException ignored) {
            return null;
        }
    }

    /**
     * Takes the first 16 bytes of the name's SHA-256 as 32 lowercase hex digits, so a given name
     * maps to the same id on every load.
     */
    private static String identifier(final String name) {
        try {
            return "viabedrock:server_ui/" + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 0, 16
            );
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * All three values already include the display scale.
     */
    record Metrics(double size, double baseline, double lineHeight) {
    }
}
