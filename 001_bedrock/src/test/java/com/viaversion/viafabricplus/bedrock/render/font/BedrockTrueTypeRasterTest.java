/*
 * Rasterises the letter A from a system TrueType file at size 16 with BedrockTrueTypeRaster,
 * closing it through try-with-resources. It checks the pixel buffer's size, its coverage and the
 * advance.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockTrueTypeRasterTest {

    @Test
    void debianFontIsRasterised() throws Exception {
        // DejaVu Sans from Debian's fonts-dejavu-core package.
        final byte[] font = Files.readAllBytes(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        try (BedrockTrueTypeRaster raster = new BedrockTrueTypeRaster(font, 16)) {
            assertTrue(raster.supported().contains('A'));
            final BedrockTrueTypeRaster.Glyph glyph = raster.raster('A');
            // One byte per pixel, so the buffer holds exactly width times height entries.
            assertEquals(glyph.width() * glyph.height(), glyph.pixels().length);
            int covered = 0;
            for (final byte pixel : glyph.pixels()) if (pixel != 0) covered++;
            // More than an eighth of the pixels must be non-zero.
            assertTrue(covered > glyph.pixels().length / 8, "the letter leaves ink");
            assertTrue(glyph.advance() > 0.0F);
        }
    }
}
