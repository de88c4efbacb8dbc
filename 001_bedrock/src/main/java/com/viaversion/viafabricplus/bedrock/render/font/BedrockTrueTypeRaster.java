/*
 * Loads a TrueType font from bytes into native memory, checks its core tables with its own parser
 * and opens the same buffer with FreeType, then builds a map from Unicode code points to glyph
 * indices. A glyph's outline, simple or composite, is flattened into a stb_truetype vertex buffer,
 * rasterized at twice the font scale, softened by a two-tap blur and returned with placement
 * values in a model space where the font height spans 8 units, then scaled by 1.5. Each glyph also
 * gets a cell in a square atlas shared by its 256-code-point page, cached per page. The FreeType
 * face, the native font copy and the page cache are shared state; advance, raster and close are
 * synchronized, and after close the first two throw IllegalStateException.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.ints.IntSets;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.stb.STBTTBitmap;
import org.lwjgl.stb.STBTTVertex;
import org.lwjgl.stb.STBTruetype;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.freetype.FT_CharMap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FT_Matrix;
import org.lwjgl.util.freetype.FT_Outline;
import org.lwjgl.util.freetype.FT_Vector;
import org.lwjgl.util.freetype.FreeType;

/**
 * Owns native memory (the font copy, the FreeType library and the face), so instances must be
 * closed.
 */
public final class BedrockTrueTypeRaster implements AutoCloseable {
    /**
     * Upper size limit checked by the constructor; the lower limit there is 12 bytes, the size of
     * the table directory header.
     */
    public static final int MAX_FONT_BYTES = 16 * 1024 * 1024;
    // Largest glyph raster edge accepted, in pixels.
    private static final int MAX_SIDE = 2048;
    /**
     * Parsed from a read-only view of data, so the table slices read the same native bytes
     * FreeType reads.
     */
    private final Tables tables;
    private final int height;
    /**
     * Pixels per font unit, chosen so ascent minus descent spans height pixels; for example ascent
     * 800, descent -200 and height 16 give 16 / 1000 = 0.016.
     */
    private final float scale;
    /**
     * Code point to glyph index; a missing key returns fastutil's default 0, which raster treats
     * as an absent character.
     */
    private final Int2IntOpenHashMap glyphs = new Int2IntOpenHashMap();
    /**
     * Atlas placements per page, keyed by code point >>> 8, each array holding all 256 code points
     * of that page.
     */
    private final Map<Integer, Sampling[]> pages = new HashMap<>();
    /**
     * FreeType reads the face from this buffer in place, so it is freed only in close, after the
     * face.
     */
    private ByteBuffer data;
    private long library;
    private FT_Face face;
    private boolean closed;

    public BedrockTrueTypeRaster(byte[] bytes, int height) throws IOException {
        // Height must fit 1..255; the font must be between 12 bytes and MAX_FONT_BYTES.
        if (height < 1 || height > 255) throw new IOException("Invalid native font render height");
        if (bytes.length < 12 || bytes.length > MAX_FONT_BYTES) throw new IOException("Native font exceeds file bounds");
        this.height = height;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            data = MemoryUtil.memAlloc(bytes.length).put(bytes).flip();
            tables = new Tables(data.asReadOnlyBuffer());
            // Tables rejects ascent <= descent, so the denominator is always positive.
            scale = (float) height / (tables.ascent - tables.descent);
            PointerBuffer pointer = stack.mallocPointer(1);
            if (FreeType.FT_Init_FreeType(pointer) != FreeType.FT_Err_Ok) throw new IOException("Cannot initialize native font reader");
            library = pointer.get(0);
            if (FreeType.FT_New_Memory_Face(library, data, 0L, pointer) != FreeType.FT_Err_Ok) {
                throw new IOException("Invalid native TrueType font");
            }
            face = FT_Face.create(pointer.get(0));
            // The offsets array holds glyph count + 1 entries, so FreeType's glyph count must
            // match the count behind it exactly.
            if (face.num_glyphs() != tables.offsets.length - 1) throw new IOException("Inconsistent native font glyph count");
            FT_CharMap selected = null;
            // Keeps the last charmap that is platform 0, or platform 3 with encoding 1 or 10; a
            // later match replaces an earlier one.
            for (int i = 0, count = face.num_charmaps(); i < count; i++) {
                FT_CharMap map = FT_CharMap.create(face.charmaps().get(i));
                if (map.platform_id() == 0 || map.platform_id() == 3 && (map.encoding_id() == 1 || map.encoding_id() == 10)) {
                    selected = map;
                }
            }
            if (selected == null || FreeType.FT_Set_Charmap(face, selected) != FreeType.FT_Err_Ok) {
                throw new IOException("Native font has no Unicode map");
            }
            IntBuffer glyph = stack.mallocInt(1);
            // A font with no mapped characters returns glyph 0 here, so the loop never runs and
            // glyphs stays empty.
            long codepoint = FreeType.FT_Get_First_Char(face, glyph);
            while (glyph.get(0) != 0) {
                // Each mapped glyph must be a valid index into offsets, since box reads
                // offsets[glyph + 1].
                if (codepoint < 0L || codepoint > Character.MAX_CODE_POINT || glyph.get(0) >= tables.offsets.length - 1) {
                    throw new IOException("Invalid native font character mapping");
                }
                glyphs.put((int) codepoint, glyph.get(0));
                long next = FreeType.FT_Get_Next_Char(face, codepoint, glyph);
                // Code points must strictly increase; a repeat or step back while glyphs remain is
                // rejected.
                if (glyph.get(0) != 0 && next <= codepoint) throw new IOException("Unordered native font character mapping");
                codepoint = next;
            }
        } catch (IOException | RuntimeException | Error failure) {
            close();
            throw failure;
        }
    }

    /**
     * Read-only view of the code points that have a glyph.
     */
    public IntSet supported() {
        return IntSets.unmodifiable(glyphs.keySet());
    }

    /**
     * Font units times scale give pixels, times 8 / height give model units, times 1.5 give the
     * final value; an advance of 500 units with scale 0.016 and height 16 gives 8 px, 4 units,
     * then 6. An unmapped code point uses glyph 0's advance.
     */
    public synchronized float advance(int codepoint) {
        requireOpen();
        return tables.advance(glyphs.get(codepoint)) * scale * (8.0F / height) * 1.5F;
    }

    public synchronized Glyph raster(int codepoint) throws IOException {
        requireOpen();
        int glyph = glyphs.get(codepoint);
        if (glyph == 0) throw new IOException("Native font does not contain this character");
        Box box = tables.box(glyph);
        // Rasterizes at double resolution; the placement values below halve positions back.
        float rasterScale = scale * 2.0F;
        // Font y grows upward and bitmap rows grow downward, so the top row comes from -box.top
        // and the bottom from -box.bottom.
        int left = (int) Math.floor(box.left * rasterScale), top = (int) Math.floor(-box.top * rasterScale);
        int right = (int) Math.ceil(box.right * rasterScale), bottom = (int) Math.ceil(-box.bottom * rasterScale);
        // The extra column and row give the blur room to spread; a box from 0 to 500 units at
        // scale 0.032 gives left 0, right 16 and width 17.
        int width = right - left + 1, modelHeight = bottom - top + 1;
        if (width < 1 || modelHeight < 1 || width > MAX_SIDE || modelHeight > MAX_SIDE) {
            throw new IOException("Native font glyph exceeds raster bounds");
        }
        // Computed before the native bitmap is allocated, so an atlas failure throws with nothing
        // to free.
        Sampling sampling = sampling(codepoint);
        ByteBuffer bitmap = MemoryUtil.memCalloc(width * modelHeight);
        try (STBTTBitmap surface = STBTTBitmap.malloc();
             STBTTVertex.Buffer vertices = vertices(glyph, new IntOpenHashSet())) {
            // Every vertex, and every curve's control point, must lie inside the box declared in
            // the glyph header, which sized the bitmap.
            for (STBTTVertex vertex : vertices) {
                if (!box.contains(vertex.x(), vertex.y()) || vertex.type() == STBTruetype.STBTT_vcurve &&
                        !box.contains(vertex.cx(), vertex.cy())) {
                    throw new IOException("Native font outline exceeds declared bounds");
                }
            }
            // An empty outline or a one-pixel side skips rasterizing and leaves the zeroed bitmap;
            // the surface is one pixel smaller than the buffer on each axis with stride width,
            // leaving the last column and row blank for the blur.
            if (vertices.hasRemaining() && width > 1 && modelHeight > 1) {
                surface.set(width - 1, modelHeight - 1, width, bitmap);
                // Flatness 0.35 pixels; the left/top offset aligns the box corner with the bitmap
                // origin and the final argument flips y to row order.
                STBTruetype.stbtt_Rasterize(surface, 0.35F, vertices, rasterScale, rasterScale, 0.0F, 0.0F, left, top, true);
            }
            // Two-tap box blur along rows, then along columns.
            for (int y = 0; y < modelHeight; y++) {
                // Holds the neighbour's value from before blurring, so each pixel averages its own
                // old value with its left neighbour's; the first column averages with 0, turning
                // 0, 255, 0 into 0, 127, 127.
                int previous = 0;
                for (int x = 0; x < width; x++) {
                    int at = y * width + x, value = bitmap.get(at) & 255;
                    bitmap.put(at, (byte) ((previous + value) >> 1));
                    previous = value;
                }
            }
            // Same averaging down each column, using the row-blurred values.
            for (int x = 0; x < width; x++) {
                int previous = 0;
                for (int y = 0; y < modelHeight; y++) {
                    int at = y * width + x, value = bitmap.get(at) & 255;
                    bitmap.put(at, (byte) ((previous + value) >> 1));
                    previous = value;
                }
            }
            // Copied to the heap because the native bitmap is freed in finally.
            byte[] pixels = new byte[width * modelHeight];
            bitmap.get(pixels);
            float model = 8.0F / height;
            // Descent in pixels, truncated toward zero; descent -200 at scale 0.016 gives -3.2,
            // then -3.
            int baseline = (int) (tables.descent * scale);
            // With height 16, model is 0.5 and baseline -3 gives (8 - 1.5) * 1.5 = 9.75.
            float baselineTop = (8.0F + baseline * model) * 1.5F;
            // Halving the left and top offsets converts double-resolution pixels to single ones,
            // then a quarter pixel is subtracted before conversion to model units.
            return new Glyph(width, modelHeight, (left * 0.5F - 0.25F) * model * 1.5F,
                    baselineTop + (top * 0.5F - 0.25F) * model * 1.5F,
                    advance(codepoint), height / 6.0F, pixels, sampling);
        } finally {
            // Runs on success and on every exception, so the native bitmap never outlives the
            // call.
            MemoryUtil.memFree(bitmap);
        }
    }

    /**
     * The first request for a page measures and packs all 256 code points of that page at once;
     * later requests read the cached array.
     */
    private Sampling sampling(int codepoint) throws IOException {
        int page = codepoint >>> 8;
        Sampling[] cached = pages.get(page);
        if (cached != null) return cached[codepoint & 255];
        int[][] sizes = new int[256][2];
        boolean absent = false;
        float rasterScale = scale * 2.0F;
        for (int i = 0; i < 256; i++) {
            int glyph = glyphs.get((page << 8) + i);
            // Only the first unmapped code point of a page is measured, using glyph 0; later
            // unmapped ones keep a zero cell size and take no room.
            if (glyph == 0 && absent) continue;
            absent |= glyph == 0;
            Box box = tables.box(glyph);
            // Raster width (span + 1) plus one spacing pixel; a 17-pixel glyph takes an 18-pixel
            // cell.
            sizes[i][0] = (int) Math.ceil(box.right * rasterScale) - (int) Math.floor(box.left * rasterScale)
                    + 2;
            sizes[i][1] = (int) Math.ceil(-box.bottom * rasterScale) - (int) Math.floor(-box.top * rasterScale)
                    + 2;
        }
        // Shelf-pack the page's cells into the smallest listed square that fits them all.
        for (int side : new int[]{256, 512, 1024, 2048, 4086}) {
            Sampling[] values = new Sampling[256];
            int x = 0, y = 0, rowBottom = 0;
            boolean fit = true;
            for (int i = 0; i < 256; i++) {
                int cellWidth = sizes[i][0], cellHeight = sizes[i][1];
                if (cellWidth > side || cellHeight > side) {
                    fit = false;
                    break;
                }
                // Starts a new shelf below the tallest cell so far when this cell would reach the
                // right edge.
                if (x + cellWidth >= side) {
                    x = 0;
                    y = rowBottom;
                }
                // When the shelf would reach the bottom, this side is abandoned and the next
                // larger one tried.
                if (y + cellHeight >= side) {
                    fit = false;
                    break;
                }
                // The sample is inset by one pixel and is one pixel smaller than the cell,
                // matching the raster size; an 18-pixel cell at x 0 gives a 17-pixel sample at x
                // 1.
                values[i] = new Sampling(side, x + 1,
                        y + 1, cellWidth - 1,
                        cellHeight - 1);
                x += cellWidth;
                rowBottom = Math.max(rowBottom, y + cellHeight);
            }
            if (fit) {
                pages.put(page, values);
                return values[codepoint & 255];
            }
        }
        // Reached only when no listed side fits the whole page.
        throw new IOException("Native font page exceeds atlas bounds");
    }

    /**
     * Width and height are double-resolution pixels; left, top and advance are model units;
     * oversample is height / 6.
     */
    public record Glyph(int width, int height, float left, float top, float advance,
                        float oversample, byte[] pixels, Sampling sampling) {
    }

    /**
     * Holds transformed component vertices on the heap until their total count is known and a
     * native buffer can be sized.
     */
    private record Vertex(int type, int x, int y, int cx, int cy) {
    }

    /**
     * Component glyph index, x/y offset and 2x2 matrix, converted from 16.16 fixed point to
     * floats.
     */
    private record Component(int glyph, int x, int y, float a, float b, float c, float d) {
    }

    /**
     * A cell in a square atlas of the given side, with origin and size in texels.
     */
    public record Sampling(int side, int x, int y, int width, int height) {
        /**
         * Returns how far, in texels, the chosen edge moves when its normalized coordinate is
         * packed into 16 bits and unpacked; side 256 and texel 17 give uv 0.06640625, packed 4352,
         * and 4352 / 65535 * 256 - 17, about 0.00026.
         */
        float correction(boolean horizontal, boolean end) {
            int texel = horizontal ? x + (end ? width : 0) : y + (end ? height : 0);
            float uv = texel * (1.0F / side);
            int packed = Math.min(65535, (int) (uv * 65536.0F));
            return packed / 65535.0F * side - texel;
        }
    }

    /**
     * Converts a FreeType outline in font units into stb_truetype move, line and quadratic-curve
     * vertices; the caller owns and frees the returned buffer.
     */
    private static STBTTVertex.Buffer outlineVertices(FT_Outline outline) throws IOException {
        int pointCount = outline.n_points(), contourCount = outline.n_contours();
        if (pointCount < 0 || pointCount > 8192 || contourCount < 0 || contourCount > 2048 ||
                FreeType.FT_Outline_Check(outline) != FreeType.FT_Err_Ok) {
            throw new IOException("Invalid or oversized native font outline");
        }
        // Each contour emits one move, at most one vertex per remaining point and at most two
        // closing vertices, so points + 2 * contours always suffices.
        STBTTVertex.Buffer vertices = STBTTVertex.calloc(Math.max(1, pointCount + contourCount * 2));
        try {
            for (int i = 0; i < pointCount; i++) {
                FT_Vector point = outline.points().get(i);
                // Coordinates must fit the short fields stb vertices store, and tags with bit 1
                // set are rejected, leaving only on-curve and quadratic off-curve points.
                if (point.x() < Short.MIN_VALUE || point.x() > Short.MAX_VALUE ||
                        point.y() < Short.MIN_VALUE || point.y() > Short.MAX_VALUE ||
                        (outline.tags().get(i) & 3) > 1) {
                    throw new IOException("Native font outline exceeds declared bounds");
                }
            }
            for (int contour = 0, first = 0; contour < contourCount; contour++) {
                // Each contour entry is the index of its last point; the next contour starts one
                // past it.
                int last = Short.toUnsignedInt(outline.contours().get(contour));
                int index = first, startX = (int) outline.points().get(index).x(), startY = (int) outline.points().get(index).y();
                // A contour starting off-curve begins at the midpoint with the next point if that
                // is also off-curve, or else at that next on-curve point, which is then consumed;
                // onX/onY keep the original first point for closing.
                boolean start = (outline.tags().get(first) & 1) == 0;
                int onX = startX, onY = startY;
                if (start) {
                    if (index == last) throw new IOException("Native font contour has no curve endpoint");
                    FT_Vector next = outline.points().get(index + 1);
                    if ((outline.tags().get(index + 1) & 1) == 0) {
                        startX = (startX + (int) next.x()) >> 1;
                        startY = (startY + (int) next.y()) >> 1;
                    } else {
                        startX = (int) next.x();
                        startY = (int) next.y();
                        index++;
                    }
                }
                vertex(vertices, STBTruetype.STBTT_vmove, startX, startY, 0, 0);
                boolean control = false;
                int controlX = 0, controlY = 0;
                // Two off-curve points in a row imply an on-curve point at their midpoint: control
                // (0, 0) followed by off-curve (10, 20) emits a curve to (5, 10) with control (0,
                // 0).
                for (int point = index + 1; point <= last; point++) {
                    int x = (int) outline.points().get(point).x(), y = (int) outline.points().get(point).y();
                    if ((outline.tags().get(point) & 1) == 0) {
                        if (control) vertex(vertices, STBTruetype.STBTT_vcurve, (controlX + x) >> 1,
                                (controlY + y) >> 1, controlX, controlY);
                        controlX = x;
                        controlY = y;
                        control = true;
                    } else {
                        vertex(vertices, control ? STBTruetype.STBTT_vcurve : STBTruetype.STBTT_vline, x, y,
                                control ? controlX : 0, control ? controlY : 0);
                        control = false;
                    }
                }
                // An off-curve start serves as the control of the final curve back to the start
                // point, after any pending control is closed through a midpoint.
                if (start) {
                    if (control) vertex(vertices, STBTruetype.STBTT_vcurve, (controlX + onX) >> 1,
                            (controlY + onY) >> 1, controlX, controlY);
                    vertex(vertices, STBTruetype.STBTT_vcurve, startX, startY, onX, onY);
                } else {
                    vertex(vertices, control ? STBTruetype.STBTT_vcurve : STBTruetype.STBTT_vline, startX,
                            startY, control ? controlX : 0, control ? controlY : 0);
                }
                first = last + 1;
            }
            // Flip limits the buffer to the vertices written, since the allocation is an upper
            // bound.
            return vertices.flip();
        } catch (IOException | RuntimeException | Error failure) {
            vertices.free();
            throw failure;
        }
    }

    /**
     * Writes the fields directly at the struct offsets; get() advances the position one slot per
     * call.
     */
    private static void vertex(STBTTVertex.Buffer vertices, int type, int x, int y, int cx, int cy) {
        long address = vertices.get().address();
        MemoryUtil.memPutShort(address + STBTTVertex.X, (short) x);
        MemoryUtil.memPutShort(address + STBTTVertex.Y, (short) y);
        MemoryUtil.memPutShort(address + STBTTVertex.CX, (short) cx);
        MemoryUtil.memPutShort(address + STBTTVertex.CY, (short) cy);
        MemoryUtil.memPutByte(address + STBTTVertex.TYPE, (byte) type);
    }

    /**
     * Recursive over components; visiting holds the glyphs on the current path, rejecting a repeat
     * or a depth of 16, and each glyph is removed again so sibling components may reuse it.
     */
    private STBTTVertex.Buffer vertices(int glyph, IntSet visiting) throws IOException {
        if (visiting.size() >= 16 || !visiting.add(glyph)) throw new IOException("Cyclic or excessive native glyph composition");
        try {
            // Unscaled font units, no hinting or bitmaps, and no recursion, so a composite comes
            // back as a list of subglyphs.
            int flags = FreeType.FT_LOAD_NO_HINTING | FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_LOAD_NO_SCALE
                    | FreeType.FT_LOAD_NO_RECURSE | FreeType.FT_LOAD_IGNORE_TRANSFORM;
            if (FreeType.FT_Load_Glyph(face, glyph, flags) != FreeType.FT_Err_Ok) {
                throw new IOException("Cannot read native font glyph");
            }
            FT_GlyphSlot slot = face.glyph();
            if (slot.format() == FreeType.FT_GLYPH_FORMAT_OUTLINE) return outlineVertices(slot.outline());
            if (slot.format() != FreeType.FT_GLYPH_FORMAT_COMPOSITE) throw new IOException("Unsupported native glyph format");
            // Components are read into a list first because each nested FT_Load_Glyph overwrites
            // the face's glyph slot.
            ArrayList<Component> components = new ArrayList<>();
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer index = stack.mallocInt(1), flag = stack.mallocInt(1);
                IntBuffer xBuffer = stack.mallocInt(1), yBuffer = stack.mallocInt(1);
                FT_Matrix matrix = FT_Matrix.malloc(stack);
                for (int i = 0; FreeType.FT_Get_SubGlyph_Info(slot, i, index, flag, xBuffer, yBuffer, matrix) == FreeType.FT_Err_Ok; i++) {
                    // Rejects more than 1024 components, point-matched placement and indices
                    // outside the glyph table.
                    if (i >= 1024 || (flag.get(0) & FreeType.FT_SUBGLYPH_FLAG_ARGS_ARE_XY_VALUES) == 0 ||
                            index.get(0) < 0 || index.get(0) >= tables.offsets.length - 1) {
                        throw new IOException("Unsupported native glyph component");
                    }
                    components.add(new Component(index.get(0), xBuffer.get(0), yBuffer.get(0),
                            matrix.xx() / 65536.0F, matrix.yx() / 65536.0F, matrix.xy() / 65536.0F, matrix.yy() / 65536.0F));
                }
            }
            ArrayList<Vertex> composed = new ArrayList<>();
            for (Component component : components) {
                // Each nested buffer is freed by try-with-resources once its vertices are copied.
                try (STBTTVertex.Buffer nested = vertices(component.glyph, visiting)) {
                    if (composed.size() + nested.remaining() > 24_576) {
                        throw new IOException("Native glyph composition exceeds vertex bounds");
                    }
                    // With an identity matrix both scales are 1 and a vertex simply moves by the
                    // component offset.
                    float xScale = (float) Math.sqrt(component.a * component.a + component.b * component.b);
                    float yScale = (float) Math.sqrt(component.c * component.c + component.d * component.d);
                    for (STBTTVertex vertex : nested) {
                        composed.add(new Vertex(vertex.type(), (int) (xScale * (component.a * vertex.x() + component.c * vertex.y() + component.x)),
                                (int) (yScale * (component.b * vertex.x() + component.d * vertex.y() + component.y)),
                                (int) (xScale * (component.a * vertex.cx() + component.c * vertex.cy() + component.x)),
                                (int) (yScale * (component.b * vertex.cx() + component.d * vertex.cy() + component.y))));
                    }
                }
            }
            // At least one slot is allocated; an empty composition flips to zero remaining, which
            // raster skips.
            STBTTVertex.Buffer vertices = STBTTVertex.calloc(Math.max(1, composed.size()));
            for (Vertex vertex : composed) vertex(vertices, vertex.type, vertex.x, vertex.y, vertex.cx, vertex.cy);
            return vertices.flip();
        } finally {
            visiting.remove(glyph);
        }
    }

    private void requireOpen() {
        if (closed) throw new IllegalStateException("Native TrueType font is closed");
    }

    @Override
    public synchronized void close() {
        // Idempotent; the face is released before the library, and the buffer it reads last.
        if (closed) return;
        closed = true;
        if (face != null) FreeType.FT_Done_Face(face);
        if (library != 0L) FreeType.FT_Done_FreeType(library);
        if (data != null) MemoryUtil.memFree(data);
        // Cached atlas pages are dropped; the glyph map is kept.
        pages.clear();
    }

    /**
     * Reads the big-endian sfnt directory and the metric, glyph-location and bounds data itself,
     * without FreeType.
     */
    private static final class Tables {
        final int ascent, descent, horizontalMetrics;
        final int[] offsets;
        final ByteBuffer glyf, hmtx;

        Tables(ByteBuffer font) throws IOException {
            try {
                ByteBuffer data = font.order(ByteOrder.BIG_ENDIAN);
                int tables = Short.toUnsignedInt(data.getShort(4));
                // Requires version 0x00010000, 1 to 256 tables and a directory that fits inside
                // the font.
                if (data.getInt(0) != 0x00010000 || tables < 1 || tables > 256 || 12L + tables * 16L > font.capacity()) {
                    throw new IOException("Invalid native TrueType directory");
                }
                Map<Integer, ByteBuffer> tagged = new HashMap<>();
                for (int i = 0; i < tables; i++) {
                    int at = 12 + i * 16;
                    long off = Integer.toUnsignedLong(data.getInt(at + 8)), len = Integer.toUnsignedLong(data.getInt(at + 12));
                    // Each table becomes a big-endian slice; a span past the end or a repeated tag
                    // is rejected.
                    if (off + len > font.capacity() || tagged.put(data.getInt(at), data.slice((int) off, (int) len).order(ByteOrder.BIG_ENDIAN)) != null) {
                        throw new IOException("Invalid native font table span");
                    }
                }
                // Minimum sizes cover the last field read from each table: offset 50 in the first,
                // 34 in the second and 4 in the third.
                ByteBuffer head = table(tagged, 0x68656164, 54), hhea = table(tagged, 0x68686561, 36);
                ByteBuffer maxp = table(tagged, 0x6D617870, 6);
                int count = Short.toUnsignedInt(maxp.getShort(4));
                ascent = hhea.getShort(4);
                descent = hhea.getShort(6);
                horizontalMetrics = Short.toUnsignedInt(hhea.getShort(34));
                if (count == 0 || ascent <= descent || horizontalMetrics < 1 || horizontalMetrics > count) {
                    throw new IOException("Invalid native font metrics");
                }
                // Full 4-byte records for the first horizontalMetrics glyphs and 2-byte entries
                // for the rest; 100 glyphs with 50 metrics need 300 bytes.
                hmtx = table(tagged, 0x686D7478, horizontalMetrics * 4 + (count - horizontalMetrics) * 2);
                glyf = table(tagged, 0x676C7966, 0);
                int format = head.getShort(50);
                if (format != 0 && format != 1) throw new IOException("Invalid native glyph offset format");
                ByteBuffer loca = table(tagged, 0x6C6F6361, (count + 1) * (format == 0 ? 2 : 4));
                offsets = new int[count + 1];
                long previous = 0L;
                for (int i = 0; i <= count; i++) {
                    // Format 0 stores offsets halved, so a stored 40 means byte 80.
                    long value = format == 0 ? Short.toUnsignedInt(loca.getShort(i * 2)) * 2L : Integer.toUnsignedLong(loca.getInt(i * 4));
                    // Offsets must never decrease and must stay inside the glyph data, so each
                    // glyph's span is its own difference.
                    if (value < previous || value > glyf.capacity()) throw new IOException("Invalid native glyph span");
                    offsets[i] = (int) value;
                    previous = value;
                }
            } catch (IndexOutOfBoundsException malformed) {
                throw new IOException("Truncated native font tables", malformed);
            }
        }

        private static ByteBuffer table(Map<Integer, ByteBuffer> tables, int tag, int minimum) throws IOException {
            ByteBuffer table = tables.get(tag);
            if (table == null || table.capacity() < minimum) throw new IOException("Missing or truncated native font table");
            return table;
        }

        /**
         * Glyphs beyond the last full record reuse its advance; with 50 records glyph 70 reads
         * record 49 at byte 196.
         */
        int advance(int glyph) {
            return Short.toUnsignedInt(hmtx.getShort(Math.min(glyph, horizontalMetrics - 1) * 4));
        }

        /**
         * An empty span gives a zero box; otherwise the 10-byte header holds four signed bounds
         * after a 2-byte field.
         */
        Box box(int glyph) throws IOException {
            int at = offsets[glyph];
            if (at == offsets[glyph + 1]) return new Box(0, 0, 0, 0);
            if (offsets[glyph + 1] - at < 10) throw new IOException("Truncated native glyph header");
            Box box = new Box(glyf.getShort(at + 2), glyf.getShort(at + 4), glyf.getShort(at + 6), glyf.getShort(at + 8));
            if (box.left > box.right || box.bottom > box.top) throw new IOException("Invalid native glyph bounds");
            return box;
        }
    }

    /**
     * Font units with y upward; contains includes the edges.
     */
    private record Box(int left, int bottom, int right, int top) {
        boolean contains(int x, int y) {
            return x >= left && x <= right && y >= bottom && y <= top;
        }
    }
}
