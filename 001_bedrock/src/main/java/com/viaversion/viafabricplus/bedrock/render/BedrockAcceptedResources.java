/*
 * Finds the topmost server resource pack whose `pack.mcmeta` declares a native-source index. It
 * prepares that index with a resolver that reads digest-named `.mcpack` entries from the same
 * pack, and decodes the result through a shared archive cache. One snapshot holds the manager,
 * pack, archive or error of the latest lookup. Both `archive` overloads read and replace this
 * snapshot under the class lock.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;

/// Reads ViaBedrock's native-pack index from the server resource packs of the
/// current [`ResourceManager`] and keeps the decoded archive of the latest
/// lookup.
public final class BedrockAcceptedResources {
    /**
     * Shared cache with a 128 MiB weight budget and room for 4 archives; sources over 96 MiB
     * encoded are decoded without being cached.
     */
    private static final BedrockAcceptedArchiveCache ARCHIVES = new BedrockAcceptedArchiveCache(
        BedrockResourcePackPayloads::decode,
        128L * 1024L * 1024L,
        4,
        96 * 1024 * 1024
    );
    /**
     * Replaced only inside synchronized methods; a lookup for a different manager or pack
     * overwrites it.
     */
    private static Snapshot snapshot;

    private BedrockAcceptedResources() {
    }

    /**
     * Returns an empty list when no server pack carries an index.
     */
    public static List<NativeActorLibrary.Layer> layers(final ResourceManager resources) throws IOException {
        return archive(resources).map(NativeActorLibrary.Archive::layers).orElse(List.of());
    }

    /// Reuses the decoded archive while the resource manager is unchanged; a
    /// new manager replaces the snapshot. Failures are kept for that manager,
    /// so they are not retried on every call.
    public static synchronized Optional<NativeActorLibrary.Archive> archive(final ResourceManager resources) throws IOException {
        // Managers and packs are compared by identity, so an equal but distinct manager still
        // triggers a fresh scan.
        if (snapshot == null || snapshot.resources() != resources) {
            try {
                final Source source = source(resources);
                // No indexed pack is stored as a snapshot with no archive and no error, which
                // yields an empty `Optional`.
                snapshot = source == null
                    ? new Snapshot(resources, null, null, null)
                    : decode(resources, source);
            } catch (final IOException | RuntimeException invalid) {
                snapshot = new Snapshot(resources, null, null, new IOException("Could not read accepted native resources", invalid));
            }
        }
        return snapshot.result();
    }

    /// Decodes the given accepted source, reusing the snapshot while its pack
    /// is unchanged.
    public static synchronized Optional<NativeActorLibrary.Archive> archive(final Source source) throws IOException {
        // A snapshot built here has no manager, so the next call with a manager rescans, but
        // `decode` still reuses the archive if the pack is unchanged.
        if (snapshot == null || snapshot.pack() != source.pack()) {
            snapshot = decode(null, source);
        }
        return snapshot.result();
    }

    private static Snapshot decode(final ResourceManager resources, final Source source) {
        // Reuses the previous pack's archive or error and only rebinds it to the new manager,
        // without decoding again.
        if (snapshot != null && snapshot.pack() == source.pack()) {
            return new Snapshot(resources, source.pack(), snapshot.archive(), snapshot.error());
        }
        try {
            final BedrockResourcePackPayloads.Sources sources = BedrockResourcePackPayloads.prepare(
                source.index(),
                digest -> {
                    final IoSupplier<InputStream> entry = source.pack().getResource(
                        PackType.CLIENT_RESOURCES,
                        Identifier.fromNamespaceAndPath("viabedrock", "bedrock/" + digest + ".mcpack")
                    );
                    return entry == null ? null : entry.get();
                }
            );
            return new Snapshot(resources, source.pack(), ARCHIVES.decode(sources), null);
        } catch (final IOException | RuntimeException invalid) {
            return new Snapshot(resources, source.pack(), null, new IOException("Could not read accepted native resources", invalid));
        }
    }

    /// Returns the topmost server pack whose `pack.mcmeta` carries a
    /// `viabedrock_sources` index, or null if there is none.
    public static Source source(final ResourceManager resources) throws IOException {
        // The list is walked from the end, so a later pack wins over an earlier one; only packs
        // from the server source are considered.
        final List<PackResources> packs = resources.listPacks().toList();
        for (int index = packs.size() - 1; index >= 0; index--) {
            final PackResources pack = packs.get(index);
            if (pack.location().source() != PackSource.SERVER) continue;
            final IoSupplier<InputStream> metadata = pack.getRootResource("pack.mcmeta");
            if (metadata == null) continue;
            try (InputStream input = metadata.get()) {
                // Reads one byte past the 16 MiB limit to detect oversized metadata.
                final byte[] value = input.readNBytes(16 * 1024 * 1024 + 1);
                if (value.length > 16 * 1024 * 1024) throw new IOException("Native pack metadata exceeds limits");
                // A root that is not a JSON object throws a runtime exception, which
                // `archive(ResourceManager)` records as a failure for that manager.
                final JsonObject root = JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
                // A server pack without the index is skipped, and the search continues with the
                // packs below it.
                if (!root.has("viabedrock_sources")) continue;
                return new Source(pack, root.getAsJsonObject("viabedrock_sources"));
            }
        }
        return null;
    }

    /**
     * Forces the next lookup to rescan and decode; archives already held by the shared cache stay
     * cached.
     */
    public static synchronized void clear() {
        snapshot = null;
    }

    public record Source(PackResources pack, JsonObject index) {
    }

    private record Snapshot(
        ResourceManager resources,
        PackResources pack,
        NativeActorLibrary.Archive archive,
        IOException error
    ) {
        /**
         * Rethrows the same stored exception instance on every call until the snapshot is
         * replaced.
         */
        Optional<NativeActorLibrary.Archive> result() throws IOException {
            if (this.error != null) throw this.error;
            return Optional.ofNullable(this.archive);
        }
    }
}
