// Stand-in for the game's net.minecraft.client.gui.font.GlyphRenderTypes.
package net.minecraft.client.gui.font;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/** The render types a font texture is drawn with, one per display mode. */
public record GlyphRenderTypes(RenderType normal, RenderType seeThrough, RenderType polygonOffset) {
    public static GlyphRenderTypes createForColorTexture(final Identifier texture) {
        // The game uses separate see-through and polygon-offset text types, while here every
        // display mode gets the plain text type.
        final RenderType type = RenderTypes.text(texture);
        return new GlyphRenderTypes(type, type, type);
    }

    public RenderType select(final Font.DisplayMode mode) {
        return switch (mode) {
            case NORMAL -> this.normal;
            case SEE_THROUGH -> this.seeThrough;
            case POLYGON_OFFSET -> this.polygonOffset;
        };
    }
}
