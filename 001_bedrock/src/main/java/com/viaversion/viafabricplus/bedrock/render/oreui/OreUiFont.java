/*
 * Loads an in-memory OpenType or TrueType font into both FreeType and HarfBuzz, then uses them to
 * shape text, measure per-code-point advances and rasterize glyphs. The constructor parses the
 * font with FreeType and builds a HarfBuzz font whose glyph lookup, advance, extent and contour
 * callbacks are Java upcalls back into the same FreeType face. HarfBuzz therefore measures with
 * FreeType's scaled 26.6 values. Every public operation and close synchronize on the shared
 * OreUiShaper, because the callbacks and the raster path all reuse the face's single glyph slot.
 * Close releases HarfBuzz objects first, then the upcall stubs, then FreeType, and the font bytes
 * last.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.CLongBuffer;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.freetype.FT_Bitmap;
import org.lwjgl.util.freetype.FT_Face;
import org.lwjgl.util.freetype.FT_GlyphSlot;
import org.lwjgl.util.freetype.FT_Glyph_Metrics;
import org.lwjgl.util.freetype.FT_Size_Metrics;
import org.lwjgl.util.freetype.FT_Vector;
import org.lwjgl.util.freetype.FreeType;

/**
 * Owns native FreeType and HarfBuzz handles plus two arenas, so it must be closed; close is
 * idempotent and also runs when the constructor fails.
 */
public final class OreUiFont implements AutoCloseable {
    /**
     * Upper bound on accepted font data: 16 << 20 is 16,777,216 bytes.
     */
    private static final int MAX_FONT_BYTES = 16 << 20;
    /**
     * Cap on code points per call and on glyphs read back from a shaping buffer.
     */
    private static final int MAX_GLYPHS = 16384;
    /**
     * OpenType feature tags passed to hb_shape for ordinary measurement; "kern" must stay first,
     * because shape only ever sets a nonzero value for index 0.
     */
    private static final String[] ADVANCE_FEATURES = {
        "kern", "abvm", "blwm", "ccmp", "locl", "mark", "mkmk", "rlig", "calt", "curs", "dist", "liga", "rclt"
    };
    /**
     * Supplies the HarfBuzz calls and the lock object that serializes all native access to this
     * font.
     */
    private final OreUiShaper engine;
    /**
     * Holds the copy of the font bytes that both FreeType and the HarfBuzz blob read, so it is
     * closed only after the face is done.
     */
    private final Arena data = Arena.ofShared();
    /**
     * Owns the upcall stubs registered with HarfBuzz; it must outlive the hb font and the funcs
     * object that point at them.
     */
    private final Arena callbacks = Arena.ofShared();
    /**
     * FreeType library handle as a raw address; zero means not yet initialized, which close relies
     * on.
     */
    private long library;
    private FT_Face face;
    /**
     * Font-unit ascender, descender and gap divided by units per em, so they scale to any pixel
     * size.
     */
    private final VerticalMetrics verticalMetrics;
    /**
     * NULL until created, so close can skip destroying objects that were never made.
     */
    private MemorySegment font = OreUiShaper.NULL;
    private MemorySegment functions = OreUiShaper.NULL;
    /**
     * Last exception thrown inside a callback; upcalls cannot throw to HarfBuzz, so shape reports
     * it through check.
     */
    private Throwable failure;
    private boolean closed;
    /**
     * True when kerning is available from GPOS or the legacy kern table; it decides the value of
     * the "kern" feature and the fallback kerning in ordinaryAdvances.
     */
    private boolean kern;
    /**
     * True when the font has a non-empty GPOS table, which selects HarfBuzz shaping for ordinary
     * advances.
     */
    private boolean gpos;

    /**
     * Builds everything in one pass: validate, copy bytes, open the FreeType face at the given
     * pixel height, derive vertical metrics, build the HarfBuzz font and install the callbacks.
     * Any failure closes what was created so far.
     */
    OreUiFont(final OreUiShaper engine, final byte[] bytes, final int pixels) throws IOException {
        this.engine = engine;
        try {
            // Twelve bytes is the smallest sfnt header, and pixel sizes are limited to 1 through
            // 2048.
            if (
                bytes.length < 12 || bytes.length > MAX_FONT_BYTES ||
                    pixels < 1 || pixels > 2048
            ) {
                throw new IOException("Invalid OreUI font bounds");
            }
            final ByteBuffer source = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // Accept only CFF ("OTTO") or TrueType (1.0) outline signatures
            if (source.getInt(0) != 0x4F54544F && source.getInt(0) != 0x00010000) {
                throw new IOException("Unsupported OreUI font format");
            }
            // Native copy of the bytes, because FreeType and HarfBuzz keep reading this memory for
            // as long as the face and font live.
            final MemorySegment memory = data.allocate(bytes.length);
            memory.copyFrom(MemorySegment.ofArray(bytes));
            try (final MemoryStack stack = MemoryStack.stackPush()) {
                final PointerBuffer pointer = stack.mallocPointer(1);
                if (FreeType.FT_Init_FreeType(pointer) != 0) {
                    throw new IOException("Cannot initialize OreUI font reader");
                }
                this.library = pointer.get(0);
                // FT_New_Memory_Face reads from the arena segment directly, which is why close
                // calls FT_Done_Face before closing data.
                if (FreeType.FT_New_Memory_Face(this.library, memory.asByteBuffer(), 0, pointer) != 0) {
                    throw new IOException("Invalid OreUI font face");
                }
                this.face = FT_Face.create(pointer.get(0));
                // Width 0 makes FreeType derive the width from the height, giving square pixels.
                if (FreeType.FT_Set_Pixel_Sizes(this.face, 0, pixels) != 0) {
                    throw new IOException("Invalid OreUI font size");
                }
            }
            // Units per em is the divisor below, so zero is rejected instead of producing infinite
            // metrics.
            final int units = this.face.units_per_EM();
            if (units == 0) {
                throw new IOException("Invalid OreUI font units");
            }
            // Negated so that y grows downward. Example: with 1000 units, ascender 800, descender
            // -200 and height 1200, this gives -0.8, 0.2 and a gap of (1200 - 800 - 200) / 1000 =
            // 0.2.
            this.verticalMetrics = new VerticalMetrics(
                (float)-this.face.ascender() / (float)units,
                (float)-this.face.descender() / (float)units,
                (float)(this.face.height() - this.face.ascender() + this.face.descender()) / (float)units
            );
            // Mode 1 is HarfBuzz's read-only memory mode with no destroy callback, so the blob
            // only points at the arena memory that this class frees itself.
            final MemorySegment blob = this.engine.pointer(
                "hb_blob_create",
                new MemoryLayout[]{OreUiShaper.P, OreUiShaper.I, OreUiShaper.I, OreUiShaper.P, OreUiShaper.P},
                memory,
                bytes.length,
                1,
                OreUiShaper.NULL,
                OreUiShaper.NULL
            );
            final MemorySegment hbFace;
            // HarfBuzz objects are reference counted; the face and font keep their own references,
            // so the local blob and face references are released in finally blocks whether or not
            // later steps succeed.
            try {
                hbFace = this.engine.pointer(
                    "hb_face_create",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.I},
                    blob,
                    0
                );
            } finally {
                this.engine.run("hb_blob_destroy", new MemoryLayout[]{OreUiShaper.P}, blob);
            }
            try {
                // A zero address is rejected so that close never tries to destroy an object that
                // was not created.
                this.font = this.engine.pointer("hb_font_create", new MemoryLayout[]{OreUiShaper.P}, hbFace);
                if (this.font.address() == 0) {
                    throw new IOException("Cannot create OreUI shaping font");
                }
                // 'GPOS' table tag
                final MemorySegment gpos = this.engine.pointer(
                    "hb_face_reference_table",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.I},
                    hbFace,
                    0x47504F53
                );
                // A GPOS table of length zero means the font has none; the referenced blob is
                // released right after it is measured.
                try {
                    this.gpos = this.engine.integer(
                        "hb_blob_get_length",
                        new MemoryLayout[]{OreUiShaper.P},
                        gpos
                    ) != 0;
                    // The legacy FreeType kerning flag only matters when GPOS is absent.
                    this.kern = this.gpos || (this.face.face_flags() & FreeType.FT_FACE_FLAG_KERNING) != 0;
                } finally {
                    this.engine.run("hb_blob_destroy", new MemoryLayout[]{OreUiShaper.P}, gpos);
                }
            } finally {
                this.engine.run("hb_face_destroy", new MemoryLayout[]{OreUiShaper.P}, hbFace);
            }
            // FreeType's x_scale and y_scale are 16.16 values; times units per em, plus 0x8000,
            // then >> 16 gives the rounded size in 26.6 units, which matches what the callbacks
            // return.
            final FT_Size_Metrics metrics = this.face.size().metrics();
            // Addition binds tighter than the shift, so each expression is (scale * units +
            // 0x8000) >> 16.
            this.engine.run(
                "hb_font_set_scale",
                new MemoryLayout[]{OreUiShaper.P, OreUiShaper.I, OreUiShaper.I},
                this.font,
                (int)(metrics.x_scale() * this.face.units_per_EM() + 0x8000 >> 16),
                (int)(metrics.y_scale() * this.face.units_per_EM() + 0x8000 >> 16)
            );
            // A fresh funcs object with no callbacks; the four register calls below fill it before
            // it is frozen.
            this.functions = this.engine.pointer("hb_font_funcs_create", new MemoryLayout[0]);
            // Each register call binds a private method of this object to a native stub; the
            // descriptor must match both the Java signature and the HarfBuzz callback type.
            this.register(
                "nominal",
                "nominal_glyph",
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
                )
            );
            this.register(
                "advance",
                "glyph_h_advance",
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS
                )
            );
            this.register(
                "extents",
                "glyph_extents",
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
                )
            );
            this.register(
                "contour",
                "glyph_contour_point",
                FunctionDescriptor.of(
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS,
                    ValueLayout.JAVA_INT,
                    ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS,
                    ValueLayout.ADDRESS
                )
            );
            // The funcs must be complete before they are made immutable and attached; no callbacks
            // can be added after this call.
            this.engine.run(
                "hb_font_funcs_make_immutable",
                new MemoryLayout[]{OreUiShaper.P},
                this.functions
            );
            // Attaches the callbacks without font data or a destroy function; they reach the face
            // through the bound this instead.
            this.engine.run(
                "hb_font_set_funcs",
                new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P, OreUiShaper.P, OreUiShaper.P},
                this.font,
                this.functions,
                OreUiShaper.NULL,
                OreUiShaper.NULL
            );
        } catch (IOException | RuntimeException | Error failure) {
            // Cleanup failures are attached to the original exception so the cause of the failed
            // construction is not lost.
            try {
                this.close();
            } catch (RuntimeException | Error cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        } catch (ReflectiveOperationException failure) {
            this.close();
            throw new IOException("Cannot initialize OreUI font callbacks", failure);
        }
    }

    /**
     * Finds the named private instance method, binds it to this object, and installs a stub for it
     * in the callbacks arena as the HarfBuzz callback hb_font_funcs_set_<suffix>_func.
     */
    private void register(final String method, final String suffix, final FunctionDescriptor descriptor)
        throws ReflectiveOperationException {
        // The lookup runs inside this class, so it can see private methods; bindTo leaves only the
        // native arguments for the stub.
        final MethodHandle handle = MethodHandles.lookup()
            .findVirtual(OreUiFont.class, method, descriptor.toMethodType())
            .bindTo(this);
        final MemorySegment stub = Linker.nativeLinker().upcallStub(handle, descriptor, this.callbacks);
        // The user data and destroy slots are NULL, so HarfBuzz frees nothing when the funcs
        // object is destroyed.
        this.engine.run(
            "hb_font_funcs_set_" + suffix + "_func",
            new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P, OreUiShaper.P, OreUiShaper.P},
            this.functions,
            stub,
            OreUiShaper.NULL,
            OreUiShaper.NULL
        );
    }

    /**
     * HarfBuzz nominal-glyph callback: maps a code point to a FreeType glyph index and returns
     * true only when the font has one.
     */
    private int nominal(
        final MemorySegment font,
        final MemorySegment data,
        final int codepoint,
        final MemorySegment output,
        final MemorySegment user
    ) {
        try {
            // Exceptions must not escape an upcall, so each callback stores the exception in
            // failure and returns 0 instead.
            final int glyph = FreeType.FT_Get_Char_Index(this.face, codepoint);
            // The output pointer arrives without a size, so it is reinterpreted as one 32-bit slot
            // before writing.
            output.reinterpret(4).set(ValueLayout.JAVA_INT, 0, glyph);
            return glyph == 0 ? 0 : 1;
        } catch (final Throwable failure) {
            this.failure = failure;
            return 0;
        }
    }

    /**
     * HarfBuzz horizontal-advance callback: returns an unhinted advance in the same 26.6 units as
     * the font scale.
     */
    private int advance(
        final MemorySegment font,
        final MemorySegment data,
        final int glyph,
        final MemorySegment user
    ) {
        try {
            try (final MemoryStack stack = MemoryStack.stackPush()) {
                final CLongBuffer value = stack.mallocCLong(1);
                // FT_Get_Advance gives a 16.16 value here. For example, 10.5 pixels is 688128, and
                // (688128 + 512) >> 10 = 672, which is 10.5 * 64.
                if (FreeType.FT_Get_Advance(this.face, glyph, FreeType.FT_LOAD_NO_HINTING, value) != 0) {
                    throw new IllegalStateException("Invalid OreUI glyph advance");
                }
                // 16.16 fixed point to 26.6, rounded
                return (int)(value.get(0) + 512 >> 10);
            }
        } catch (final Throwable failure) {
            this.failure = failure;
            return 0;
        }
    }

    /**
     * HarfBuzz extents callback: fills the four 32-bit fields of hb_glyph_extents_t (x bearing, y
     * bearing, width, height) from the unhinted glyph metrics.
     */
    private int extents(
        final MemorySegment font,
        final MemorySegment data,
        final int glyph,
        final MemorySegment output,
        final MemorySegment user
    ) {
        try {
            if (FreeType.FT_Load_Glyph(this.face, glyph, FreeType.FT_LOAD_NO_HINTING) != 0) {
                throw new IllegalStateException("Invalid OreUI glyph extents");
            }
            final FT_Glyph_Metrics metrics = this.face.glyph().metrics();
            // Loading the glyph overwrites the face's shared glyph slot, which is why callers hold
            // the engine lock.
            final MemorySegment value = output.reinterpret(16L);
            value.set(ValueLayout.JAVA_INT, 0, (int)metrics.horiBearingX());
            value.set(ValueLayout.JAVA_INT, 4, (int)metrics.horiBearingY());
            value.set(ValueLayout.JAVA_INT, 8, (int)metrics.width());
            // HarfBuzz measures height upward from the bearing, so a glyph extending downward gets
            // a negative height.
            value.set(ValueLayout.JAVA_INT, 12, (int)-metrics.height());
            return 1;
        } catch (final Throwable failure) {
            this.failure = failure;
            return 0;
        }
    }

    /**
     * HarfBuzz contour-point callback, used for anchor positioning: returns the scaled coordinates
     * of one outline point.
     */
    private int contour(
        final MemorySegment font,
        final MemorySegment data,
        final int glyph,
        final int index,
        final MemorySegment x,
        final MemorySegment y,
        final MemorySegment user
    ) {
        try {
            if (FreeType.FT_Load_Glyph(this.face, glyph, FreeType.FT_LOAD_NO_HINTING) != 0) {
                throw new IllegalStateException("Invalid OreUI glyph contour");
            }
            final FT_GlyphSlot slot = this.face.glyph();
            // Non-outline glyphs and indexes outside 0 to n_points - 1 return false without
            // writing to x or y.
            if (
                slot.format() != FreeType.FT_GLYPH_FORMAT_OUTLINE ||
                    index < 0 || index >= slot.outline().n_points()
            ) {
                return 0;
            }
            final FT_Vector point = slot.outline().points().get(index);
            x.reinterpret(4).set(ValueLayout.JAVA_INT, 0, (int)point.x());
            y.reinterpret(4).set(ValueLayout.JAVA_INT, 0, (int)point.y());
            return 1;
        } catch (final Throwable failure) {
            this.failure = failure;
            return 0;
        }
    }

    /**
     * Shapes with only the "kern" feature, turned on when the font has kerning and off otherwise;
     * all other features keep HarfBuzz defaults.
     */
    public Run shape(final String text, final String language) throws IOException {
        return this.shape(text, language, false);
    }

    /**
     * Maps each Unicode scalar to a FreeType glyph index without shaping; a missing character maps
     * to glyph 0 rather than an error.
     */
    public int[] glyphs(final int[] scalars) throws IOException {
        synchronized (this.engine) {
            this.requireOpen();
            if (scalars.length > MAX_GLYPHS) {
                throw new IOException("OreUI text exceeds shaping limits");
            }
            final int[] glyphs = new int[scalars.length];
            for (int index = 0; index < scalars.length; index++) {
                final int scalar = scalars[index];
                // Surrogate code points and values beyond U+10FFFF are rejected, so a string with
                // a lone surrogate fails here.
                if (
                    !Character.isValidCodePoint(scalar) ||
                        scalar >= Character.MIN_SURROGATE && scalar <= Character.MAX_SURROGATE
                ) {
                    throw new IOException("Invalid OreUI Unicode scalar");
                }
                glyphs[index] = FreeType.FT_Get_Char_Index(this.face, scalar);
            }
            return glyphs;
        }
    }

    /**
     * Returns one pixel advance per code point. Fonts with GPOS are measured by shaping with the
     * ordinary feature set; the rest use plain glyph advances plus pairwise FreeType kerning.
     */
    public float[] ordinaryAdvances(final String text, final String language) throws IOException {
        synchronized (this.engine) {
            this.requireOpen();
            final int[] codepoints = codepoints(text, language);
            final float[] advances = new float[codepoints.length];
            // A single code point has no neighbour to interact with, so it takes the cheaper
            // unshaped path.
            if (this.gpos && codepoints.length >= 2) {
                final Run run = this.shape(text, language, true);
                int previous = -1;
                for (final Glyph glyph : run.glyphs()) {
                    final int cluster = glyph.cluster();
                    if (cluster < 0 || cluster >= advances.length) {
                        throw new IOException("Invalid OreUI measurement cluster");
                    }
                    // Shaped positions are 26.6 fixed point, so dividing by 64 gives pixels; 640
                    // becomes 10.0.
                    final float advance = glyph.advanceX() / 64.0f;
                    // Clusters are indexes into the UTF-32 input, so consecutive glyphs of one
                    // code point are summed. Code points whose glyphs merged into another cluster
                    // keep 0.
                    advances[cluster] = cluster == previous ? advance + advances[cluster] : advance;
                    previous = cluster;
                }
            } else {
                // Goes through glyphs, which enforces the length and scalar checks again; that
                // method's lock is reentrant.
                final int[] glyphs = this.glyphs(codepoints);
                for (int index = 0; index < codepoints.length; index++) {
                    if (FreeType.FT_Load_Glyph(
                        this.face, glyphs[index], FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_LOAD_NO_HINTING) != 0) {
                        throw new IOException("Invalid OreUI measurement glyph");
                    }
                    advances[index] = this.face.glyph().advance().x() / 64.0f;
                }
                // Legacy kern-table path: each pair's kerning is added to the left glyph's
                // advance.
                if (this.kern && !this.gpos && glyphs.length >= 2) {
                    // Pairs that involve a space glyph are not kerned.
                    final int space = FreeType.FT_Get_Char_Index(this.face, ' ');
                    try (final MemoryStack stack = MemoryStack.stackPush()) {
                        final FT_Vector vector = FT_Vector.calloc(stack);
                        for (int index = 0; index < glyphs.length - 1; index++) {
                            if (glyphs[index] == space || glyphs[index + 1] == space) {
                                continue;
                            }
                            if (FreeType.FT_Get_Kerning(
                                this.face, glyphs[index], glyphs[index + 1], FreeType.FT_KERNING_DEFAULT, vector) != 0) {
                                throw new IOException("Invalid OreUI measurement kerning");
                            }
                            // FT_Get_Kerning writes 26.6 values; -128 reduces the left advance by
                            // 2 pixels.
                            advances[index] += (float)vector.x() / 64.0f;
                        }
                    }
                }
            }
            return advances;
        }
    }

    /**
     * Shared input limits: at most 32768 UTF-16 units, a 128-character language tag, and
     * MAX_GLYPHS code points after decoding.
     */
    private static int[] codepoints(final String text, final String language) throws IOException {
        if (text.length() > 32768 ||
            language.length() > 128) {
            throw new IOException("OreUI text exceeds shaping limits");
        }
        // Unpaired surrogates pass through here as their own code points.
        final int[] codepoints = text.codePoints().toArray();
        if (codepoints.length > MAX_GLYPHS) {
            throw new IOException("OreUI text exceeds shaping limits");
        }
        return codepoints;
    }

    /**
     * Shapes one run with HarfBuzz. Ordinary mode passes every ADVANCE_FEATURES entry with all but
     * "kern" disabled; otherwise only "kern" is passed. Glyph infos and positions are copied out
     * before the buffer is destroyed in finally.
     */
    private Run shape(final String text, final String language, final boolean ordinary) throws IOException {
        synchronized (this.engine) {
            this.requireOpen();
            final int[] codepoints = codepoints(text, language);
            // Created before the try so the finally block can always destroy it; the confined
            // arena frees the temporary code point, language and feature memory.
            final MemorySegment buffer = this.engine.pointer("hb_buffer_create", new MemoryLayout[0]);
            try (final Arena arena = Arena.ofConfined()) {
                // Item offset 0 and length -1 add the whole array, so cluster values equal code
                // point indexes.
                this.engine.run(
                    "hb_buffer_add_utf32",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P, OreUiShaper.I, OreUiShaper.I, OreUiShaper.I},
                    buffer,
                    arena.allocateFrom(ValueLayout.JAVA_INT, codepoints),
                    codepoints.length,
                    0,
                    -1
                );
                final MemorySegment locale = this.engine.pointer(
                    "hb_language_from_string",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.I},
                    arena.allocateFrom(language),
                    -1
                );
                this.engine.run(
                    "hb_buffer_set_language",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P},
                    buffer,
                    locale
                );
                // Direction, script and any other unset properties are guessed from the text; the
                // guessed values are returned in the Run.
                this.engine.run("hb_buffer_guess_segment_properties", new MemoryLayout[]{OreUiShaper.P}, buffer);
                final int featureCount = ordinary ? ADVANCE_FEATURES.length : 1;
                // hb_feature_t entries: tag, value, start, end
                final MemorySegment features = arena.allocate(16L * featureCount, 4L);
                for (int index = 0; index < featureCount; index++) {
                    // Packs four ASCII characters big-endian, so "kern" becomes 'k' << 24 | 'e' <<
                    // 16 | 'r' << 8 | 'n'.
                    int tag = 0;
                    for (int character = 0; character < 4; character++) {
                        tag = tag << 8 | ADVANCE_FEATURES[index].charAt(character);
                    }
                    final long offset = index * 16L;
                    features.set(ValueLayout.JAVA_INT, offset, tag);
                    // Only index 0 can be enabled, and only when kern is true; every other listed
                    // feature gets value 0 and is switched off.
                    features.set(ValueLayout.JAVA_INT, offset + 4, index == 0 && this.kern ? 1 : 0);
                    // A start of 0 and an end of -1 (the maximum unsigned value) apply the feature
                    // to the whole buffer.
                    features.set(ValueLayout.JAVA_INT, offset + 8, 0);
                    features.set(ValueLayout.JAVA_INT, offset + 12, -1);
                }
                this.engine.run(
                    "hb_shape",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P, OreUiShaper.P, OreUiShaper.I},
                    this.font,
                    buffer,
                    features,
                    featureCount
                );
                // Callback failures during hb_shape surface here. Because failure is never
                // cleared, one failed callback makes every later shape on this font throw.
                this.check();
                // The same count slot receives the info count and then the position count, so the
                // check below compares the two.
                final MemorySegment count = arena.allocate(ValueLayout.JAVA_INT);
                final MemorySegment infos = this.engine.pointer(
                    "hb_buffer_get_glyph_infos",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P},
                    buffer,
                    count
                );
                final int length = count.get(ValueLayout.JAVA_INT, 0);
                final MemorySegment positions = this.engine.pointer(
                    "hb_buffer_get_glyph_positions",
                    new MemoryLayout[]{OreUiShaper.P, OreUiShaper.P},
                    buffer,
                    count
                );
                // A negative count, or more than MAX_GLYPHS, is rejected before the unsized
                // pointers are reinterpreted.
                if (
                    length < 0 || length > MAX_GLYPHS || length != count.get(ValueLayout.JAVA_INT, 0)
                ) {
                    throw new IOException("Invalid OreUI shaping output");
                }
                // hb_glyph_info_t and hb_glyph_position_t are each five 32-bit fields, 20 bytes in
                // all.
                final MemorySegment glyphInfo = infos.reinterpret(length * 20L);
                final MemorySegment glyphPositions = positions.reinterpret(length * 20L);
                final List<Glyph> glyphs = new ArrayList<>(length);
                long advanceX = 0L;
                long advanceY = 0L;
                for (int index = 0; index < length; index++) {
                    final long offset = index * 20L;
                    // Offset 0 of an info is the glyph index after shaping and offset 8 is the
                    // cluster; positions are x advance, y advance, x offset and y offset in 26.6
                    // units.
                    final Glyph glyph = new Glyph(
                        glyphInfo.get(ValueLayout.JAVA_INT, offset),
                        glyphInfo.get(ValueLayout.JAVA_INT, offset + 8),
                        glyphPositions.get(ValueLayout.JAVA_INT, offset),
                        glyphPositions.get(ValueLayout.JAVA_INT, offset + 4),
                        glyphPositions.get(ValueLayout.JAVA_INT, offset + 8),
                        glyphPositions.get(ValueLayout.JAVA_INT, offset + 12)
                    );
                    glyphs.add(glyph);
                    advanceX += glyph.advanceX();
                    advanceY += glyph.advanceY();
                }
                // Totals are summed as longs, so MAX_GLYPHS large advances cannot overflow.
                return new Run(
                    this.engine.integer("hb_buffer_get_direction", new MemoryLayout[]{OreUiShaper.P}, buffer),
                    this.engine.integer("hb_buffer_get_script", new MemoryLayout[]{OreUiShaper.P}, buffer),
                    List.copyOf(glyphs),
                    advanceX,
                    advanceY
                );
            } finally {
                this.engine.run("hb_buffer_destroy", new MemoryLayout[]{OreUiShaper.P}, buffer);
            }
        }
    }

    /**
     * Renders one glyph to an 8-bit coverage bitmap, copied into a tightly packed array with
     * stride equal to width.
     */
    public Raster raster(final int glyph) throws IOException {
        synchronized (this.engine) {
            this.requireOpen();
            if (
                glyph < 0 || glyph >= this.face.num_glyphs() ||
                    FreeType.FT_Load_Glyph(
                        this.face, glyph, FreeType.FT_LOAD_NO_BITMAP | FreeType.FT_LOAD_NO_HINTING) != 0
            ) {
                throw new IOException("Invalid OreUI raster glyph");
            }
            final FT_GlyphSlot slot = this.face.glyph();
            // Read before rendering, as a raw 26.6 value rather than pixels.
            final int advance = (int)slot.advance().x();
            if (FreeType.FT_Render_Glyph(slot, FreeType.FT_RENDER_MODE_NORMAL) != 0) {
                throw new IOException("Cannot render OreUI glyph");
            }
            final FT_Bitmap bitmap = slot.bitmap();
            final int width = bitmap.width();
            final int height = bitmap.rows();
            final int pitch = bitmap.pitch();
            // Blank glyphs such as a space still return their bearings and advance, with an empty
            // pixel array.
            if (width == 0 || height == 0) {
                return new Raster(0, 0, 0, slot.bitmap_left(), slot.bitmap_top(), advance, new byte[0]);
            }
            // Requiring pitch >= width also rejects negative pitches; only 8-bit gray bitmaps are
            // copied.
            if (
                width < 0 || height < 0 ||
                    width > 2048 || height > 2048 ||
                    pitch < width || pitch > 8192 ||
                    bitmap.pixel_mode() != FreeType.FT_PIXEL_MODE_GRAY
            ) {
                throw new IOException("Unsupported OreUI glyph bitmap");
            }
            // At most 2048 * 2048 bytes after the checks above, so the product cannot overflow an
            // int.
            final byte[] pixels = new byte[width * height];
            final ByteBuffer source = bitmap.buffer(pitch * height);
            for (int y = 0; y < height; y++) {
                // Drops row padding. For width 5, pitch 8 and height 2, bytes 0-4 and 8-12 fill
                // pixels 0-9.
                source.get(y * pitch, pixels, y * width, width);
            }
            return new Raster(width, height, width, slot.bitmap_left(), slot.bitmap_top(), advance, pixels);
        }
    }

    /**
     * The engine is checked first, so a closed engine makes every method here throw even if this
     * font was never closed.
     */
    private void requireOpen() {
        this.engine.requireOpen();
        if (this.closed) {
            throw new IllegalStateException("OreUI font is closed");
        }
    }

    /**
     * Wraps the first stored callback exception as the cause.
     */
    private void check() throws IOException {
        if (this.failure != null) {
            throw new IOException("OreUI font callback failed", this.failure);
        }
    }

    /**
     * The native objects are released in nested finally blocks, so one failing release still lets
     * the later ones run. HarfBuzz goes before the stubs it calls, and the face goes before the
     * memory it reads.
     */
    @Override
    public void close() {
        synchronized (this.engine) {
            if (this.closed) {
                return;
            }
            this.closed = true;
            // The closed flag is set first, so a second call or a call from the failed constructor
            // returns at once.
            try {
                if (this.font.address() != 0) {
                    this.engine.run("hb_font_destroy", new MemoryLayout[]{OreUiShaper.P}, this.font);
                }
            } finally {
                try {
                    if (this.functions.address() != 0) {
                        this.engine.run(
                            "hb_font_funcs_destroy",
                            new MemoryLayout[]{OreUiShaper.P},
                            this.functions
                        );
                    }
                } finally {
                    // Safe to free the stubs here only because the hb font and funcs that
                    // reference them are already destroyed.
                    this.callbacks.close();
                    if (this.face != null) {
                        FreeType.FT_Done_Face(this.face);
                    }
                    if (this.library != 0) {
                        FreeType.FT_Done_FreeType(this.library);
                    }
                    // Closed after FT_Done_Face because the face reads from this memory.
                    this.data.close();
                    // Tells the engine this font is gone; it also runs when construction failed.
                    this.engine.retired(this);
                }
            }
        }
    }

    public VerticalMetrics verticalMetrics() {
        return this.verticalMetrics;
    }

    /**
     * Em-relative vertical metrics with y growing downward: ascenderY is usually negative, while
     * descenderY and lineGap are positive.
     */
    public record VerticalMetrics(float ascenderY, float descenderY, float lineGap) {
        /**
         * Converts the em-relative metrics to a pixel baseline offset and line advance. An
         * optional line height replaces the natural span, and the difference is shared above and
         * below.
         */
        public LineMetrics line(final float pixels, final Float lineHeight) throws IOException {
            if (
                !Float.isFinite(pixels) || pixels <= 0.0f ||
                    lineHeight != null && (!Float.isFinite(lineHeight) || lineHeight < 0.0f)
            ) {
                throw new IOException("Invalid OreUI line size");
            }
            final float ascent = this.ascenderY * pixels;
            final float descent = this.descenderY * pixels;
            final float gap = this.lineGap * pixels;
            // Natural line height rounded up. Example with ascenderY -0.8, descenderY 0.2 and
            // lineGap 0.2 at 10 pixels: ceil(2 + 8 + 2) = 12.
            final float span = (float)Math.ceil(descent - ascent + gap);
            // With a line height of 16 in the example, leading is 16 - 12 = 4; it is negative when
            // the requested height is smaller than the span.
            final float leading = lineHeight == null ? 0.0f : (float)Math.ceil(lineHeight) - span;
            // Half of leading plus gap sits above the ascent. In the example: round((4 + 2) * 0.5
            // + 8) = 11, or 9 with no line height.
            final float baseline = round((leading + gap) * 0.5f - ascent);
            final float advance = round(leading + span);
            if (!Float.isFinite(baseline) || !Float.isFinite(advance)) {
                throw new IOException("Invalid OreUI line metrics");
            }
            return new LineMetrics(baseline, advance);
        }

        /**
         * Rounds half away from zero, so 2.5 becomes 3 and -2.5 becomes -3, unlike Math.round.
         */
        private static float round(final float value) {
            return (float)Math.copySign(Math.floor(Math.abs((double)value) + 0.5), value);
        }
    }

    public record LineMetrics(float baselineOffset, float advance) {
    }

    /**
     * One shaped glyph: font glyph index, code point cluster index, and 26.6 advances and offsets.
     */
    public record Glyph(int index, int cluster, int advanceX, int advanceY, int offsetX, int offsetY) {
    }

    /**
     * Shaped run with HarfBuzz's direction and script values and the summed 26.6 advances of all
     * glyphs.
     */
    public record Run(int direction, int script, List<Glyph> glyphs, long advanceX, long advanceY) {
    }

    /**
     * Grayscale glyph bitmap with stride equal to width; left and top are FreeType bitmap
     * bearings, and advance is 26.6.
     */
    public record Raster(
        int width,
        int height,
        int stride,
        int left,
        int top,
        int advance,
        byte[] pixels
    ) {
    }
}
