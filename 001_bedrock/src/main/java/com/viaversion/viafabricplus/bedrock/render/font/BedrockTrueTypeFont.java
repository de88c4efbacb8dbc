/*
 * Supplies glyphs from server-provided TrueType files named viabedrock:server_ui/<32 lowercase hex
 * digits>.ttf, rasterised by a native BedrockTrueTypeRaster. load needs a companion .mcmeta file
 * from the same pack source carrying a render height, reads the font bytes and wraps the raster.
 * getGlyph returns unbaked glyphs whose bake rasterises the code point, uploads it with padding,
 * and wraps the stitched result. In a sheet image these instances render through CacheVertices.
 * That filter shears italics, rounds positions to half-float precision in a space scaled down by
 * 1.5, and shifts UVs by the raster's per-glyph sampling correction. Raster access is synchronized
 * on the font and refused after close.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphBitmap;
import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.serialization.Codec;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.joml.Matrix4fc;

public final class BedrockTrueTypeFont implements GlyphProvider {
    /**
     * render_height must be an integer from 1 to 255; the codec rejects anything else.
     */
    private static final MetadataSectionType<Integer> LAYOUT = new MetadataSectionType<>(
            "viabedrock:truetype",
            Codec.intRange(1, 255).fieldOf("render_height").codec()
    );
    private final BedrockTrueTypeRaster raster;
    private final IntSet supported;
    private boolean closed;

    /**
     * The supported set starts as a copy of the raster's code points and loses every code point in
     * excludedGlyphs; an empty string excludes nothing.
     */
    BedrockTrueTypeFont(BedrockTrueTypeRaster raster, String excludedGlyphs) {
        this.raster = raster;
        IntOpenHashSet supported = new IntOpenHashSet(raster.supported());
        excludedGlyphs.codePoints().forEach(supported::remove);
        this.supported = IntSets.unmodifiable(supported);
    }

    public static boolean owns(Identifier name) {
        // The path must match exactly: "server_ui/" plus 32 characters from 0-9 and a-f plus
        // ".ttf"; uppercase hex or a subfolder fails.
        return name.getNamespace().equals("viabedrock") && name.getPath().matches("server_ui/[0-9a-f]{32}\\.ttf");
    }

    public static GlyphProvider load(ResourceManager resources, Identifier name, String skipList) throws IOException {
        Identifier path = name.withPrefix("font/");
        Resource resource = resources.getResourceOrThrow(path);
        // Metadata is looked up only in the same pack source as the font; without it, load returns
        // null instead of throwing.
        IoSupplier<InputStream> metadata = resource.source().getResource(PackType.CLIENT_RESOURCES, path.withSuffix(".mcmeta"));
        if (metadata == null) {
            return null;
        }

        Optional<Integer> renderHeight;
        try (InputStream stream = metadata.get()) {
            renderHeight = ResourceMetadata.fromJsonStream(stream).getSection(LAYOUT);
        }
        // A metadata file lacking the viabedrock:truetype section also makes load return null.
        if (renderHeight.isEmpty()) {
            return null;
        }
        byte[] bytes;
        try (InputStream stream = resource.open()) {
            // At most 0x1000001 bytes are read; anything beyond that in a longer stream is left
            // unread.
            bytes = stream.readNBytes(0x1000001);
        }
        BedrockTrueTypeRaster raster = new BedrockTrueTypeRaster(bytes, renderHeight.get());
        // If the constructor throws, the already created native raster is closed before the error
        // is rethrown, so it is not left open.
        try {
            return new BedrockTrueTypeFont(raster, skipList);
        } catch (RuntimeException | Error error) {
            raster.close();
            throw error;
        }
    }

    public IntSet getSupportedGlyphs() {
        return this.supported;
    }

    /**
     * Returns null for an unsupported code point or after close; the advance comes from the raster
     * at lookup time, before any rasterising.
     */
    public synchronized UnbakedGlyph getGlyph(int codePoint) {
        return !this.closed && this.supported.contains(codePoint)
                ? new Glyph(this, codePoint, GlyphInfo.simple(this.raster.advance(codePoint)))
                : null;
    }

    /**
     * Shares the font's lock with getGlyph and close, so the raster is never used while it is
     * being closed.
     */
    private synchronized BakedGlyph bake(UnbakedGlyph.Stitcher stitcher, int codePoint, GlyphInfo info) {
        if (this.closed) {
            throw new IllegalStateException("Native TrueType font is closed");
        }
        BedrockTrueTypeRaster.Glyph glyph;
        try {
            glyph = this.raster.raster(codePoint);
        } catch (IOException malformed) {
            return stitcher.getMissing();
        }
        BakedGlyph baked = stitcher.stitch(info, new Bitmap(glyph));
        return new BakedGlyph() {
            @Override
            public GlyphInfo info() {
                return baked.info();
            }

            @Override
            public TextRenderable.Styled createGlyph(float offsetX, float offsetY, int color, int shadowColor, Style style, float shadowOffsetX, float shadowOffsetY) {
                TextRenderable.Styled source = baked.createGlyph(offsetX, offsetY, color, shadowColor, style, shadowOffsetX, shadowOffsetY);
                // As in the bitmap glyph, italic text gets an unslanted copy for the sheet path,
                // and CacheVertices adds the slant.
                TextRenderable.Styled gui = style.isItalic()
                        ? baked.createGlyph(offsetX, offsetY, color, shadowColor, style.withItalic(false), shadowOffsetX, shadowOffsetY)
                        : source;
                // Each instance carries the sampling correction measured for this rasterised
                // glyph.
                return new Instance(source, gui, style.isItalic(), glyph.sampling());
            }
        };
    }

    @Override
    public synchronized void close() {
        // Repeated calls are no-ops, so the raster is closed once.
        if (this.closed) {
            return;
        }
        this.closed = true;
        this.raster.close();
    }

    /**
     * These checks let other code detect glyphs and bitmaps produced by this provider.
     */
    public static boolean usesNativeSampling(TextRenderable renderable) {
        return renderable instanceof Instance;
    }

    public static boolean usesNativeSampling(GlyphBitmap bitmap) {
        return bitmap instanceof Bitmap;
    }

    private record Glyph(BedrockTrueTypeFont font, int codePoint, GlyphInfo info) implements UnbakedGlyph {
        @Override
        public BakedGlyph bake(UnbakedGlyph.Stitcher stitcher) {
            return this.font.bake(stitcher, this.codePoint, this.info);
        }
    }

    private record Bitmap(BedrockTrueTypeRaster.Glyph glyph) implements GlyphBitmap {
        @Override
        public int getPixelWidth() {
            return this.glyph.width();
        }

        @Override
        public int getPixelHeight() {
            return this.glyph.height();
        }

        @Override
        public float getOversample() {
            return this.glyph.oversample();
        }

        @Override
        public float getBearingLeft() {
            return this.glyph.left();
        }

        @Override
        public float getBearingTop() {
            // The raster's top is measured from a different origin; a top of 9 gives a bearing of
            // 7 − 9 = −2.
            return 7.0F - this.glyph.top();
        }

        @Override
        public boolean isColored() {
            return false;
        }

        // Uploads the glyph with one extra transparent row and column, clipped to the texture.
        @Override
        public void upload(int destinationX, int destinationY, GpuTexture texture) {
            // For a 10-pixel-wide glyph placed at x 0 in a 256-wide texture the row stride becomes
            // 11; the width is capped at what remains right of destinationX.
            int paddedWidth = Math.min(this.glyph.width() + 1, texture.getWidth(0) - destinationX);
            int paddedHeight = Math.min(this.glyph.height() + 1, texture.getHeight(0) - destinationY);
            try (NativeImage image = new NativeImage(NativeImage.Format.LUMINANCE, paddedWidth, paddedHeight, true)) {
                ByteBuffer pixels = image.getPixelBytes();
                // Rows are copied at the padded stride, so the extra column at each row's end and
                // the final extra row receive no glyph bytes.
                for (int row = 0; row < this.glyph.height(); row++) {
                    pixels.position(row * paddedWidth)
                            .put(this.glyph.pixels(), row * this.glyph.width(), this.glyph.width());
                }
                RenderSystem.getDevice().createCommandEncoder().writeToTexture(texture, image, 0, 0, destinationX, destinationY);
            }
        }
    }

    private static final class Pipeline {
        /**
         * Held in a nested class, so the pipeline is built and registered only when guiPipeline
         * first reads it.
         */
        static final RenderPipeline GUI = create();

        /**
         * Copies every state of the GUI text pipeline, replacing only the location and fragment
         * shader; vertex format and vertex shader stay the originals.
         */
        private static RenderPipeline create() {
            RenderPipeline original = RenderPipelines.GUI_TEXT;
            ColorTargetState[] colorTargetStates = original.getColorTargetStates().toArray(ColorTargetState[]::new);
            RenderPipeline.Snippet snippet = new RenderPipeline.Snippet(
                    original.getShaders(),
                    Optional.of(original.getShaderDefines()),
                    Optional.of(original.getBindGroupLayouts()),
                    colorTargetStates,
                    colorTargetStates.length,
                    Optional.ofNullable(original.getDepthStencilState()),
                    Optional.of(original.getPolygonMode()),
                    Optional.of(original.isCull()),
                    original.getVertexFormatBindings().toArray(VertexFormat[]::new),
                    Optional.of(original.getPrimitiveTopology()),
                    original.pushConstantSize()
            );
            return BedrockShaderPipelines.register(RenderPipeline.builder(snippet)
                    .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "pipeline/truetype_font"))
                    .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_truetype_font"))
                    .build(), original, 0.0F);
        }
    }

    /**
     * Vertex filter for sheet-image drawing of TrueType glyphs; it relies on the quad's corners
     * arriving in order, with setUv called after each addVertex.
     */
    private static final class CacheVertices implements VertexConsumer {
        private final VertexConsumer target;
        private final boolean italic;
        private final BedrockTrueTypeRaster.Sampling sampling;
        private final int width;
        private final int height;
        /**
         * Counts pose-transformed vertices; its low two bits give the current corner.
         */
        private int vertex;

        private CacheVertices(
                VertexConsumer target,
                boolean italic,
                BedrockTrueTypeRaster.Sampling sampling,
                GpuTextureView textureView
        ) {
            this.target = target;
            this.italic = italic;
            this.sampling = sampling;
            // Texture size at mip level 0 turns the sampling correction from texels into UV units.
            this.width = textureView.getWidth(0);
            this.height = textureView.getHeight(0);
        }

        public VertexConsumer addVertex(float x, float y, float z) {
            this.target.addVertex(x, y, z);
            return this;
        }

        public VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
            int corner = this.vertex++ & 3;
            // Italic shear is ±1 in the scaled cache space, i.e. ±1.5 units once scaled back; z is
            // passed on unrounded.
            float shear = this.italic ? corner == 0 || corner == 3 ? 1.0F : -1.0F : 0.0F;
            // Unlike the bitmap filter this calls the target's pose variant directly, so rounding
            // happens before the pose transform and no grid snapping follows.
            this.target.addVertex(pose, cacheCoordinate(x, shear), cacheCoordinate(y, 0.0F), z);
            return this;
        }

        // Rounds the coordinate to half-float precision in the 1.5x cache space.
        private static float cacheCoordinate(float glyphAxis, float shear) {
            // For x = 10 and shear 1: 10 / 1.5 + 1 ≈ 7.6667, half precision in [4, 8) has steps of
            // 1/256, giving 7.66796875, and × 1.5 ≈ 11.50195.
            float cacheAxis = glyphAxis / 1.5F + shear;
            return Float.float16ToFloat(Float.floatToFloat16(cacheAxis)) * 1.5F;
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
            // setUv follows addVertex, so vertex − 1 is the corner just added; corners 2 and 3 are
            // the right side and 1 and 2 the bottom.
            int corner = this.vertex - 1 & 3;
            boolean right = corner == 2 || corner == 3;
            boolean bottom = corner == 1 || corner == 2;
            // The correction is in texels; a correction of 0.5 in a 256-wide texture adds about
            // 0.00195 to u.
            this.target.setUv(
                    u + this.sampling.correction(true, right) / this.width,
                    v + this.sampling.correction(false, bottom) / this.height
            );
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

    private record Instance(
            TextRenderable.Styled source, TextRenderable.Styled gui, boolean italic, BedrockTrueTypeRaster.Sampling sampling
    ) implements TextRenderable.Styled {
        @Override
        public void render(Matrix4fc matrix, VertexConsumer vertices, int packedLight, boolean sheetImage) {
            if (sheetImage) {
                // The unslanted copy is drawn through CacheVertices with the glyph's sampling and
                // the atlas texture; outside a sheet image the styled source is drawn as is.
                this.gui.render(matrix, new CacheVertices(vertices, this.italic, this.sampling, this.textureView()), packedLight, true);
            } else {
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

        public RenderPipeline guiPipeline() {
            // Every instance uses the same TrueType pipeline whatever its sampling.
            return Pipeline.GUI;
        }

        @Override
        public Style style() {
            return this.source.style();
        }

        @Override
        public float left() {
            // Italic bounds widen by 1.5, the ±1 cache-space shear scaled back by 1.5; right()
            // widens the same way.
            return this.italic ? Math.min(this.source.left(), this.gui.left() - 1.5F) : this.source.left();
        }

        @Override
        public float top() {
            return this.source.top();
        }

        @Override
        public float right() {
            return this.italic ? Math.max(this.source.right(), this.gui.right() + 1.5F) : this.source.right();
        }

        @Override
        public float bottom() {
            return this.source.bottom();
        }
    }
}
