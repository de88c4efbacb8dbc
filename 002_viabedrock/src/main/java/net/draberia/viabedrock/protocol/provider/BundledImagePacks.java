/*
 * Loads a zip of bundled Bedrock images, validates it, and turns it into one in-memory resource
 * pack per vanilla layer. load reads the classpath zip once and caches the result. read buffers
 * every entry under size and path limits and checks manifest.json's format, version and ordered
 * layer list. It then assigns each hash-matched file to its layer and generates a manifest per
 * layer. Any malformed input, including runtime errors from JSON access or number parsing,
 * surfaces as an IOException.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;

final class BundledImagePacks {

    /**
     * Holds the cached result of load. It stays null until a load succeeds and is only touched
     * under the class lock taken by the synchronized load.
     */
    private static List<ResourcePack> bundled;

    private BundledImagePacks() {
    }

    /**
     * Synchronized so that concurrent first calls read the zip once. A missing resource caches an
     * empty list. An IOException leaves bundled null, so the next call tries again.
     */
    static synchronized List<ResourcePack> load() throws IOException {
        if (bundled == null) {
            try (final InputStream input = BundledImagePacks.class.getResourceAsStream("/assets/viabedrock/builtin_images.zip")) {
                // The target version is fixed here, and the manifest's four-part version must
                // begin with it.
                bundled = input == null ? List.of() : read(input, "1.26.60");
            }
        }
        return bundled;
    }

    static List<ResourcePack> read(final InputStream input, final String protocolVersion) throws IOException {
        try {
            final Map<String, byte[]> raw = new LinkedHashMap<>();
            long totalBytes = 0L;
            try (final ZipInputStream zip = new ZipInputStream(input)) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    final String path = entry.getName();
                    // The count check runs before the entry is added, so at most 32769 entries are
                    // accepted. Directories and names rejected by safePath fail immediately.
                    if (entry.isDirectory() || raw.size() >= 32769 || !safePath(path)) {
                        throw new IOException("Invalid bundled image entry");
                    }
                    // Reads one byte past the 32 MiB per-entry limit, so a result of 33,554,433
                    // bytes shows that the entry is too large.
                    final byte[] data = zip.readNBytes(33_554_433);
                    totalBytes += data.length;
                    // Fails on empty entries, entries over 32 MiB, a running total over 256 MiB,
                    // and repeated names. putIfAbsent stores the entry as part of the check.
                    if (data.length == 0 || data.length > 33_554_432 || totalBytes > 268_435_456L || raw.putIfAbsent(path, data) != null) {
                        throw new IOException("Invalid bundled image size or duplicate entry");
                    }
                }
            }

            // Removing the manifest leaves raw holding only image files, which the files loop then
            // drains.
            final byte[] manifestData = raw.remove("manifest.json");
            if (manifestData == null) {
                throw new IOException("Missing bundled image manifest");
            }

            final JsonObject manifest = JsonParser.parseString(new String(manifestData, StandardCharsets.UTF_8)).getAsJsonObject();
            final String gameVersion = manifest.get("version").getAsString();
            if (manifest.get("format").getAsInt() != 1 || !gameVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+") || !gameVersion.startsWith(protocolVersion + ".")) {
                throw new IOException("Bundled images do not match the target version");
            }

            final Map<String, InMemoryContent> contents = new LinkedHashMap<>();
            String previous = null;
            for (JsonElement element : manifest.getAsJsonArray("packs")) {
                final String layer = element.getAsString();
                // Each layer must be vanilla, vanilla_base, or vanilla_ plus a two- or three-part
                // version. Layers must ascend strictly by compare, not exceed vanilla_<target>,
                // and be unique. So vanilla_1.21 followed by vanilla_1.21.0 fails, because compare
                // treats the missing part as 0.
                if (!layer.matches("vanilla(?:_base|_[0-9]+\\.[0-9]+(?:\\.[0-9]+)?)?")
                        || (previous != null && compare(previous, layer) >= 0)
                        || compare(layer, "vanilla_" + protocolVersion) > 0
                        || contents.putIfAbsent(layer, new InMemoryContent()) != null) {
                    throw new IOException("Invalid bundled image overlay order");
                }
                previous = layer;
            }
            // Requires between 1 and 256 layers.
            if (contents.isEmpty() || contents.size() > 256) {
                throw new IOException("Invalid bundled image layers");
            }
            for (JsonElement element : manifest.getAsJsonArray("files")) {
                final JsonObject item = element.getAsJsonObject();
                final String path = item.get("path").getAsString();
                final byte[] data = raw.remove(path);
                // The file must exist in the zip, match its SHA-256 in the lowercase hex that
                // HexFormat.of() produces, and sit under library/. Because the file is removed
                // from raw, a second index entry for the same path fails.
                if (data == null || !hash(data).equals(item.get("sha256").getAsString()) || !path.startsWith("library/")) {
                    throw new IOException("Bundled image identity mismatch");
                }
                // The segment after library/ names the layer. For example,
                // library/vanilla_base/textures/blocks/a.png gives layer vanilla_base and resource
                // path textures/blocks/a.png.
                final int layerEnd = path.indexOf('/', "library/".length());
                if (layerEnd < 0) {
                    throw new IOException("Invalid bundled image layer path");
                }
                final InMemoryContent content = contents.get(path.substring("library/".length(), layerEnd));
                final String resourcePath = path.substring(layerEnd + 1);
                // Rejects undeclared layers and resources outside textures/. Inside it, only PNG,
                // JPG and TGA files and the two texture index JSON files are allowed.
                if (content == null || !resourcePath.startsWith("textures/")
                        || (!resourcePath.endsWith(".png") && !resourcePath.endsWith(".jpg") && !resourcePath.endsWith(".tga")
                        && !resourcePath.equals("textures/item_texture.json") && !resourcePath.equals("textures/terrain_texture.json"))) {
                    throw new IOException("Unsupported bundled image resource");
                }
                content.put(resourcePath, data);
            }
            // Every zip entry other than the manifest must be listed under files.
            if (!raw.isEmpty()) {
                throw new IOException("Unindexed bundled images");
            }

            final List<ResourcePack> result = new ArrayList<>();
            for (Map.Entry<String, InMemoryContent> layer : contents.entrySet()) {
                // A layer named in packs that received no files fails here.
                if (layer.getValue().size() == 0) {
                    throw new IOException("Empty bundled image layer");
                }
                final JsonObject resourcePackInfo = new JsonObject();
                final JsonObject header = new JsonObject();
                resourcePackInfo.addProperty("format_version", 2);
                header.addProperty("name", "Licensed native images: " + layer.getKey());
                // The UUID is name-based on game version and layer, so the same zip yields the
                // same pack ids on every load.
                header.addProperty("uuid", UUID.nameUUIDFromBytes(("viabedrock/builtin-images/" + gameVersion + "/" + layer.getKey()).getBytes(StandardCharsets.UTF_8)).toString());
                final JsonArray version = new JsonArray();
                version.add(1);
                version.add(0);
                version.add(0);
                header.add("version", version);
                // min_engine_version takes the major, minor and patch that
                // BaseGameVersion.vanillaLayer derives from the layer name.
                final BaseGameVersion layerVersion = BaseGameVersion.vanillaLayer(layer.getKey());
                final JsonArray minimumVersion = new JsonArray();
                minimumVersion.add(layerVersion.major());
                minimumVersion.add(layerVersion.minor());
                minimumVersion.add(layerVersion.patch());
                header.add("min_engine_version", minimumVersion);
                resourcePackInfo.add("header", header);
                layer.getValue().putJson("manifest.json", resourcePackInfo);
                result.add(new ResourcePack(layer.getValue()));
            }
            return List.copyOf(result);
        } catch (RuntimeException e) {
            throw new IOException("Invalid bundled image manifest", e);
        }
    }

    /**
     * Ranks vanilla below vanilla_base, and both below any versioned layer. Versioned layers
     * compare numerically part by part, with missing parts counted as 0, so vanilla_1.9 is below
     * vanilla_1.10 and vanilla_1.21 equals vanilla_1.21.0.
     */
    private static int compare(String left, String right) {
        final int leftRank = left.equals("vanilla") ? 0 : left.equals("vanilla_base") ? 1 : 2;
        final int rightRank = right.equals("vanilla") ? 0 : right.equals("vanilla_base") ? 1 : 2;
        if (leftRank != rightRank) return Integer.compare(leftRank, rightRank);
        if (leftRank < 2) return 0;
        final String[] leftParts = left.substring("vanilla_".length()).split("\\.");
        final String[] rightParts = right.substring("vanilla_".length()).split("\\.");
        for (int index = 0; index < 3; index++) {
            // A part too large for an int throws NumberFormatException, which read turns into an
            // IOException.
            final int comparison = Integer.compare(index < leftParts.length ? Integer.parseInt(leftParts[index]) : 0, index < rightParts.length ? Integer.parseInt(rightParts[index]) : 0);
            if (comparison != 0) return comparison;
        }
        return 0;
    }

    /**
     * Accepts only relative forward-slash paths with no colon, NUL, or empty, . or .. segment.
     * split with -1 keeps trailing empty parts, so a trailing or doubled slash also fails.
     */
    private static boolean safePath(String path) {
        return !path.isEmpty() && !path.startsWith("/") && !path.contains("\\") && !path.contains(":")
                && !path.contains("\0") && Arrays.stream(path.split("/", -1))
                .noneMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."));
    }

    /**
     * Every Java platform must support SHA-256, so the checked exception is rewrapped as
     * unchecked.
     */
    private static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

}
