/*
 * Loads a server pack holding a 3x5 cartography image and waits for BedrockCartographyImages to
 * finish loading it. The blits it issues are recorded through a GuiGraphicsExtractor subclass. The
 * image must be stretched whole into the requested box and unknown names must draw nothing. After
 * close() the texture is released and draw reports false.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.ServerPacks;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockCartographyImagesTest {

    @Test
    void serverPackImagesAreDrawnWholeUntilClosed() throws Exception {
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        pack.putPngImage("textures/ui/cartography_rename.png", new BufferedImage(3, 5, BufferedImage.TYPE_INT_ARGB));
        ServerPacks.load(pack);
        final Minecraft minecraft = Minecraft.getInstance();

        final BedrockCartographyImages images = new BedrockCartographyImages();
        // Polls up to 300 times at 10 ms, about three seconds, running queued client tasks each
        // time so that work handed to the client thread can finish.
        for (int wait = 0; wait < 300 && images.loading(); wait++) {
            Thread.sleep(10);
            minecraft.runAllTasks();
        }
        final List<String> blits = new ArrayList<>();
        final List<Identifier> textures = new ArrayList<>();
        // Overriding blit records the texture and the sizes instead of rendering anything.
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0) {
            @Override
            public void blit(final RenderPipeline pipeline, final Identifier texture, final int x, final int y, final float u, final float v,
                             final int width, final int height, final int regionWidth, final int regionHeight, final int textureWidth, final int textureHeight) {
                textures.add(texture);
                blits.add(width + "x" + height + " of " + regionWidth + "x" + regionHeight);
            }
        };
        assertTrue(images.draw(graphics, "cartography_rename", 0, 0, 30, 50));
        // A 30x50 draw taken from the full 3x5 source region means the image is scaled into the
        // box, not tiled or cropped.
        assertEquals(List.of("30x50 of 3x5"), blits);
        assertFalse(images.draw(graphics, "not_a_cartography_image", 0, 0, 30, 50));

        images.close();
        // Once closed, the recorded texture id no longer maps to a DynamicTexture, so the uploaded
        // image was released.
        assertFalse(minecraft.getTextureManager().getTexture(textures.getFirst()) instanceof DynamicTexture);
        // Drawing after close() reports false just as an unknown name does.
        assertFalse(images.draw(graphics, "cartography_rename", 0, 0, 30, 50));
    }
}
