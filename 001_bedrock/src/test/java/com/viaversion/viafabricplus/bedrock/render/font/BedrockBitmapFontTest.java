/*
 * Checks how BedrockBitmapFont loads unicode glyph pages. The first test serves a 32 by 16 page
 * through a stub resource manager and checks that each 16 by 16 cell's advance is measured from
 * its inked columns. The second converts a server pack holding a glyph page with
 * ResourcePackRewriter and reads the unicode font provider the translator writes. It then confirms
 * the Bedrock loader claims that file and loads it with the provider's own grid, height and
 * ascent.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphProvider;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockBitmapFontTest {

    @Test
    void unicodePageAdvancesFollowTheInk() throws Exception {
        // Two 16x16 cells: 'A' inked in columns 2 to 5, a Hangul syllable inked fully.
        final BufferedImage page = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            // Cell one gets four inked columns, 2 through 5; cell two is inked across all sixteen
            // of its columns.
            for (int x = 2; x < 6; x++) page.setRGB(x, y, 0xFFFFFFFF);
            for (int x = 16; x < 32; x++) page.setRGB(x, y, 0xFFFFFFFF);
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(page, "png", png);
        // Every identifier resolves to the same PNG, so the loader's path choice does not matter
        // here.
        final ResourceManager resources = new ResourceManager() {
            @Override
            public Stream<PackResources> listPacks() {
                return Stream.empty();
            }

            @Override
            public Optional<Resource> getResource(final Identifier id) {
                return Optional.of(new Resource(null, () -> new ByteArrayInputStream(png.toByteArray())));
            }

            @Override
            public List<Resource> getResourceStack(final Identifier id) {
                return List.of(this.getResource(id).orElseThrow());
            }
        };

        // One grid row maps the two cells in order; a height of 8 for 16-pixel cells halves the
        // glyphs.
        final GlyphProvider font = BedrockBitmapFont.loadUnicode(resources, Identifier.parse("viabedrock:font/glyph_00.png"),
            new int[][]{{'A', 0xAC00}}, 8, 7);
        // Four inked columns at half scale plus one pixel of spacing.
        assertEquals(3.0F, font.getGlyph('A').info().getAdvance());
        // 8 is the whole 16-pixel cell at half scale, without the extra spacing pixel that 'A'
        // gets.
        assertEquals(8.0F, font.getGlyph(0xAC00).info().getAdvance());
        font.close();
    }

    @Test
    void translatorGlyphPageIsTakenOverByTheBedrockLoader() throws Exception {
        // A server pack's glyph page for U+4E00..U+4EFF with ink in the first cell.
        final BufferedImage page = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        // Ink at columns 1 through 14 of row 8 sits in the page's first 16 by 16 cell.
        for (int x = 1; x < 15; x++) page.setRGB(x, 8, 0xFFFFFFFF);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(page, "png", png);
        final InMemoryContent server = new InMemoryContent();
        server.putString("manifest.json", "{\"header\": {\"uuid\": \"pack\"}}");
        server.put("font/glyph_4E.png", png.toByteArray());
        // The raw content is wrapped as a pack inside pack storage and translated into a client
        // pack.
        final Content pack = ResourcePackRewriter.convert(new ResourcePackStorage(List.of(new ResourcePack(server))));

        // The translator's unicode font names the page as the client's loader reads it.
        final JsonObject provider = pack.getJson("assets/viabedrock/font/unicode.json").getAsJsonArray("providers").get(0).getAsJsonObject();
        final Identifier file = Identifier.parse(provider.get("file").getAsString());
        // Loading only goes through the Bedrock loader when this holds for the translated file
        // name.
        assertTrue(BedrockBitmapFont.ownsUnicode(file));
        final JsonArray rows = provider.getAsJsonArray("chars");
        final int[][] grid = new int[rows.size()][];
        // Each chars row is split by code point, so a character outside the basic plane still
        // takes one slot.
        for (int row = 0; row < grid.length; row++) grid[row] = rows.get(row).getAsString().codePoints().toArray();
        final ResourceManager resources = new ResourceManager() {
            @Override
            public Stream<PackResources> listPacks() {
                return Stream.empty();
            }

            @Override
            public Optional<Resource> getResource(final Identifier id) {
                // Identifiers map to assets/namespace/path inside the translated pack, and an
                // absent file yields an empty result.
                final byte[] data = pack.get("assets/" + id.getNamespace() + "/" + id.getPath());
                return data == null ? Optional.empty() : Optional.of(new Resource(null, () -> new ByteArrayInputStream(data)));
            }

            @Override
            public List<Resource> getResourceStack(final Identifier id) {
                // Unlike the first stub, a missing resource gives an empty stack instead of
                // throwing.
                return this.getResource(id).stream().toList();
            }
        };
        final GlyphProvider font = BedrockBitmapFont.loadUnicode(resources, file, grid,
            provider.get("height").getAsInt(), provider.get("ascent").getAsInt());
        // Full-width, as the Bedrock client spaces it.
        assertEquals(9.0F, font.getGlyph(0x4E00).info().getAdvance());
        font.close();
    }
}
