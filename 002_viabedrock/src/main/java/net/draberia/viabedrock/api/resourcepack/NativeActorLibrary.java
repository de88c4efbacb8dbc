/*
 * Picks out the actor and effect files from a stack of Bedrock resource packs as per-pack layers.
 * `resources` reads every file of each pack's underlying source through
 * `NativeResourceArchive.select`, and `layer` then keeps the top-level resource files and lays the
 * files of the chosen subpack over them. `decodePacks` builds the same layers from packed ZIP
 * archives under size, count and CRC limits. `effects` narrows the layers further to sound, text,
 * particle, render-controller and image files. `Layer` keeps both the filtered map and the full
 * source map so that `selectedFiles` can filter the source again with another predicate.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.api.resourcepack.content.SubpackContent;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

/**
 * Selects the actor and effect resources of Bedrock resource packs.
 */
public final class NativeActorLibrary {

    private static final int MAX_PACKS = 4096;
    private static final int MAX_BYTES = 256 * 1024 * 1024;
    private static final int MAX_FILE_BYTES = NativeResourceArchive.MAX_FILE_BYTES;
    private static final int MAX_FILES = NativeResourceArchive.MAX_FILES;

    public static List<Layer> resources(final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server) throws IOException {
        final List<ResourcePack> packs = List.copyOf(bottomToTop);
        // Reads every file of the unwrapped source of each pack, so the subpack folders are
        // included too, and `layer` later decides which of them count.
        final List<Map<String, byte[]>> sources = NativeResourceArchive.select(
            packs.stream().map(pack -> source(pack.content())).toList(), ignored -> true, List.of(), List.of("")
        );
        final List<Layer> result = new ArrayList<>(packs.size());
        for (int i = 0; i < packs.size(); i++) {
            final ResourcePack pack = packs.get(i);
            result.add(layer(server.test(pack), sources.get(i), selection(pack.content())));
        }
        return List.copyOf(result);
    }

    /**
     * Unwraps a subpack view to its full source pack, so the files of every subpack stay
     * reachable.
     */
    static Content source(final Content content) {
        return content instanceof SubpackContent selected ? selected.source() : content;
    }

    static String selection(final Content content) throws IOException {
        final String path = content instanceof SubpackContent selected
            ? selected.selectedSubpack() : "";
        validateSelection(path);
        return path;
    }

    private static void validateSelection(final String path) throws IOException {
        if (!path.isEmpty()) {
            NativeResourceArchive.validatePath(path, ignored -> true);
        }
    }

    /**
     * Fast path: when every path is already a top-level resource, the source map is used as is for
     * both maps, and Layer then stores one copy of it.
     */
    static Layer layer(final boolean server, final Map<String, byte[]> source, final String selection)
        throws IOException {
        validateSelection(selection);
        for (String path : source.keySet()) {
            if (path.startsWith("subpacks/") || !resource(path)) {
                final Map<String, byte[]> effective = new LinkedHashMap<>();
                source.forEach((key, value) -> {
                    if (!key.startsWith("subpacks/") && resource(key)) {
                        effective.put(key, value);
                    }
                });
                // Subpack files are added after the base files, so "subpacks/high/textures/a.png"
                // with selection "high" replaces a base "textures/a.png".
                if (!selection.isEmpty()) {
                    final String prefix = "subpacks/" + selection + "/";
                    source.forEach((key, value) -> {
                        if (key.startsWith(prefix) && resource(key.substring(prefix.length()))) {
                            effective.put(key.substring(prefix.length()), value);
                        }
                    });
                }
                return new Layer(server, effective, source, selection);
            }
        }
        return new Layer(server, source, source, selection);
    }

    /**
     * Selects the effect resources of each layer.
     */
    public static List<Map<String, byte[]>> effects(final List<Layer> layers) throws IOException {
        // Wraps each layer's resources in an in-memory Content so that `select` can query them
        // like a pack.
        final List<Content> materialized = new ArrayList<>(layers.size());
        for (Layer layer : layers) {
            final InMemoryContent content = new InMemoryContent();
            layer.resources().forEach(content::put);
            materialized.add(content);
        }
        return NativeResourceArchive.select(
            materialized,
            NativeActorLibrary::effectResource,
            List.of("sounds.json"),
            List.of(".json", ".png", ".tga", ".ogg", ".fsb", ".wav", ".lang")
        );
    }

    private static boolean effectResource(final String path) {
        // Images are accepted at any depth, while JSON is accepted only as sounds.json or under
        // sounds/, particles/ or render_controllers/.
        return path.equals("sounds.json")
            || path.startsWith("sounds/") && (path.endsWith(".json") || path.endsWith(".ogg") || path.endsWith(".fsb") || path.endsWith(".wav"))
            || path.startsWith("texts/") && path.endsWith(".lang")
            || (path.endsWith(".json") && (path.startsWith("particles/") || path.startsWith("render_controllers/")))
            || path.endsWith(".png") || path.endsWith(".tga");
    }

    static List<Layer> decodePacks(final List<PackedLayer> packs) throws IOException {
        // The pack count, the compressed total and the decompressed total all share caps across
        // the whole list, not per pack.
        if (packs.size() > MAX_PACKS) {
            throw new IOException("Too many native source packs");
        }
        final List<Layer> layers = new ArrayList<>(packs.size());
        long encoded = 0;
        long total = 0;
        int files = 0;
        for (PackedLayer pack : packs) {
            final byte[] packed = pack.archive();
            encoded += packed.length;
            if (encoded > MAX_BYTES) {
                throw new IOException("Native source archives exceed limits");
            }
            // The raw directory checks run before the archive is opened, so ZIP64, multi-disk and
            // inconsistent directories are rejected up front.
            NativeResourceArchive.validateSourceDirectory(packed);
            final Map<String, byte[]> source = new LinkedHashMap<>();
            try (SeekableInMemoryByteChannel channel = new SeekableInMemoryByteChannel(packed);
                ZipFile archive = ZipFile.builder().setSeekableByteChannel(channel).get()) {
                final Enumeration<ZipArchiveEntry> entries = archive.getEntriesInPhysicalOrder();
                while (entries.hasMoreElements()) {
                    final ZipArchiveEntry entry = entries.nextElement();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    // Backslashes become slashes and runs of slashes collapse, so "a\\\\b" turns
                    // into "a/b" before the path is validated.
                    final String path = entry.getName().replace('\\', '/').replaceAll("/{2,}", "/");
                    NativeResourceArchive.validatePath(path, ignored -> true);
                    if (++files > MAX_FILES) {
                        throw new IOException("Too many native source files");
                    }
                    // The per-file cap shrinks as data accumulates, so with 240 MiB already read
                    // the next file may hold at most 16 MiB instead of 32 MiB.
                    final int limit = (int) Math.min((long) MAX_FILE_BYTES, MAX_BYTES - total);
                    try (CheckedInputStream stream = new CheckedInputStream(archive.getInputStream(entry), new CRC32())) {
                        // Read one byte past the accepted bound. This proves
                        // the actual length instead of trusting ZIP metadata.
                        final byte[] data = stream.readNBytes(limit + 1);
                        total += data.length;
                        // The entry must match its declared size and CRC as well as fit within the
                        // limit.
                        if (data.length > limit || data.length != entry.getSize()
                            || stream.getChecksum().getValue() != entry.getCrc()) {
                            throw new IOException("Oversized or corrupt native source file");
                        }
                        // A later entry with the same normalized path replaces an earlier one.
                        source.put(path, data);
                    }
                }
            }
            // Rejects any archive that lacks both manifest names.
            if (!source.containsKey("manifest.json") && !source.containsKey("pack_manifest.json")) {
                throw new IOException("Missing native source manifest");
            }
            layers.add(layer(pack.server(), source, pack.selectedSubpack()));
        }
        return List.copyOf(layers);
    }

    /**
     * Decides which paths count as resources; any path not matched here is dropped from a layer's
     * resource map.
     */
    private static boolean resource(final String path) {
        if (path.equals("manifest.json") || path.equals("pack_manifest.json") || path.equals("sounds.json")) {
            return true;
        }
        if (path.endsWith(".png") || path.endsWith(".tga") || path.endsWith(".jpg")) {
            return true;
        }
        if (path.startsWith("sounds/") && (path.endsWith(".ogg") || path.endsWith(".fsb") || path.endsWith(".wav"))) {
            return true;
        }
        if (path.startsWith("texts/") && path.endsWith(".lang") || path.startsWith("materials/") && path.endsWith(".material")) {
            return true;
        }
        // Other JSON files are only kept in actor and effect related directories.
        return path.endsWith(".json") && List.of(
            "entity/", "attachables/", "models/", "animations/", "animation_controllers/",
            "render_controllers/", "particles/", "sounds/", "textures/", "items/"
        ).stream().anyMatch(path::startsWith);
    }

    private NativeActorLibrary() {
    }

    public record Archive(BaseGameVersion version, List<Layer> layers) {

        public Archive {
            // Requires a non-null version and keeps its own unmodifiable copy of the layer list.
            Objects.requireNonNull(version);
            layers = List.copyOf(layers);
        }

    }

    /**
     * `resources` holds the filtered files with any subpack overlay applied, `sourceResources`
     * holds every file of the pack, and `selectedSubpack` is empty when no subpack is chosen.
     */
    public record Layer(boolean server, Map<String, byte[]> resources,
                        Map<String, byte[]> sourceResources, String selectedSubpack) {

        public Layer(final boolean server, final Map<String, byte[]> resources) {
            this(server, resources, resources, "");
        }

        public Layer {
            // When both arguments are the same map, the identity is kept after copying, so only
            // one immutable copy is held.
            final boolean sameMap = resources == sourceResources;
            resources = Map.copyOf(resources);
            sourceResources = sameMap ? resources : Map.copyOf(sourceResources);
        }

        /**
         * Repeats the overlay logic of `layer` on the full source with the caller's predicate, so
         * the selected subpack's files win over base files at the same path.
         */
        public Map<String, byte[]> selectedFiles(final Predicate<String> allowed) {
            final Map<String, byte[]> result = new LinkedHashMap<>();
            sourceResources.forEach((path, bytes) -> {
                if (!path.startsWith("subpacks/") && allowed.test(path)) {
                    result.put(path, bytes);
                }
            });
            if (!selectedSubpack.isEmpty()) {
                final String prefix = "subpacks/" + selectedSubpack + "/";
                sourceResources.forEach((path, bytes) -> {
                    if (path.startsWith(prefix) && allowed.test(path.substring(prefix.length()))) {
                        result.put(path.substring(prefix.length()), bytes);
                    }
                });
            }
            return result;
        }

    }

    /**
     * Pairs one packed source ZIP with its server flag and subpack selection, and is the input
     * that `decodePacks` consumes.
     */
    record PackedLayer(boolean server, String selectedSubpack, byte[] archive) {
    }

}
