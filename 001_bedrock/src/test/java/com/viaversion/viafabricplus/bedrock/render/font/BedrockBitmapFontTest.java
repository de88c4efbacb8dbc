package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockBitmapFontTest {

    @Test
    void unicodePageAdvancesFollowTheInk() throws Exception {
        // Two 16x16 cells: 'A' inked in columns 2 to 5, a Hangul syllable inked fully.
        final BufferedImage page = new BufferedImage(32, 16, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 2; x < 6; x++) page.setRGB(x, y, 0xFFFFFFFF);
            for (int x = 16; x < 32; x++) page.setRGB(x, y, 0xFFFFFFFF);
        }
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(page, "png", png);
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

        final GlyphProvider font = BedrockBitmapFont.loadUnicode(resources, Identifier.parse("viabedrock:font/glyph_00.png"),
            new int[][]{{'A', 0xAC00}}, 8, 7);
        // Four inked columns at half scale plus one pixel of spacing.
        assertEquals(3.0F, font.getGlyph('A').info().getAdvance());
        assertEquals(8.0F, font.getGlyph(0xAC00).info().getAdvance());
        font.close();
    }
}
