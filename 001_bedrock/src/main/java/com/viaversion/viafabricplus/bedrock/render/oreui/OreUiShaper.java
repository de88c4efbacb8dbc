/*
 * Loads a native HarfBuzz library through the Foreign Function and Memory API, checks the version
 * it reports, and offers OreUiFont helpers that call native functions by symbol name. bundled
 * resolves the platform directory, reads a manifest and checks its fields and the SHA-256 of the
 * library bytes, writes the library into a new temporary directory and opens it from there. Native
 * handles are bound on first use and cached by name, and every call and font creation first
 * requires the engine to be open. Fonts join a set when created and leave it through retired,
 * capped at MAX_FONTS. close closes the remaining fonts, then the arena, then deletes the
 * temporary files, rethrowing the first failure with later ones suppressed.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/// A bundled native HarfBuzz engine matching the Bedrock 1.26.60.5 OreUI shaper.
///
/// The native-call helpers are package-private for [OreUiFont].
public final class OreUiShaper implements AutoCloseable {
    /**
     * The font method refuses a new face once the live set already holds this many.
     */
    static final int MAX_FONTS = 32;
    static final MemoryLayout P = ValueLayout.ADDRESS;
    static final MemoryLayout I = ValueLayout.JAVA_INT;
    static final MemorySegment NULL = MemorySegment.NULL;

    /**
     * At most this many bytes of the library are read; resource reads one extra byte to detect
     * anything larger.
     */
    private static final int MAX_LIBRARY_BYTES = 16 * 1024 * 1024;
    private static final String RESOURCE = "/assets/viafabricplus-bedrock/oreui-shaper/";

    /**
     * The symbol lookup is bound to this arena, so closing it releases the loaded library.
     */
    private final Arena arena = Arena.ofShared();
    private final SymbolLookup symbols;
    /**
     * Keyed only by symbol name, so the layouts given on the first call to a symbol fix its
     * descriptor for every later call.
     */
    private final Map<String, MethodHandle> calls = new HashMap<>();
    private final Set<OreUiFont> fonts = new HashSet<>();
    /**
     * Null when a caller-supplied path is opened, in which case close deletes no files.
     */
    private final Path temporary;
    private boolean closed;

    /// Opens a local HarfBuzz 14.3.0 library; [#bundled] extracts and verifies the bundled one.
    OreUiShaper(Path library) throws IOException {
        this(library, null);
    }

    private OreUiShaper(Path library, Path temporary) throws IOException {
        this.temporary = temporary;
        try {
            this.symbols = SymbolLookup.libraryLookup(library.toAbsolutePath(), arena);
            // The returned pointer has no size, so reinterpret(64) makes 64 bytes readable for
            // getString to find the terminator.
            var version = pointer("hb_version_string", new MemoryLayout[0]).reinterpret(64).getString(0);
            if (!version.equals("14.3.0")) {
                throw new IOException("Incompatible OreUI shaping engine: " + version);
            }
        } catch (IOException | RuntimeException | Error e) {
            arena.close();
            throw e;
        }
    }

    public static OreUiShaper bundled() throws IOException {
        var platform = platform();
        var directory = RESOURCE + platform + "/";
        // For example "linux-x64" selects libstackanvil_oreui_harfbuzz.so.
        var libraryName = platform.startsWith("windows-")
                ? "stackanvil_oreui_harfbuzz.dll"
                : platform.startsWith("macos-") ? "libstackanvil_oreui_harfbuzz.dylib" : "libstackanvil_oreui_harfbuzz.so";
        byte[] library;
        try {
            var manifest = JsonParser.parseString(new String(
                    resource(directory + "manifest.json", 8192),
                    StandardCharsets.UTF_8
            )).getAsJsonObject();
            // A missing key makes get return null and the following call throw a RuntimeException,
            // which the catch below turns into an IOException.
            if (manifest.get("format").getAsInt() != 1
                    || !manifest.get("engine").getAsString().equals("HarfBuzz")
                    || !manifest.get("version").getAsString().equals("14.3.0")
                    || !manifest.get("target").getAsString().equals("Bedrock 1.26.60.5 OreUI")
                    || !(manifest.get("platform").getAsString() + "-" + manifest.get("architecture").getAsString()).equals(platform)
                    || !manifest.get("library").getAsString().equals(libraryName)) {
                throw new IOException("Invalid OreUI engine identity");
            }
            library = resource(directory + libraryName, MAX_LIBRARY_BYTES);
            // HexFormat.of() yields lowercase hex, so the manifest digest must be lowercase to
            // match.
            if (!digest(library).equals(manifest.get("sha256").getAsString())) {
                throw new IOException("OreUI engine checksum mismatch");
            }
        } catch (RuntimeException e) {
            throw new IOException("Invalid OreUI engine manifest", e);
        }

        // Each call makes its own directory; it is deleted below on failure, or by close
        // otherwise.
        var directoryPath = Files.createTempDirectory("viafabricplus-oreui-");
        var libraryPath = directoryPath.resolve(libraryName);
        try {
            Files.write(libraryPath, library);
            return new OreUiShaper(libraryPath, directoryPath);
        } catch (IOException | RuntimeException | Error e) {
            // Cleanup failures are attached to the original exception as suppressed.
            try {
                Files.deleteIfExists(libraryPath);
                Files.deleteIfExists(directoryPath);
            } catch (IOException cleanup) {
                e.addSuppressed(cleanup);
            }
            throw e;
        }
    }

    /**
     * For example os.name "Mac OS X" with os.arch "aarch64" gives "macos-arm64"; any unlisted
     * system or architecture throws.
     */
    static String platform() throws IOException {
        var name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        var operatingSystem = name.startsWith("windows") ? "windows"
                : name.startsWith("mac") ? "macos"
                : name.startsWith("linux") ? "linux"
                : "";
        var architecture = switch (System.getProperty("os.arch", "").toLowerCase(Locale.ROOT)) {
            case "x86_64", "amd64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            default -> "";
        };
        if (operatingSystem.isEmpty() || architecture.isEmpty()) {
            throw new IOException("Unsupported OreUI engine platform");
        }
        return operatingSystem + "-" + architecture;
    }

    private static byte[] resource(String path, int limit) throws IOException {
        try (var input = OreUiShaper.class.getResourceAsStream(path)) {
            if (input == null) throw new IOException("Missing bundled OreUI resource: " + path);
            // Reading limit + 1 bytes tells a resource of exactly the limit apart from a larger
            // one; an empty resource is also rejected.
            var data = input.readNBytes(limit + 1);
            if (data.length == 0 || data.length > limit) {
                throw new IOException("Invalid bundled OreUI resource size");
            }
            return data;
        }
    }

    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-256, so this branch signals an impossible state.
            throw new AssertionError(e);
        }
    }

    /**
     * Synchronized with close, so the cap check and the add happen together.
     */
    public synchronized OreUiFont font(byte[] font, int pixels) throws IOException {
        requireOpen();
        if (fonts.size() >= MAX_FONTS) {
            throw new IOException("Too many active OreUI font faces");
        }
        var face = new OreUiFont(this, font, pixels);
        fonts.add(face);
        return face;
    }

    void retired(OreUiFont font) {
        fonts.remove(font);
    }

    void requireOpen() {
        if (closed) throw new IllegalStateException("OreUI shaping engine is closed");
    }

    /**
     * A null result layout builds a void descriptor. Checked throwables are wrapped with the
     * symbol name, while runtime exceptions and errors pass through unchanged.
     */
    private Object call(String name, MemoryLayout result, MemoryLayout[] arguments, Object[] values) {
        requireOpen();
        var handle = calls.computeIfAbsent(name, symbol -> Linker.nativeLinker().downcallHandle(
                symbols.findOrThrow(symbol),
                result == null
                        ? FunctionDescriptor.ofVoid(arguments)
                        : FunctionDescriptor.of(result, arguments)
        ));
        try {
            return handle.invokeWithArguments(values);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("OreUI native call failed: " + name, e);
        }
    }

    MemorySegment pointer(String name, MemoryLayout[] arguments, Object... values) {
        return (MemorySegment) call(name, P, arguments, values);
    }

    int integer(String name, MemoryLayout[] arguments, Object... values) {
        return (Integer) call(name, I, arguments, values);
    }

    void run(String name, MemoryLayout[] arguments, Object... values) {
        call(name, null, arguments, values);
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed) return;
        Throwable failure = null;
        // A copy is iterated so the set may change while fonts close; each failure is collected
        // and closing continues.
        for (var font : Set.copyOf(fonts)) {
            try {
                font.close();
            } catch (RuntimeException | Error e) {
                if (failure == null) failure = e;
                else failure.addSuppressed(e);
            }
        }
        // Set only after the fonts are closed, so any native calls they make while closing still
        // pass requireOpen.
        closed = true;
        // Cached handles refer to symbols in the arena, so they are dropped before it closes.
        calls.clear();
        try {
            arena.close();
        } catch (RuntimeException | Error e) {
            if (failure == null) failure = e;
            else failure.addSuppressed(e);
        }
        try {
            if (temporary != null) {
                // The directory deletion runs in finally, so it is attempted even if listing or
                // deleting a file fails.
                try (var files = Files.list(temporary)) {
                    for (var file : files.toList()) {
                        Files.deleteIfExists(file);
                    }
                } finally {
                    Files.deleteIfExists(temporary);
                }
            }
        } catch (IOException | RuntimeException | Error e) {
            if (failure == null) failure = e;
            else failure.addSuppressed(e);
        }
        // Rethrows the first failure with its own type; only these three kinds can be collected.
        if (failure instanceof IOException e) throw e;
        if (failure instanceof RuntimeException e) throw e;
        if (failure instanceof Error e) throw e;
    }
}
