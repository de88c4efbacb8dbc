// Stand-in for the game's net.minecraft.client.gui.font.glyphs.BakedSheetGlyph.
package net.minecraft.client.gui.font.glyphs;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4fc;

/** A glyph occupying a rectangle of a font sheet texture. */
public class BakedSheetGlyph implements BakedGlyph {
    private final GlyphInfo info;
    private final GlyphRenderTypes renderTypes;
    private final GpuTextureView textureView;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;
    private final float left;
    private final float right;
    private final float up;
    private final float down;

    public BakedSheetGlyph(final GlyphInfo info, final GlyphRenderTypes renderTypes, final GpuTextureView textureView, final float u0, final float u1,
                           final float v0, final float v1, final float left, final float right, final float up, final float down) {
        this.info = info;
        this.renderTypes = renderTypes;
        this.textureView = textureView;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    @Override
    public GlyphInfo info() {
        return this.info;
    }

    @Override
    public TextRenderable.Styled createGlyph(final float offsetX, final float offsetY, final int color, final int shadowColor, final Style style,
                                             final float shadowOffsetX, final float shadowOffsetY) {
        // Shadow colour and shadow offsets are ignored, so no shadow copy is ever drawn; the
        // game's glyph instance draws one when the shadow colour is non-zero, as well as an extra
        // copy for bold.
        return new Instance(this, offsetX, offsetY, color, style);
    }

    /** One drawn copy of the glyph: a quad from the sheet rectangle at the pen position. */
    private record Instance(BakedSheetGlyph glyph, float x, float y, int color, Style style) implements TextRenderable.Styled {
        @Override
        public void render(final Matrix4fc matrix, final VertexConsumer vertices, final int packedLight, final boolean sheetImage) {
            final float shear = this.style.isItalic() ? 1.0F : 0.0F;
            vertices.addVertex(matrix, this.left() + shear, this.top(), 0.0F).setColor(this.color).setUv(this.glyph.u0, this.glyph.v0).setUv2(packedLight & 0xFFFF, packedLight >>> 16);
            vertices.addVertex(matrix, this.left() - shear, this.bottom(), 0.0F).setColor(this.color).setUv(this.glyph.u0, this.glyph.v1).setUv2(packedLight & 0xFFFF, packedLight >>> 16);
            vertices.addVertex(matrix, this.right() - shear, this.bottom(), 0.0F).setColor(this.color).setUv(this.glyph.u1, this.glyph.v1).setUv2(packedLight & 0xFFFF, packedLight >>> 16);
            vertices.addVertex(matrix, this.right() + shear, this.top(), 0.0F).setColor(this.color).setUv(this.glyph.u1, this.glyph.v0).setUv2(packedLight & 0xFFFF, packedLight >>> 16);
        }

        @Override
        public RenderType renderType(final Font.DisplayMode displayMode) {
            return this.glyph.renderTypes.select(displayMode);
        }

        @Override
        public GpuTextureView textureView() {
            return this.glyph.textureView;
        }

        @Override
        public RenderPipeline guiPipeline() {
            return RenderPipelines.GUI_TEXT;
        }

        @Override
        public float left() {
            return this.x + this.glyph.left;
        }

        @Override
        public float top() {
            return this.y + this.glyph.up;
        }

        @Override
        public float right() {
            return this.x + this.glyph.right;
        }

        @Override
        public float bottom() {
            return this.y + this.glyph.down;
        }
    }
}
