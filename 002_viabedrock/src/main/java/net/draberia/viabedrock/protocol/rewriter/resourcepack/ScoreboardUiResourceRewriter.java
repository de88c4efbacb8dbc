/*
 * Builds the scoreboard sidebar assets from the storage's image definitions. For each definition,
 * the highest pack containing its source image supplies that image. The image is copied as is,
 * redrawn into a target-sized canvas and exposed as a one-glyph bitmap font with its own font
 * JSON. An entry with the definition's layout values is then collected. A definition whose source
 * is in no pack is skipped silently, and the metadata file listing the entries is written only if
 * at least one image was found.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.definition.ScoreboardUiDefinitions;
import net.draberia.viabedrock.protocol.rewriter.ResourcePackRewriter;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class ScoreboardUiResourceRewriter implements ResourcePackRewriter.Rewriter {

    @Override
    public void submitTasks(final ResourcePackStorage storage, final Consumer<Supplier<Content>> submitter) {
        // Conversion is deferred until the submitter runs the supplier.
        submitter.accept(() -> convert(storage));
    }

    public static Content convert(final ResourcePackStorage storage) {
        final Content output = new InMemoryContent();
        final JsonArray images = new JsonArray();
        for (final ScoreboardUiDefinitions.SidebarImage image : storage.getScoreboardUi().images()) {
            // Packs are searched top to bottom, and the break at the loop's end keeps only the
            // first pack holding the source.
            for (final ResourcePack pack : storage.getPackStackTopToBottom()) {
                if (!pack.content().contains(image.sourcePath())) {
                    continue;
                }

                // The prefix length is cut without checking it is present, so
                // "viabedrock:textures/ui/a.png" becomes "assets/viabedrock/textures/ui/a.png".
                final String texturePath = "assets/viabedrock/" + image.texture().substring("viabedrock:".length());
                final BufferedImage original = pack.content().getImage(image.sourcePath()).getImage();
                output.putPngImage(texturePath, original);

                // The canvas has the definition's target size; ARGB leaves undrawn areas
                // transparent.
                final BufferedImage stretched = new BufferedImage(image.width(), image.height(), BufferedImage.TYPE_INT_ARGB);
                final Graphics2D graphics = stretched.createGraphics();
                try {
                    // With source 64x32 and target 32x32 the scale is min(0.5, 1) = 0.5, so
                    // keepRatio draws 32x16 centred at (0, 8), while without it the image fills
                    // all 32x32.
                    final float scale = Math.min((float) image.width() / image.sourceWidth(), (float) image.height() / image.sourceHeight());
                    final int width = image.keepRatio() ? Math.round(image.sourceWidth() * scale) : image.width();
                    final int height = image.keepRatio() ? Math.round(image.sourceHeight() * scale) : image.height();
                    graphics.drawImage(original, (image.width() - width) / 2, (image.height() - height) / 2, width, height, null);
                } finally {
                    // Disposing in finally frees the graphics context even if drawing throws.
                    graphics.dispose();
                }
                // String.replace changes every ".png" occurrence, not only the extension.
                final String fontTexture = image.texture().replace(".png", "_font.png");
                output.putPngImage("assets/viabedrock/" + fontTexture.substring("viabedrock:".length()), stretched);

                final JsonObject provider = new JsonObject();
                provider.addProperty("type", "bitmap");
                // Bitmap font file paths resolve under textures/, so
                // "viabedrock:textures/ui/a_font.png" becomes "viabedrock:ui/a_font.png".
                provider.addProperty("file", fontTexture.replace("viabedrock:textures/", "viabedrock:"));
                provider.addProperty("height", 9);
                provider.addProperty("ascent", 8);
                final JsonArray characters = new JsonArray();
                // The single character maps to the whole stretched image.
                characters.add(ScoreboardUiDefinitions.IMAGE_CHARACTER);
                provider.add("chars", characters);
                final JsonArray providers = new JsonArray();
                providers.add(provider);
                final JsonObject font = new JsonObject();
                font.add("providers", providers);
                output.putJson("assets/viabedrock/font/" + image.font().substring("viabedrock:".length()) + ".json", font);

                final JsonObject entry = new JsonObject();
                entry.addProperty("font", image.font());
                entry.addProperty("texture", image.texture());
                entry.addProperty("width", image.width());
                entry.addProperty("height", image.height());
                entry.addProperty("source_width", image.sourceWidth());
                entry.addProperty("source_height", image.sourceHeight());
                entry.addProperty("keep_ratio", image.keepRatio());
                entry.addProperty("row_height", image.rowHeight());
                entry.addProperty("offset_x", image.offsetX());
                entry.addProperty("offset_y", image.offsetY());
                // The background is optional; its image comes from the first pack, top to bottom,
                // containing it. The panel entry is added even when no pack holds that image.
                if (image.background() != null) {
                    final ScoreboardUiDefinitions.PanelBackground background = image.background();
                    final String backgroundTexture = image.texture().replace(".png", "_background.png");
                    for (final ResourcePack backgroundPack : storage.getPackStackTopToBottom()) {
                        if (!backgroundPack.content().contains(background.sourcePath())) {
                            continue;
                        }
                        output.putPngImage(
                            "assets/viabedrock/" + backgroundTexture.substring("viabedrock:".length()),
                            backgroundPack.content().getImage(background.sourcePath()).getImage()
                        );
                        break;
                    }
                    final JsonObject panel = new JsonObject();
                    panel.addProperty("texture", backgroundTexture);
                    panel.addProperty("alpha", background.alpha());
                    panel.addProperty("base_width", background.baseWidth());
                    panel.addProperty("base_height", background.baseHeight());
                    panel.addProperty("slice", background.slice());
                    panel.addProperty("padding_x", background.paddingX());
                    panel.addProperty("padding_y", background.paddingY());
                    panel.addProperty("row_offset_x", background.rowOffsetX());
                    panel.addProperty("row_offset_y", background.rowOffsetY());
                    entry.add("background", panel);
                }
                images.add(entry);
                break;
            }
        }

        // With no matched images the returned content holds no scoreboard metadata, only whatever
        // was written above, which is then nothing.
        if (!images.isEmpty()) {
            final JsonObject metadata = new JsonObject();
            metadata.addProperty("format", 1);
            metadata.addProperty("bedrock_protocol", 2225);
            metadata.add("images", images);
            output.putJson("assets/viabedrock/scoreboard_ui.json", metadata);
        }
        return output;
    }

}
