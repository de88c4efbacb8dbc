/*
 * Wraps a baked sheet glyph from a bitmap font so that, when drawn into a sheet image, its quad
 * passes through a vertex filter that tags every vertex with the glyph's font cell. The filter
 * also applies its own italic shear, rounds to half-float precision and snaps positions to a fine
 * grid of the GUI scale. createGlyph makes two renderables from the wrapped glyph. The styled one
 * serves non-sheet drawing, render type, texture and bounds. An unslanted copy is the one drawn
 * through the filter. The smooth-or-plain pipeline choice is fixed per instance when it is
 * created, from the requested flag and the native UI viewport scale.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4fc;

final class BedrockBitmapGlyph implements BakedGlyph {
    private final BakedSheetGlyph glyph;
    private final BedrockBitmapFont.Cell cell;
    private final boolean smooth;

    BedrockBitmapGlyph(BakedSheetGlyph glyph, BedrockBitmapFont.Cell cell, boolean smooth) {
        this.smooth = smooth;
        this.glyph = glyph;
        this.cell = cell;
    }

    @Override
    public GlyphInfo info() {
        return this.glyph.info();
    }

    @Override
    public TextRenderable.Styled createGlyph(
            float offsetX, float offsetY, int color, int shadowColor, Style style, float shadowOffsetX, float shadowOffsetY
    ) {
        TextRenderable.Styled source = this.glyph.createGlyph(offsetX, offsetY, color, shadowColor, style, shadowOffsetX, shadowOffsetY);
        // For italic text a second renderable is built with italic turned off; the sheet path
        // draws that one and lets CellVertices add the slant, so the slant is not applied twice.
        TextRenderable.Styled gui = style.isItalic()
                ? this.glyph.createGlyph(
                offsetX,
                offsetY,
                color,
                shadowColor,
                style.withItalic(false),
                shadowOffsetX,
                shadowOffsetY
        )
                : source;
        // Smoothing survives only when it was requested and the native UI viewport scale is
        // exactly 1; smooth=true at scale 2 yields the plain GUI pipeline.
        return new Instance(source, gui, this.cell, style.isItalic(), this.smooth && NativeUiViewport.current().scale() == 1);
    }

    private record Instance(
            TextRenderable.Styled source, TextRenderable.Styled gui, BedrockBitmapFont.Cell cell, boolean italic, boolean smooth
    ) implements TextRenderable.Styled {
        @Override
        public void render(Matrix4fc matrix, VertexConsumer vertices, int packedLight, boolean sheetImage) {
            if (sheetImage) {
                // The window's current GUI scale is read on every render, so snapping follows
                // scale changes without recreating the glyph.
                this.gui.render(
                        matrix,
                        new CellVertices(
                                vertices,
                                this.cell,
                                Minecraft.getInstance().getWindow().getGuiScale(),
                                this.italic
                        ),
                        packedLight,
                        true
                );
            } else {
                // Outside a sheet image the styled source is drawn unchanged, without cell
                // attributes or snapping.
                this.source.render(matrix, vertices, packedLight, false);
            }
        }

        @Override
        public RenderType renderType(Font.DisplayMode displayMode) {
            return this.source.renderType(displayMode);
        }

        @Override
        public GpuTextureView textureView() {
            return this.source.textureView();
        }

        /**
         * GUI_SMOOTH differs from GUI only by the BITMAP_SMOOTH shader define set in
         * BedrockBitmapPipeline.
         */
        public RenderPipeline guiPipeline() {
            return this.smooth ? BedrockBitmapPipeline.GUI_SMOOTH : BedrockBitmapPipeline.GUI;
        }

        @Override
        public Style style() {
            return this.source.style();
        }

        @Override
        public float left() {
            // Italic bounds take the farther of the styled edge and the unslanted edge pushed out
            // by 1, covering the ±1 x shear that CellVertices adds; the right, activeLeft and
            // activeRight edges follow the same rule.
            return this.italic ? Math.min(this.source.left(), this.gui.left() - 1.0F) : this.source.left();
        }

        @Override
        public float top() {
            return this.source.top();
        }

        @Override
        public float right() {
            return this.italic ? Math.max(this.source.right(), this.gui.right() + 1.0F) : this.source.right();
        }

        @Override
        public float bottom() {
            return this.source.bottom();
        }

        @Override
        public float activeLeft() {
            return this.italic ? Math.min(this.source.activeLeft(), this.gui.activeLeft() - 1.0F) : this.source.activeLeft();
        }

        @Override
        public float activeTop() {
            return this.source.activeTop();
        }

        @Override
        public float activeRight() {
            return this.italic ? Math.max(this.source.activeRight(), this.gui.activeRight() + 1.0F) : this.source.activeRight();
        }

        @Override
        public float activeBottom() {
            return this.source.activeBottom();
        }
    }

    // Snaps a coordinate to a 1/256 sub-pixel grid of the current GUI scale.
    static float rasterSnap(float coordinate, int scale) {
        // With scale 2 the grid is 512 steps per unit: 10.3 × 512 = 5273.6, rint gives 5274, and
        // 5274 / 512 ≈ 10.30078; rint rounds exact halves to the even step.
        float grid = 256 * scale;
        return (float) Math.rint(coordinate * grid) / grid;
    }

    /**
     * Vertex filter used only for sheet-image drawing; it forwards every call to the target and
     * changes only positions and UVs.
     */
    private static final class CellVertices implements VertexConsumer {
        private final VertexConsumer target;
        private final BedrockBitmapFont.Cell cell;
        private final int guiScale;
        private final boolean italic;
        /**
         * Counts only pose-transformed vertices; its low two bits give the corner within a
         * four-vertex quad.
         */
        private int vertex;

        private CellVertices(VertexConsumer target, BedrockBitmapFont.Cell cell, int guiScale, boolean italic) {
            this.target = target;
            this.cell = cell;
            this.guiScale = guiScale;
            this.italic = italic;
        }

        public VertexConsumer addVertex(float x, float y, float z) {
            // After snapping, y is moved up by one grid step, e.g. 1/512 at GUI scale 2.
            float lift = 1.0F / (256 * this.guiScale);
            this.target.addVertex(BedrockBitmapGlyph.rasterSnap(x, this.guiScale), BedrockBitmapGlyph.rasterSnap(y, this.guiScale) - lift, z);
            return this;
        }

        public VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
            // Corners 0 and 3 move +1 in x and corners 1 and 2 move −1 when italic; otherwise the
            // shear is 0.
            int corner = this.vertex++ & 3;
            float shear = this.italic ? corner == 0 || corner == 3 ? 1.0F : -1.0F : 0.0F;
            // The inherited default transforms the position by the pose and then calls the
            // three-argument addVertex above, so half-float rounding happens before the transform
            // and grid snapping after it.
            return VertexConsumer.super.addVertex(pose, half(x + shear), half(y), half(z));
        }

        // Rounds a value to half-float precision.
        private static float half(float value) {
            // Half floats keep 11 significant bits: between 512 and 1024 the spacing is 0.5, so
            // 1000.3 becomes 1000.5.
            return Float.float16ToFloat(Float.floatToFloat16(value));
        }

        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.target.setColor(red, green, blue, alpha);
            return this;
        }

        public VertexConsumer setColor(int color) {
            this.target.setColor(color);
            return this;
        }

        public VertexConsumer setUv(float u, float v) {
            // Each setUv also writes the cell's x,y into UV1 and its width,height into UV3,
            // filling the two attributes that the bitmap pipeline adds to its vertex format.
            this.target.setUv(u, v).setUv1(this.cell.x(), this.cell.y()).setUv3(this.cell.width(), this.cell.height());
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            this.target.setUv1(u, v);
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            this.target.setUv2(u, v);
            return this;
        }

        public VertexConsumer setUv3(float u, float v) {
            this.target.setUv3(u, v);
            return this;
        }

        public VertexConsumer setNormal(float x, float y, float z) {
            this.target.setNormal(x, y, z);
            return this;
        }

        public VertexConsumer setLineWidth(float width) {
            this.target.setLineWidth(width);
            return this;
        }
    }
}
