/*
 * Caches glyph bitmaps from prepared OreUI text in shelf-packed atlas textures and queues one
 * textured quad per visible glyph into the GUI render state. drawLine turns a line's top into a
 * baseline and calls drawRun, which converts shaped pen positions into screen rectangles and calls
 * draw for each glyph. draw clips against the pose and scissor, uploads the glyph on first use,
 * and adds a Draw whose vertices carry the tint, atlas pixel coordinates and bitmap scale. Atlas
 * pages and the entry map are state owned by this instance until close, after which drawing
 * throws.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen.GuiGraphicsExtractorAccess;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fc;

public final class OreUiGlyphs implements AutoCloseable {
    /**
     * Budget for all pages together, counted as side * side * 4 bytes; a single 2048 page uses all
     * of it, a 512 page one sixteenth.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;
    /**
     * Entries are never evicted, so a glyph keeps its atlas slot until close.
     */
    private final Map<Key, Entry> entries = new HashMap<>();
    private final List<Page> pages = new ArrayList<>();
    /**
     * Sum of side * side * 4 over created pages, compared with MAX_BYTES before each new page.
     */
    private int allocatedBytes;
    private boolean closed;

    public OreUiFont.LineMetrics drawLine(final GuiGraphicsExtractor graphics,
                                          final OreUiText.Prepared prepared,
                                          final float left,
                                          final float top,
                                          final float fontSize,
                                          final Float lineHeight,
                                          final Tint tint,
                                          final GpuSampler sampler,
                                          final boolean linear) throws IOException {
        if (!Float.isFinite(top)) {
            throw new IOException("Invalid OreUI line origin");
        }
        // The baseline is top plus the baselineOffset computed for this font size and line height.
        final OreUiFont.LineMetrics metrics = prepared.lineMetrics(fontSize, lineHeight);
        drawRun(graphics, prepared, left, top + metrics.baselineOffset(), fontSize, tint, sampler, linear);
        return metrics;
    }

    /**
     * left and baseline are in GUI units; each glyph is placed at the pen position before its own
     * advance is added.
     */
    public void drawRun(final GuiGraphicsExtractor graphics,
                        final OreUiText.Prepared prepared,
                        final float left,
                        final float baseline,
                        final float fontSize,
                        final Tint tint,
                        final GpuSampler sampler,
                        final boolean linear) throws IOException {
        if (closed) {
            throw new IllegalStateException("OreUI glyph atlas is closed");
        }
        // A zero pixel size would make the scales below divide by zero.
        if (!Float.isFinite(fontSize) || fontSize <= 0.0f || prepared.pixels() <= 0 || prepared.shapingPixels() <= 0) {
            throw new IOException("Invalid OreUI text scale");
        }
        // bitmapScale maps bitmap pixels and shapingScale maps shaping pixels to GUI units; e.g.
        // fontSize 16 with 32-pixel bitmaps gives 0.5.
        final float bitmapScale = fontSize / (float) prepared.pixels();
        final float shapingScale = fontSize / (float) prepared.shapingPixels();
        // The pen accumulates in 26.6 fixed point as long, so long runs cannot overflow int.
        long advanceX = 0L;
        long advanceY = 0L;
        for (final var positioned : prepared.run().glyphs()) {
            final OreUiText.Image image = prepared.images().get(positioned.index());
            if (image == null) {
                throw new IOException("Prepared OreUI run has no image for this glyph");
            }
            final OreUiFont.Raster raster = image.raster();
            // Empty bitmaps such as spaces move the pen but draw nothing.
            if (raster.width() == 0 || raster.height() == 0) {
                advanceX += positioned.advanceX();
                advanceY += positioned.advanceY();
                continue;
            }
            final OreUiDistanceField.Field field = image.distance();
            // A distance field is larger than its raster; the padding is split evenly so the
            // raster stays centred, e.g. a field 20 wide for a raster 12 wide gives leftPad 4.
            final int width = field == null ? raster.width() : field.width();
            final int height = field == null ? raster.height() : field.height();
            final int leftPad = (width - raster.width()) / 2;
            final int topPad = (height - raster.height()) / 2;
            // Pen positions are in 26.6 fixed point at shaping size
            final float drawLeft = left
                    + (float) (advanceX + positioned.offsetX()) / 64.0f * shapingScale
                    + (float) (raster.left() - leftPad) * bitmapScale;
            // Shaping offsets and raster.top count upward while screen y grows downward, hence the
            // subtractions; e.g. offsetY 128 with shapingScale 0.5 moves the glyph up 1 unit.
            final float drawTop = baseline
                    - (float) (advanceY + positioned.offsetY()) / 64.0f * shapingScale
                    - (float) (raster.top() + topPad) * bitmapScale;
            // The bitmap scale is passed as the quad coverage, which ends up in the vertex line
            // width.
            draw(graphics, prepared, positioned.index(), new Quad(
                            drawLeft,
                            drawTop,
                            drawLeft + (float) width * bitmapScale,
                            drawTop + (float) height * bitmapScale,
                            bitmapScale,
                            tint),
                    sampler,
                    linear);
            advanceX += positioned.advanceX();
            advanceY += positioned.advanceY();
        }
    }

    /**
     * Must run on the render thread; quad coordinates are in GUI units before the pose is applied.
     */
    public void draw(final GuiGraphicsExtractor graphics, final OreUiText.Prepared prepared,
                     final int glyphIndex, final Quad quad, final GpuSampler sampler, final boolean linear) throws IOException {
        if (closed) {
            throw new IllegalStateException("OreUI glyph atlas is closed");
        }
        RenderSystem.assertOnRenderThread();
        quad.validate();
        final OreUiText.Image image = prepared.images().get(glyphIndex);
        if (image == null) {
            throw new IOException("Prepared OreUI run has no image for this glyph");
        }
        if (image.raster().width() == 0 || image.raster().height() == 0) {
            return;
        }
        // Copies the pose so later changes to the graphics pose do not affect the queued draw.
        final Matrix3x2f pose = new Matrix3x2f(graphics.pose());
        final var scissor = graphics.scissorStack.peek();
        // Floor the start and ceil the end so the bounds cover every partial pixel: left 3.4 and
        // right 10.2 give x 3 and width 8.
        final int x = (int) Math.floor(quad.left);
        final int y = (int) Math.floor(quad.top);
        final var requested = new ScreenRectangle(x, y, (int) Math.ceil(quad.right) - x, (int) Math.ceil(quad.bottom) - y)
                .transformMaxBounds(pose);
        // No overlap with the scissor, or a zero area, means nothing is visible, so the glyph is
        // skipped before any upload.
        final ScreenRectangle clipped = scissor == null ? requested : requested.intersection(scissor);
        if (clipped == null || clipped.width() == 0 || clipped.height() == 0) {
            return;
        }
        // The same source, face file, pixel size, field mode and glyph index share one atlas slot.
        final Key key = new Key(prepared.source(), prepared.face().file(), prepared.pixels(), prepared.sdf(), glyphIndex);
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = upload(image);
            entries.put(key, entry);
        }
        final TextureSetup setup = TextureSetup.singleTexture(entry.page.texture.getTextureView(), sampler);
        ((GuiGraphicsExtractorAccess) graphics).bedrockGuiState()
                .addGlyphToCurrentLayer(new Draw(OreUiPipeline.get(prepared.sdf(), linear), setup, pose, scissor, clipped, entry, quad));
    }

    /**
     * Copies the glyph's single-channel bitmap (the distance field if present, else the raster)
     * into the first page with room, or into a new page.
     */
    private Entry upload(final OreUiText.Image image) throws IOException {
        final OreUiFont.Raster raster = image.raster();
        final OreUiDistanceField.Field distance = image.distance();
        final int width = distance == null ? raster.width() : distance.width();
        final int height = distance == null ? raster.height() : distance.height();
        final int stride = distance == null ? raster.stride() : distance.stride();
        final byte[] pixels = distance == null ? raster.pixels() : distance.pixels();
        Page page = null;
        // First fit in page creation order; admit moves a page's cursor to a fresh row only when
        // the glyph then fits, so a failed check leaves the page unchanged.
        for (final Page candidate : pages) {
            if (candidate.admit(width, height)) {
                page = candidate;
                break;
            }
        }
        if (page == null) {
            // Smallest power-of-two side from 512 that fits the glyph plus its 2-pixel margin;
            // e.g. a glyph 600 pixels tall needs 1024.
            int side = 512;
            while (side < width + 2 || side < height + 2) side *= 2;
            // Checked before allocation, so a rejected page is never created or registered.
            if (side > 2048 || allocatedBytes + side * side * 4 > MAX_BYTES) {
                throw new IOException("OreUI glyph atlas exceeds the texture budget");
            }
            page = new Page(side);
            pages.add(page);
            allocatedBytes += side * side * 4;
            if (!page.admit(width, height)) {
                throw new IOException("OreUI glyph does not fit its atlas page");
            }
        }
        // The slot's corner is read before the cursor advances below.
        final int x = page.x;
        final int y = page.y;
        // Each value goes to red, with green and blue zero and alpha opaque. It is written both
        // into a temporary image for the GPU upload and into the page's own pixel copy, so the two
        // hold the same data. Source rows use stride, which may exceed width; destination rows are
        // tightly packed.
        try (final NativeImage uploaded = new NativeImage(width, height, true)) {
            final ByteBuffer buffer = uploaded.getPixelBytes();
            final ByteBuffer storage = page.texture.getPixels().getPixelBytes();
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    final int value = Byte.toUnsignedInt(pixels[row * stride + column]);
                    final int base = (row * width + column) * 4;
                    buffer.put(base, (byte) value);
                    buffer.put(base + 1, (byte) 0);
                    buffer.put(base + 2, (byte) 0);
                    buffer.put(base + 3, (byte) -1);
                    final int target = ((y + row) * page.side + x + column) * 4;
                    storage.put(target, (byte) value);
                    storage.put(target + 1, (byte) 0);
                    storage.put(target + 2, (byte) 0);
                    storage.put(target + 3, (byte) -1);
                }
            }
            // Uploads only the glyph rectangle at (x, y), not the whole page.
            RenderSystem.getDevice().createCommandEncoder().writeToTexture(page.texture.getTexture(), uploaded, 0, 0, x, y);
        }
        // Keeps a two-pixel gap between neighbouring glyphs and rows; pages start their cursor at
        // (1, 1) for a one-pixel border.
        page.x += width + 2;
        page.rowHeight = Math.max(page.rowHeight, height + 2);
        return new Entry(page, x, y, width, height);
    }

    /**
     * Idempotent: state is cleared at once, while texture release runs on the render thread,
     * either now or later through the client's executor.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        // The page list is snapshotted so the deferred release still sees the pages after the
        // field is cleared.
        final List<Page> retiring = List.copyOf(pages);
        entries.clear();
        pages.clear();
        allocatedBytes = 0;
        // Every page release is attempted; the first failure is rethrown with later ones attached
        // as suppressed.
        final Runnable dispose = () -> {
            RuntimeException failure = null;
            for (final Page page : retiring) {
                try {
                    Minecraft.getInstance().getTextureManager().release(page.id);
                } catch (final RuntimeException exception) {
                    if (failure == null) {
                        failure = exception;
                    } else {
                        failure.addSuppressed(exception);
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        };
        if (RenderSystem.isOnRenderThread()) {
            dispose.run();
        } else {
            Minecraft.getInstance().execute(dispose);
        }
    }

    private record Key(OreUiAssets source, String file, int pixels, boolean sdf, int glyph) {
    }

    private static final class Page {
        /**
         * A random UUID path keeps ids distinct across pages and instances.
         */
        private final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "oreui/atlas/" + UUID.randomUUID());
        private final int side;
        private final DynamicTexture texture;
        private int x = 1;
        private int y = 1;
        private int rowHeight;

        private Page(final int side) {
            this.side = side;
            this.texture = new DynamicTexture(id::toString, new NativeImage(side, side, true));
            // If registration fails, the texture is closed here, since no caller holds it yet.
            try {
                Minecraft.getInstance().getTextureManager().register(id, texture);
            } catch (final RuntimeException | Error exception) {
                texture.close();
                throw exception;
            }
        }

        /**
         * Shelf packing: glyphs fill a row left to right inside a one-pixel border, and when the
         * row is full the cursor drops by the row height. Returns false, without moving the
         * cursor, when the glyph is larger than the page or no row is left.
         */
        private boolean admit(final int width, final int height) {
            if (width + 2 > side || height + 2 > side) return false;
            if (x + width + 1 > side) {
                if (y + rowHeight + height + 1 > side) return false;
                x = 1;
                y += rowHeight;
                rowHeight = 0;
            }
            return y + height + 1 <= side;
        }
    }

    private record Entry(Page page, int x, int y, int width, int height) {
    }

    public record Tint(float red, float green, float blue, float alpha) {
    }

    /**
     * validate requires finite edges with positive width and height, positive finite coverage, a
     * non-null tint, and every tint channel in [0, 1].
     */
    public record Quad(float left, float top, float right, float bottom, float coverage, Tint tint) {
        private void validate() throws IOException {
            final float[] coordinates = new float[]{left, top, right, bottom};
            for (final float coordinate : coordinates) {
                if (!Float.isFinite(coordinate)) {
                    throw new IOException("Invalid OreUI glyph geometry");
                }
            }
            if (right <= left || bottom <= top || !Float.isFinite(coverage) || coverage <= 0.0f) {
                throw new IOException("Invalid OreUI glyph geometry");
            }
            if (tint == null) {
                throw new IOException("Invalid OreUI glyph geometry");
            }
            for (final float channel : new float[]{tint.red, tint.green, tint.blue, tint.alpha}) {
                if (!Float.isFinite(channel) || channel < 0.0f || channel > 1.0f) {
                    throw new IOException("Invalid OreUI glyph tint");
                }
            }
        }
    }

    /**
     * One queued glyph quad; bounds is the clipped screen rectangle computed in draw, and pose is
     * the copy taken there.
     */
    private record Draw(
            RenderPipeline pipeline,
            TextureSetup textureSetup,
            Matrix3x2fc pose,
            ScreenRectangle scissorArea,
            ScreenRectangle bounds,
            Entry entry,
            Quad quad
    ) implements GuiElementRenderState {
        @Override
        public void buildVertices(final VertexConsumer vertices) {
            // Corners go top-left, bottom-left, bottom-right, top-right, each paired with its
            // atlas corner in page pixels.
            vertex(vertices, quad.left, quad.top, entry.x, entry.y);
            vertex(vertices, quad.left, quad.bottom, entry.x, entry.y + entry.height);
            vertex(vertices, quad.right, quad.bottom, entry.x + entry.width, entry.y + entry.height);
            vertex(vertices, quad.right, quad.top, entry.x + entry.width, entry.y);
        }

        /**
         * The tint is split across two UV sets (blue and alpha in the first, red and green in the
         * third), atlas pixel coordinates go in the second, and coverage in the line width, for
         * the pipeline chosen in draw.
         */
        private void vertex(final VertexConsumer vertices, final float x, final float y, final int u, final int v) {
            vertices.addVertexWith2DPose(pose, x, y)
                    .setUv(quad.tint.blue, quad.tint.alpha)
                    .setUv1(u, v)
                    .setUv3(quad.tint.red, quad.tint.green)
                    .setLineWidth(quad.coverage);
        }
    }
}
