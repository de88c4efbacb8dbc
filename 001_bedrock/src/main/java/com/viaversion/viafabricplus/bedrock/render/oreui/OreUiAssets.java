/*
 * Loads and verifies the built-in OreUI asset bundle, which is a zip archive plus a small JSON
 * manifest read from the classpath, and exposes its stylesheet, font faces and GIF images.
 * bundled() reads both resources once and caches the result of read(). read() checks the archive's
 * size and SHA-256 against the manifest, then unzips entries against a fixed path pattern, then
 * validates the inner oreui.json descriptor against those entries. The accessors only hand out
 * faces and images that the descriptor registered. Any malformed JSON, missing field or limit
 * breach ends as an IOException.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class OreUiAssets {
    /**
     * The manifest is read from this same path with ".manifest.json" appended, so both resources
     * must sit side by side.
     */
    private static final String ROOT = "/assets/viafabricplus-bedrock/builtin_oreui.zip";
    /**
     * This is a 64 MiB cap on the archive. read() also limits each entry to a quarter of it (16
     * MiB) and limits the sum of all entries to the whole.
     */
    private static final int MAX_BYTES = 67108864;
    /**
     * This cache is filled only by a successful bundled() call. If verification fails it stays
     * null, so a later call tries again.
     */
    private static OreUiAssets bundled;

    /**
     * Maps each archive entry name to its bytes. Lookups go through required() by exact name.
     */
    private final Map<String, byte[]> files;
    private final List<Face> faces;
    private final String stylesheet;
    private final List<String> images;

    /**
     * The collections are copied into unmodifiable ones. Map.copyOf does not keep the
     * LinkedHashMap's insertion order, but nothing here depends on the map's order. The byte
     * arrays themselves are shared.
     */
    private OreUiAssets(Map<String, byte[]> files, List<Face> faces, String stylesheet, List<String> images) {
        this.files = Map.copyOf(files);
        this.faces = List.copyOf(faces);
        this.stylesheet = stylesheet;
        this.images = List.copyOf(images);
    }

    /**
     * Synchronized so that concurrent first callers load and verify the archive only once. The
     * manifest is capped at 8 KiB, and a JSON parse failure on it is reported as an IOException.
     */
    public static synchronized OreUiAssets bundled() throws IOException {
        if (bundled == null) {
            byte[] archive = resource(ROOT, MAX_BYTES);
            final JsonObject manifest;
            try {
                manifest = json(resource(ROOT + ".manifest.json", 8 * 1024));
            } catch (RuntimeException e) {
                throw new IOException("Invalid OreUI bundle identity", e);
            }
            bundled = read(archive, manifest);
        }
        return bundled;
    }

    /**
     * Runs the checks in order: identity, entry paths and sizes, descriptor, fonts, then images.
     * Any RuntimeException, such as a missing JSON field giving a null get(), is wrapped at the
     * end, so callers only see IOException.
     */
    static OreUiAssets read(byte[] archive, JsonObject manifest) throws IOException {
        try {
            // The identity check runs before any unzipping, so only the exact expected bytes are
            // ever parsed. The hash is compared as lowercase hex, which is the form hash()
            // produces.
            if (archive.length > MAX_BYTES || manifest.get("format").getAsInt() != 1
                    || !manifest.get("version").getAsString().equals("1.26.60.5")
                    || manifest.get("size").getAsInt() != archive.length
                    || !manifest.get("sha256").getAsString().equals(hash(archive))) {
                throw new IOException("OreUI bundle identity mismatch");
            }

            Map<String, byte[]> files = new LinkedHashMap<>();
            long total = 0;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    String name = entry.getName();
                    // Only the known bundle paths are accepted; directories are rejected.
                    if (entry.isDirectory() || files.size() >= 256
                        || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0
                        || name.contains("..")
                        || !name.matches("(?:oreui\\.json|NOTICE\\.txt|hbui/gameplay-[0-9a-f]+\\.css|hbui/fonts/[^/]+\\.(?:otf|ttf)|hbui/assets/animation-[0-9a-f]+\\.gif|texts/[a-z]{2}_[A-Z]{2}\\.lang)")) {
                        throw new IOException("Invalid OreUI bundle path");
                    }
                    // Reading one byte past the per-entry limit is how an oversized entry is
                    // detected. An entry of exactly 16 MiB passes, and one byte more fails.
                    byte[] bytes = zip.readNBytes(MAX_BYTES / 4 + 1);
                    total += bytes.length;
                    // Empty entries are rejected, and so are repeated names, because putIfAbsent
                    // returns the earlier bytes. The running total stops a bundle with many large
                    // entries.
                    if (bytes.length == 0 || bytes.length > MAX_BYTES / 4 || total > MAX_BYTES
                        || files.putIfAbsent(name, bytes) != null) {
                        throw new IOException("Invalid OreUI bundle contents");
                    }
                }
            }

            // The descriptor must itself be one of the accepted entries. Its stylesheet path must
            // follow the same gameplay-hex pattern as the zip paths.
            JsonObject descriptor = json(required(files, "oreui.json"));
            String stylesheet = descriptor.get("stylesheet").getAsString();
            if (descriptor.get("format").getAsInt() != 1
                    || !descriptor.get("version").getAsString().equals("1.26.60.5")
                    || !stylesheet.matches("hbui/gameplay-[0-9a-f]+\\.css")) {
                throw new IOException("Invalid OreUI descriptor");
            }
            required(files, stylesheet);
            required(files, "NOTICE.txt");
            // Between 1 and 32 font definitions are accepted. A missing "fonts" array gives null
            // here, which fails through the RuntimeException wrapper.
            JsonArray definitions = descriptor.getAsJsonArray("fonts");
            if (definitions.isEmpty() || definitions.size() > 32) {
                throw new IOException("Invalid OreUI font registry");
            }
            List<Face> faces = new ArrayList<>();
            Set<String> keys = new HashSet<>();
            for (JsonElement entry : definitions) {
                JsonObject definition = entry.getAsJsonObject();
                // sdfOff is true only for "sdf": "off". "default" gives false, and any other value
                // is rejected in the check below.
                Face face = new Face(
                    definition.get("family").getAsString(),
                    definition.get("file").getAsString(),
                    definition.get("weight").getAsInt(),
                    definition.get("style").getAsString(),
                    definition.get("sdf").getAsString().equals("off")
                );
                // Each family, weight and style triple may appear once. For example, two "Noto
                // Sans", 400, "normal" entries fail on keys.add. Weight must be exactly 400 or
                // 700.
                if (face.family.isEmpty() || face.family.length() > 128 || !face.file.matches("hbui/fonts/[^/]+\\.(?:otf|ttf)")
                    || (face.weight != 400 && face.weight != 700) || !Set.of("normal", "italic").contains(face.style)
                    || !Set.of("default", "off").contains(definition.get("sdf").getAsString())
                    || !keys.add(face.family + "\0" + face.weight + "\0" + face.style)) {
                    throw new IOException("Invalid OreUI face registration");
                }
                // Every registered font file must exist in the archive. Several faces may still
                // point at the same file.
                required(files, face.file);
                faces.add(face);
            }

            List<String> images = new ArrayList<>();
            if (descriptor.has("images")) {
                for (JsonElement image : descriptor.getAsJsonArray("images")) {
                    String path = image.getAsString();
                    if (!path.matches("hbui/assets/animation-[0-9a-f]+\\.gif")
                        || images.contains(path)) {
                        throw new IOException("Invalid OreUI image registration");
                    }
                    byte[] bytes = required(files, path);
                    // The first 6 bytes must be a GIF signature. 13 bytes cover that signature
                    // plus the logical screen descriptor read next.
                    if (bytes.length < 13 || (!new String(bytes, 0, 6, StandardCharsets.US_ASCII).equals("GIF89a")
                        && !new String(bytes, 0, 6, StandardCharsets.US_ASCII).equals("GIF87a"))) {
                        throw new IOException("Invalid OreUI GIF image");
                    }
                    // Width and height are little-endian 16-bit values. For example, bytes 6 and 7
                    // of 0x40 and 0x01 give 64 + 256 = 320.
                    int width = (bytes[6] & 255) | ((bytes[7] & 255) << 8);
                    int height = (bytes[8] & 255) | ((bytes[9] & 255) << 8);
                    if (width == 0 || height == 0 || width > 2048 || height > 2048) {
                        throw new IOException("Invalid OreUI image dimensions");
                    }
                    images.add(path);
                }
            }
            // Treat the descriptor as a manifest, not advisory metadata: unregistered
            // bytes are not part of the verified bundle.
            if (!images.equals(files.keySet().stream().filter(path -> path.startsWith("hbui/assets/")).sorted().toList())) {
                throw new IOException("OreUI images do not match the descriptor");
            }
            return new OreUiAssets(files, faces, stylesheet, images);
        } catch (RuntimeException e) {
            throw new IOException("Invalid OreUI bundle", e);
        }
    }

    public List<Face> faces() { return faces; }

    /**
     * Returns the regular face of each family in the fallback order for
     * {@code locale}, or null where the bundle has no such face. Family names
     * are matched case-sensitively.
     */
    public List<Face> regularFaces(String primaryFamily, String locale) {
        // The result has one slot per entry of this list, in this order. The primary family comes
        // first and may repeat a fallback family.
        List<String> families = new ArrayList<>();
        families.add(primaryFamily);
        // "ja" and "ko" match any locale starting with them, while Chinese matches only the exact
        // "zh_TW" or "zh_CN". Other zh locales take the default order.
        if (locale.startsWith("ja")) {
            families.addAll(List.of("Noto Sans JP", "Noto Sans TC", "Noto Sans SC", "Noto Sans KR", "Noto Sans"));
        } else if (locale.equals("zh_TW")) {
            families.addAll(List.of("Noto Sans TC", "Noto Sans SC", "Noto Sans JP", "Noto Sans KR", "Noto Sans"));
        } else if (locale.equals("zh_CN")) {
            families.addAll(List.of("Noto Sans SC", "Noto Sans TC", "Noto Sans JP", "Noto Sans KR", "Noto Sans"));
        } else if (locale.startsWith("ko")) {
            families.addAll(List.of("Noto Sans KR", "Noto Sans TC", "Noto Sans SC", "Noto Sans JP", "Noto Sans"));
        } else if (locale.startsWith("ar_")) {
            families.addAll(List.of("Noto Sans AR", "Noto Sans", "Noto Sans KR", "Noto Sans TC", "Noto Sans SC", "Noto Sans JP"));
        } else {
            families.addAll(List.of("Noto Sans", "Noto Sans SC", "Noto Sans TC", "Noto Sans JP", "Noto Sans KR", "Noto Sans AR"));
        }
        families.addAll(List.of("Noto Sans Mongolian", "Noto Sans Syriac", "Noto Sans TamilSupplement"));
        // Only 400-weight normal faces count. Missing families stay as null slots instead of being
        // dropped, which Stream.toList allows. For example, "ja_JP" always yields 9 slots.
        return families.stream()
            .map(family -> faces.stream()
                .filter(face -> face.family.equals(family) && face.weight == 400 && face.style.equals("normal"))
                .findFirst().orElse(null))
            .toList();
    }
    public List<String> images() { return images; }
    /**
     * Only registered images are served. A copy is returned so that callers cannot alter the
     * bundle's stored bytes.
     */
    public byte[] image(String name) throws IOException {
        if (!images.contains(name)) throw new IOException("OreUI image does not belong to this bundle");
        return required(files, name).clone();
    }

    /**
     * The stylesheet entry's presence was checked in read(), so the lookup here cannot return null
     * for a constructed instance.
     */
    public String stylesheet() {
        return new String(files.get(stylesheet), StandardCharsets.UTF_8);
    }

    /**
     * Faces are compared by record equality, so an equal Face built elsewhere is also accepted.
     */
    byte[] font(Face face) throws IOException {
        if (!faces.contains(face)) throw new IOException("OreUI face does not belong to this bundle");
        return required(files, face.file);
    }

    private static byte[] required(Map<String, byte[]> files, String name) throws IOException {
        byte[] bytes = files.get(name);
        if (bytes == null) throw new IOException("Missing OreUI bundle file: " + name);
        return bytes;
    }

    /**
     * A parse error, or a top-level value that is not an object, throws an unchecked exception.
     * The callers translate it into IOException.
     */
    private static JsonObject json(byte[] bytes) {
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * SHA-256 is required on every Java platform, so the AssertionError branch is not expected to
     * run.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Like the zip entries, the resource is read up to limit + 1 bytes. An empty or over-limit
     * resource is refused, and so is a missing one, for which getResourceAsStream returns null.
     */
    private static byte[] resource(String name, int limit) throws IOException {
        try (InputStream input = OreUiAssets.class.getResourceAsStream(name)) {
            if (input == null) throw new IOException("Missing bundled OreUI assets");
            byte[] bytes = input.readNBytes(limit + 1);
            if (bytes.length == 0 || bytes.length > limit) throw new IOException("Invalid bundled OreUI asset size");
            return bytes;
        }
    }

    /**
     * file is a path key into the bundle map, and sdfOff reflects the descriptor's "sdf" value.
     */
    public record Face(String family, String file, int weight, String style, boolean sdfOff) {}
}
