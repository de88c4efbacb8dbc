/*
 * Creates glyph providers from two kinds of atlas image. Unicode atlases split the image evenly by
 * a codepoint grid and measure each glyph's advance from its pixels. Bitmap atlases come from a
 * viabedrock:font_atlas metadata section in the same pack, use 16 fixed columns, take glyph info
 * from a source provider and replace that provider. Glyphs sit in a codepoint map, and the first
 * bake on the render thread uploads the image as one DynamicTexture that all of the font's glyphs
 * share. close frees the texture if one exists, or the image otherwise.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.font.GlyphProvider;
import com.mojang.blaze3d.font.UnbakedGlyph;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntBinaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.font.GlyphRenderTypes;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.BakedSheetGlyph;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.jetbrains.annotations.Nullable;

public final class BedrockBitmapFont implements GlyphProvider {
    /**
     * Gives each font instance a distinct texture id, so two fonts never register under the same
     * id.
     */
    private static final AtomicLong NEXT_TEXTURE = new AtomicLong();

    private final NativeImage image;
    private final boolean smooth;
    private final Identifier textureId;
    private final Int2ObjectMap<UnbakedGlyph> glyphs = new Int2ObjectOpenHashMap<>();
    /**
     * A live read-only view of the glyph keys, so glyphs added while loading are included.
     */
    private final IntSet supportedGlyphs = IntSets.unmodifiable(glyphs.keySet());
    /**
     * texture, textureManager and renderTypes stay null until the first bake, and close uses
     * texture == null to tell whether the image has been uploaded yet.
     */
    private DynamicTexture texture;
    private TextureManager textureManager;
    private GlyphRenderTypes renderTypes;
    private boolean closed;

    private BedrockBitmapFont(final NativeImage image, final boolean smooth) {
        this.smooth = smooth;
        this.image = image;
        textureId = Identifier.fromNamespaceAndPath("viabedrock", "font/native_bitmap/" + NEXT_TEXTURE.getAndIncrement());
    }

    public static boolean ownsUnicode(final Identifier file) {
        // Example: viabedrock:font/glyph_4e.png matches. Uppercase hex or a one-digit name does
        // not.
        return file.getNamespace().equals("viabedrock") && file.getPath().matches("font/glyph_[0-9a-f]{2}\\.png");
    }

    public static GlyphProvider loadUnicode(
        final ResourceManager resources,
        final Identifier file,
        final int[][] grid,
        final int height,
        final int ascent
    ) throws IOException {
        final NativeImage image;
        try (final InputStream input = resources.open(file.withPrefix("textures/"))) {
            image = NativeImage.read(input);
        }
        // Until the font is returned, any failure closes the image here; on success the font owns
        // it.
        try {
            // Example: a 256x256 image with a 16x16 grid gives 16-pixel cells, while a width of
            // 250 fails the divisibility check.
            if (grid.length == 0 || grid[0].length == 0
                || image.getWidth() % grid[0].length != 0 || image.getHeight() % grid.length != 0) {
                throw new IOException("Invalid native Unicode atlas grid");
            }
            final int cellWidth = image.getWidth() / grid[0].length;
            final int cellHeight = image.getHeight() / grid.length;
            if (cellWidth == 0 || cellHeight == 0) throw new IOException("Empty native Unicode atlas cells");
            final var font = new BedrockBitmapFont(image, true);
            for (int row = 0; row < grid.length; row++) {
                if (grid[row].length != grid[0].length) throw new IOException("Unequal native Unicode atlas rows");
                for (int column = 0; column < grid[row].length; column++) {
                    final int codepoint = grid[row][column];
                    // A codepoint of 0 marks an empty grid cell, which gets no glyph.
                    if (codepoint == 0) continue;
                    final int x = column * cellWidth;
                    final int y = row * cellHeight;
                    final Metrics metrics = measure(codepoint, cellWidth, cellHeight, height,
                        (px, py) -> image.getLuminanceOrAlpha(x + px, y + py) & 255);
                    final var cell = new Cell(x, y, cellWidth, cellHeight, image.getWidth(), image.getHeight(),
                        (float) height / cellHeight, metrics.bearing(), 7F - ascent, 0.01F);
                    font.glyphs.put(codepoint, new Glyph(GlyphInfo.simple(metrics.advance()), cell, font));
                }
            }
            return font;
        } catch (final IOException | RuntimeException error) {
            image.close();
            throw error;
        }
    }

    public static boolean ownsBitmap(final Identifier file) {
        return file.getNamespace().equals("viabedrock")
            && file.getPath().matches("font/bedrock_bitmap/(default8|ascii_sga)_[0-9]+\\.png");
    }

    public static GlyphProvider loadBitmap(
        final GlyphProvider source,
        final ResourceManager resources,
        final Identifier file,
        final int[][] grid
    ) throws IOException {
        NativeImage image = null;
        try {
            final Resource resource = resources.getResourceOrThrow(file.withPrefix("textures/"));
            final PackResources pack = resource.source();
            final IoSupplier<InputStream> metadata = pack.getResource(
                PackType.CLIENT_RESOURCES, file.withPrefix("textures/").withSuffix(".mcmeta"));
            // With no descriptor file, or no font_atlas section in it, the source is returned
            // unchanged and left open.
            if (metadata == null) return source;
            final NativeLayout layout;
            try (final InputStream input = metadata.get()) {
                final Optional<NativeLayout> section = ResourceMetadata.fromJsonStream(input)
                    .getSection(NativeLayout.TYPE);
                if (section.isEmpty()) return source;
                layout = section.get();
            }
            final IoSupplier<InputStream> pixels = pack.getResource(
                PackType.CLIENT_RESOURCES, layout.texture().withPrefix("textures/"));
            // The atlas image must come from the same pack as the descriptor.
            if (pixels == null) throw new IOException("Native font atlas is absent from its descriptor's pack");
            try (final InputStream input = pixels.get()) {
                image = NativeImage.read(input);
            }
            // The width must be a multiple of 128 from 128 to 4096, and the height at most 4096.
            if (image.getWidth() < 128 || image.getWidth() > 4096 || image.getWidth() % 128 != 0
                || image.getHeight() > 4096 || grid.length == 0) {
                throw new IOException("Invalid native bitmap atlas");
            }
            // Example: a 256-pixel width with layout height 8 gives cellWidth 16 and cellHeight 8
            // * 2 = 16.
            final int cellWidth = image.getWidth() / 16;
            final int cellHeight = layout.height() * (image.getWidth() / 128);
            // The long product keeps a large cellHeight times the row count from overflowing int.
            if ((long) cellHeight * grid.length > image.getHeight()) {
                throw new IOException("Native bitmap cells exceed their atlas");
            }
            final var font = new BedrockBitmapFont(image, false);
            for (int row = 0; row < grid.length; row++) {
                if (grid[row].length != 16) throw new IOException("Invalid native bitmap atlas row");
                for (int column = 0; column < 16; column++) {
                    final int codepoint = grid[row][column];
                    if (codepoint == 0) continue;
                    // Codepoints the source lacks are skipped, and kept glyphs reuse the source's
                    // GlyphInfo, so advances match the font being replaced.
                    final UnbakedGlyph original = source.getGlyph(codepoint);
                    if (original == null) continue;
                    final var cell = Cell.bitmap(column, row, cellWidth, cellHeight,
                        image.getWidth(), image.getHeight(), layout.yOffset());
                    font.glyphs.put(codepoint, new Glyph(original.info(), cell, font));
                }
            }
            // The source is closed whether loading succeeds or fails here; the early returns above
            // are the only paths that keep it open.
            source.close();
            return font;
        } catch (final IOException | RuntimeException error) {
            if (image != null) image.close();
            source.close();
            throw error;
        }
    }

    static Metrics measure(
        final int codepoint,
        final int width,
        final int height,
        final int renderHeight,
        final IntBinaryOperator alpha
    ) {
        // Scans columns left to right. A column counts as inked when any pixel in it is nonzero,
        // so left is the first inked column and right is one past the last.
        int left = width;
        int right = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (alpha.applyAsInt(x, y) != 0) {
                    left = Math.min(left, x);
                    right = x + 1;
                    break;
                }
            }
        }
        // A blank cell advances 4, except U+3000, which falls through to the full-width case and
        // gets 9.
        if (left == width && codepoint != 0x3000) return new Metrics(4F, 0F);
        if (codepoint >= 0xAC00 && codepoint < 0xD7B0) return new Metrics(8F, 0F);
        if (fullWidth(codepoint)) return new Metrics(9F, 0F);
        // Example: width and height 16, renderHeight 8, ink in columns 2 to 9. Then left is 2 and
        // right is 10, so scale is 0.5, advance is 8 * 0.5 + 1 = 5 and bearing is (1 - 2) * 0.5 =
        // -0.5.
        final float scale = (float) renderHeight / height;
        return new Metrics((right - left) * scale + 1F, (1 - left) * scale);
    }

    /**
     * Codepoints in these inclusive ranges get a fixed advance of 9, whatever their pixels.
     */
    private static boolean fullWidth(final int codepoint) {
        return codepoint >= 0x1100 && codepoint <= 0x11FF
            || codepoint >= 0x3000 && codepoint <= 0x30FF
            || codepoint >= 0x3130 && codepoint <= 0x318F
            || codepoint >= 0x3200 && codepoint <= 0x9FFF
            || codepoint >= 0xA960 && codepoint <= 0xA97F
            || codepoint >= 0xD7B0 && codepoint <= 0xD7FF
            || codepoint >= 0xF900 && codepoint <= 0xFAFF
            || codepoint >= 0xFF01 && codepoint <= 0xFF5E;
    }

    @Nullable
    @Override
    public UnbakedGlyph getGlyph(final int codepoint) {return glyphs.get(codepoint);}

    public IntSet getSupportedGlyphs() {return supportedGlyphs;}

    /**
     * Synchronized so concurrent first bakes cannot upload twice. If registration fails, the
     * registered texture is released, or the unregistered one is closed, and the font is marked
     * closed so later bakes throw.
     */
    private synchronized BakedGlyph bake(final GlyphInfo info, final Cell cell) {
        if (closed) throw new IllegalStateException("Native bitmap font is closed");
        RenderSystem.assertOnRenderThread();
        if (texture == null) {
            final TextureManager manager = Minecraft.getInstance().getTextureManager();
            // From this point close releases the registered texture rather than closing the image
            // directly.
            final var uploaded = new DynamicTexture(textureId::toString, image);
            boolean registered = false;
            try {
                manager.register(textureId, uploaded);
                registered = true;
                renderTypes = GlyphRenderTypes.createForColorTexture(textureId);
            } catch (final RuntimeException error) {
                if (registered) manager.release(textureId);
                else uploaded.close();
                closed = true;
                throw error;
            }
            textureManager = manager;
            texture = uploaded;
        }
        return new BedrockBitmapGlyph(new BakedSheetGlyph(
            info, renderTypes, texture.getTextureView(), cell.u0(), cell.u1(), cell.v0(), cell.v1(),
            cell.left(), cell.right(), cell.top(), cell.bottom()
        ), cell, smooth);
    }

    @Override
    public synchronized void close() {
        // Repeat calls do nothing.
        if (closed) return;
        closed = true;
        if (texture == null) image.close();
        else if (RenderSystem.isOnRenderThread()) textureManager.release(textureId);
        else Minecraft.getInstance().execute(() -> textureManager.release(textureId));
    }

    record Metrics(float advance, float bearing) {}

    record Cell(
        int x,
        int y,
        int width,
        int height,
        int atlasWidth,
        int atlasHeight,
        float scale,
        float left,
        float top,
        float inset
    ) {
        static Cell bitmap(
            final int column,
            final int row,
            final int width,
            final int height,
            final int atlasWidth,
            final int atlasHeight,
            final float top
        ) {
            // Scale 8/width makes each cell render 8 units wide. Example: width 16 gives scale 0.5
            // and an inset of 0.002.
            return new Cell(column * width, row * height, width, height, atlasWidth, atlasHeight,
                8F / width, 0F, top, 0.001F * width / 8F);
        }

        float u0() {return (float) x / atlasWidth;}
        /**
         * The inset trims the sampled area on the right edge. Example: x 16, width 16, atlas 256
         * and inset 0.01 give u0 0.0625 and u1 0.0625 + 15.99 / 256.
         */
        float u1() {return u0() + (width - inset) / atlasWidth;}
        float v0() {return (float) y / atlasHeight;}
        /**
         * Like u1, v1 is trimmed by the inset, here on the bottom edge.
         */
        float v1() {return v0() + (height - inset) / atlasHeight;}
        float right() {return left + width * scale;}
        float bottom() {return top + height * scale;}
    }

    /**
     * Read from the font_atlas metadata section, with height limited to 1 through 128 and y_offset
     * to -128 through 128.
     */
    private record NativeLayout(Identifier texture, int height, int yOffset) {
        private static final Codec<NativeLayout> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("texture").forGetter(NativeLayout::texture),
            Codec.intRange(1, 128).fieldOf("height").forGetter(NativeLayout::height),
            Codec.intRange(-128, 128).fieldOf("y_offset").forGetter(NativeLayout::yOffset)
        ).apply(instance, NativeLayout::new));
        private static final MetadataSectionType<NativeLayout> TYPE =
            new MetadataSectionType<>("viabedrock:font_atlas", CODEC);
    }

    private record Glyph(GlyphInfo info, Cell cell, BedrockBitmapFont font) implements UnbakedGlyph {
        @Override
        public BakedGlyph bake(final UnbakedGlyph.Stitcher stitcher) {
            // The stitcher is ignored, since every glyph bakes into the font's one shared texture.
            return font.bake(info, cell);
        }
    }
}
