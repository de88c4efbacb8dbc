/*
 * Resolves locator-bar UI texture paths to drawable images and caches each result, including
 * absence, in a per-instance map until clear() empties it. background() draws the fixed background
 * texture through image() and falls back to a filled rectangle. Image.draw blits a whole texture
 * over a float rectangle rounded to pixels.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

/**
 * The locator bar's images, taken from the server's UI textures. Lookups, misses included, are
 * cached until clear().
 */
final class LocatorBarImages {
    private static final String BACKGROUND = "textures/ui/locator_bg";
    /**
     * Optional.empty marks a path already tried and not found, so a miss is not looked up again on
     * every call. image() turns that marker into null.
     */
    private final Map<String, Optional<Image>> images = new HashMap<>();

    /**
     * Draws the server's bar background, or a plain translucent bar when the server has none.
     */
    void background(final GuiGraphicsExtractor graphics, final float x, final float y, final int width, final int height) {
        final Image image = this.image(BACKGROUND);
        if (image != null) {
            // -1 is opaque white as ARGB, so the texture's own colours are drawn unchanged.
            image.draw(graphics, x, y, width, height, -1);
        } else {
            // x and y are rounded first and then width and height are added, so x=10.6 with width
            // 20 fills 11 to 31. 0x80000000 is black at half alpha.
            graphics.fill(Math.round(x), Math.round(y), Math.round(x) + width, Math.round(y) + height, 0x80000000);
        }
    }

    Image image(final String texture) {
        return this.images.computeIfAbsent(texture, path -> {
            try {
                // An unparsable id throws a RuntimeException, which is caught and cached as a
                // miss. The resource manager's lookup decides whether a valid id exists.
                final Identifier id = Identifier.parse(JsonUiProgram.textureId(path));
                return Minecraft.getInstance().getResourceManager().getResource(id).map(ignored -> new Image(id));
            } catch (final RuntimeException invalid) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    void clear() {
        this.images.clear();
    }

    record Image(Identifier id) {
        /**
         * Stretches the whole texture over the rectangle, tinted by the ARGB colour.
         */
        void draw(final GuiGraphicsExtractor graphics, final float x, final float y, final float width, final float height, final int argb) {
            // Each edge is rounded on its own, so x=0.4 with width 1.2 spans 0 to 2. UVs 0 to 1
            // take the whole texture.
            graphics.innerBlit(RenderPipelines.GUI_TEXTURED, this.id, Math.round(x), Math.round(x + width),
                    Math.round(y), Math.round(y + height), 0.0F, 1.0F, 0.0F, 1.0F, argb);
        }
    }
}
