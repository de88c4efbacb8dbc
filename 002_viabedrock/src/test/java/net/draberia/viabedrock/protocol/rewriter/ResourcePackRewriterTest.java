/*
 * Converts one in-memory Bedrock server pack into a Java resource pack with
 * ResourcePackRewriter.convert and inspects the output. The test checks the scoreboard logo as a
 * font image, the bitmap font glyph rows, the custom block model wired into the note_block
 * blockstates, and pack.mcmeta with the source pack embedded. The note block carrier states in the
 * mappings and the custom block visuals in the storage are set before convert, and the blockstate
 * assertions depend on both.
 */
package net.draberia.viabedrock.protocol.rewriter;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.draberia.viabedrock.api.model.BlockState;
import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ResourcePackRewriterTest {

    /**
     * Makes an ARGB PNG of the given size with one white pixel at (x, y). TYPE_INT_ARGB starts
     * every pixel at 0, which is fully transparent.
     */
    private static byte[] png(final int width, final int height, final int x, final int y) throws IOException {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(x, y, 0xFFFFFFFF);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    @Test
    void serverPackBecomesJavaFontsTexturesAndBlockModels() throws IOException {
        final InMemoryContent content = new InMemoryContent();
        content.putString("manifest.json", "{\"header\": {\"uuid\": \"pack\"}}");
        content.putString("ui/scoreboards.json", """
            {"namespace": "scoreboard", "scoreboard_sidebar": {"controls": [
              {"logo@common.image": {"texture": "textures/ui/logo", "size": [32, 16]}}]}}""");
        // The logo texture is 8x4 while the UI control asks for 32x16. The source_width checked
        // below is the texture's 8.
        content.put("textures/ui/logo.png", png(8, 4, 0, 0));
        // One drawn pixel in the cell of 'A' (row 4, column 1 of the 8-pixel grid).
        content.put("font/default8.png", png(128, 128, 9, 33));
        // Maps the short name ruby to the block texture path. The custom block's texture map
        // refers to ruby by that short name.
        content.putString("textures/terrain_texture.json", "{\"texture_data\": {\"ruby\": {\"textures\": \"textures/blocks/ruby\"}}}");
        content.put("textures/blocks/ruby.png", png(16, 16, 3, 3));
        final ResourcePackStorage storage = new ResourcePackStorage(List.of(new ResourcePack(content)));
        // Note block states 100 and 101 are the carriers; 100 carries the custom block.
        BedrockProtocol.MAPPINGS.load(null, new CompoundTag(), Map.of(), Map.of(), Map.of(), Map.of(
            new BlockState("minecraft:note_block", Map.of("note", "0")), 100, new BlockState("minecraft:note_block", Map.of("note", "1")), 101));
        // The visual for carrier state 100: a model JSON whose all texture points at the slot_100
        // sprite, with ruby as its source texture and one full-cube box.
        storage.setCustomBlockVisuals(Map.of(100, new CustomBlockVisual("custom:ruby_block", 100,
            "{\"textures\": {\"all\": \"viabedrock:block/custom/slot_100/all\"}, \"elements\": []}", Map.of("all", "ruby"), Map.of("all", "opaque"),
            List.of(new CustomBlockVisual.Box(0, 0, 0, 1, 1, 1)), List.of(), true, 0, 15, CustomBlockOffset.NONE)));

        final Content pack = ResourcePackRewriter.convert(storage);
        // The first image entry of the scoreboard UI output names a font. The font JSON and its
        // texture are expected at paths built from that id without the viabedrock: prefix.
        final JsonObject image = pack.getJson("assets/viabedrock/scoreboard_ui.json").getAsJsonArray("images").get(0).getAsJsonObject();
        final String font = image.get("font").getAsString();
        assertEquals(8, image.get("source_width").getAsInt());
        assertTrue(pack.contains("assets/viabedrock/font/" + font.substring("viabedrock:".length()) + ".json"));
        assertEquals(8, pack.getImage("assets/viabedrock/textures/" + font.substring("viabedrock:".length()) + ".png").getImage().getWidth());

        // Row 4 of the default font provider: only column 1 holds A and the other 15 entries are
        // NUL, matching the pixel drawn at (9, 33), since 9/8 = 1 and 33/8 = 4.
        final String glyphs = pack.getJson("assets/minecraft/font/default.json").getAsJsonArray("providers").get(0).getAsJsonObject()
            .getAsJsonArray("chars").get(4).getAsString();
        assertEquals("\0A" + "\0".repeat(14), glyphs);
        // A 128-pixel atlas with 16 cells per side gives 8-pixel glyphs, which are recorded as
        // height 8 in the atlas mcmeta.
        assertEquals(8, pack.getJson("assets/viabedrock/textures/font/bedrock_bitmap/default8_0.png.mcmeta")
            .getAsJsonObject("viabedrock:font_atlas").get("height").getAsInt());

        // The model's all texture id must resolve to a PNG inside the converted pack.
        final String sprite = pack.getJson("assets/viabedrock/models/block/custom/slot_100.json").getAsJsonObject("textures").get("all").getAsString();
        assertTrue(pack.contains("assets/viabedrock/textures/" + sprite.substring("viabedrock:".length()) + ".png"));
        final JsonObject variants = pack.getJson("assets/minecraft/blockstates/note_block.json").getAsJsonObject("variants");
        // note=0 (state 100) gets the custom model, while note=1 (state 101, which has no visual)
        // keeps the vanilla note block model.
        assertEquals("viabedrock:block/custom/slot_100", variants.getAsJsonObject("note=0").get("model").getAsString());
        assertEquals("minecraft:block/note_block", variants.getAsJsonObject("note=1").get("model").getAsString());

        // pack.mcmeta keeps the standard pack section plus a viabedrock_sources list with one
        // entry, and the source pack is bundled once as an .mcpack.
        final JsonObject metadata = pack.getJson("pack.mcmeta");
        assertTrue(metadata.has("pack"));
        assertEquals(1, metadata.getAsJsonObject("viabedrock_sources").getAsJsonArray("packs").size());
        assertEquals(1, pack.getFilesDeep("assets/viabedrock/bedrock/", ".mcpack").size());
    }

}
